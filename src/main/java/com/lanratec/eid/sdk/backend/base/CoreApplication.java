/*
 * Builds the backend once from a JSON configuration: domains, then providers, then the stored
 * assets, then the managers set on the config. The config is kept in a static field that
 * getAssetManager reads, so initBackend must finish before getAssetManager is called, or the call
 * meets a null config. newSerialExecutor is a standalone helper for work that must run one job at
 * a time.
 */
package com.lanratec.eid.sdk.backend.base;

import android.app.Application;
import android.content.Context;

import com.lanratec.eid.sdk.backend.assets.AssetManager;
import com.lanratec.eid.sdk.backend.assets.IdentityProvider;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.channels.Domain;
import com.lanratec.eid.sdk.backend.channels.DomainSecModFactory;
import com.lanratec.eid.sdk.backend.protocols.RemoteLogger;
import com.lanratec.eid.sdk.backend.security.CorruptedDataException;
import com.lanratec.eid.sdk.backend.security.InvalidPasswordException;
import com.lanratec.eid.sdk.backend.security.RootStore;
import com.lanratec.eid.sdk.backend.security.RootStoreFactory;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The application of an app that uses the SDK: the backend's managers are reached through it, as
 * the push service does.
 */
public class CoreApplication extends Application {

    /**
     * Static, so every instance sees the config from the last initBackend that succeeded.
     */
    private static IEIDAuthConfig config;

    /** An executor that runs one job at a time on a thread named after the prefix. */
    public static ThreadPoolExecutor newSerialExecutor(String namePrefix) {
        // One thread and an unbounded queue, so jobs run in submission order and submitting never
        // blocks.
        return new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new NamedThreadFactory(namePrefix));
    }

    /**
     * Sets up the backend from the configuration text, a JSON object: "domains", each as
     * Domain.fromJson reads it, and "identity_providers", each as IdentityProvider.fromJson reads it
     * with the token of its domain under "domain". The stored assets are loaded, and the managers
     * handed to the config. The backend parameter identifies the SDK and this configuration.
     */
    public static void initBackend(Context context, IEIDAuthConfig authConfig, String configText, String backendParameter)
            throws JSONException, GeneralSecurityException, IOException, CorruptedDataException, InvalidPasswordException {
        JSONObject json = new JSONObject(configText);
        // The root store is set up before it is fetched. Both the asset MAC and the channel
        // manager use it.
        RootStoreFactory.init(context);
        RootStore rootStore = RootStoreFactory.get();

        IndexedMap<Token, Domain> domains = new IndexedMap<>();
        // getJSONArray throws JSONException when the key is missing, so both "domains" and
        // "identity_providers" must be present, even if empty.
        JSONArray domainList = json.getJSONArray("domains");
        for (int i = 0; i < domainList.length(); i++) {
            domains.add(Domain.fromJson(domainList.getJSONObject(i)));
        }
        AssetManager assetManager = new AssetManager(rootStore);
        JSONArray providers = json.getJSONArray("identity_providers");
        for (int i = 0; i < providers.length(); i++) {
            JSONObject provider = providers.getJSONObject(i);
            IdentityProvider identityProvider = IdentityProvider.fromJson(provider, provider.getString("domain"));
            // fromJson returns null for a provider it cannot read. That fails the whole setup with
            // the provider's index, for example "Identity provider 2 is malformed".
            if (identityProvider == null) {
                throw new JSONException("Identity provider " + i + " is malformed");
            }
            // Configured providers go in first. load keeps them and replaces only those that have
            // a stored provider with the same token.
            assetManager.addProvider(identityProvider);
        }
        // A missing file leaves no assets. A corrupted one throws, and the config is never set.
        assetManager.load(context);

        // Set only after loading succeeds, so a failed setup leaves any earlier config in place.
        config = authConfig;
        authConfig.setAssetManager(assetManager);
        authConfig.setChannelManager(new ChannelManager(context, domains, DomainSecModFactory.create(context), rootStore));
        authConfig.setRemoteLogger(new RemoteLogger());
        authConfig.setGlobalPreferences(new GlobalPreferences(context));
    }

    public AssetManager getAssetManager() {
        return config.getAssetManager();
    }
}
