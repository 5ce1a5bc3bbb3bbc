/*
 * Keeps the in-memory indexes of identity providers and assets, keyed by token, and persists both
 * to one MAC-protected file. load reads the providers first, reads each asset against them and
 * upgrades it to the newest layout. It touches the live maps only after the MAC verifies, so a
 * corrupted or unreadable file leaves the held state unchanged. save writes the same order back.
 * Pushes from the server become events for the Application when it is an EventListener, and a
 * Revoke push also updates and saves the asset.
 */
package com.lanratec.eid.sdk.backend.assets;

import android.content.Context;
import android.content.Intent;

import com.lanratec.eid.sdk.backend.assets.old.AssetV1;
import com.lanratec.eid.sdk.backend.assets.old.AssetV2;
import com.lanratec.eid.sdk.backend.base.EventListener;
import com.lanratec.eid.sdk.backend.filters.Filter;
import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.security.CorruptedDataException;
import com.lanratec.eid.sdk.backend.security.RootStore;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.List;

/**
 * The identity providers and the assets of this phone. They are kept in the app-private file
 * "assets" as one authenticated stream: the providers, then the assets (each in its own layout),
 * then a MAC under a root store key.
 */
public class AssetManager implements Loggable {

    private static final String FILE_NAME = "assets";
    /**
     * load and save must use the same alias and algorithm, or the MAC that save writes will never
     * verify.
     */
    private static final String MAC_KEY_ALIAS = "ASSETS_MAC_KEY";
    private static final String MAC_ALGORITHM = "HmacSHA256";

    private final RootStore rootStore;
    private final IndexedMap<Token, IdentityProvider> providers = new IndexedMap<>();
    private final IndexedMap<Token, Asset> assets = new IndexedMap<>();

    public AssetManager(RootStore rootStore) {
        this.rootStore = rootStore;
    }

    /**
     * Replaces what is held with the stored providers and assets; older layouts are upgraded to
     * the newest. Providers already held that the file lacks are kept.
     */
    public synchronized void load(Context context) throws IOException, GeneralSecurityException, CorruptedDataException {
        // A missing file is not an error: load returns with nothing changed, as on first use.
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (!file.exists()) {
            BackendLogger.INSTANCE.d(file.getAbsolutePath() + " does not yet exist");
            return;
        }
        try (InputStream is = new FileInputStream(file)) {
            AuthenticatedInputStream in = new AuthenticatedInputStream(is);
            in.setMac(rootStore.getMac(MAC_KEY_ALIAS, MAC_ALGORITHM));
            IndexedMap<Token, IdentityProvider> readProviders = new IndexedMap<>();
            // A count comes before each list, and a count of 0 reads no entries.
            int providerCount = in.readInteger();
            for (int i = 0; i < providerCount; i++) {
                readProviders.add(IdentityProvider.read(in));
            }
            IndexedMap<Token, Asset> readAssets = new IndexedMap<>();
            int assetCount = in.readInteger();
            for (int i = 0; i < assetCount; i++) {
                // Assets are read against the providers from this same file, which is why
                // providers come first in the stream.
                readAssets.add(upgrade(readAsset(in, readProviders)));
            }
            // The MAC is checked only after everything is read. On a mismatch, or any exception
            // above, the held maps stay as they were, since they are changed only below.
            if (!in.verify()) {
                throw new CorruptedDataException("The MAC of " + FILE_NAME + " does not match");
            }
            // Removing and then adding replaces a held provider with the stored one that has the
            // same token. Held providers that are absent from the file stay.
            for (IdentityProvider provider : readProviders) {
                providers.remove(provider.getToken());
                providers.add(provider);
            }
            // Unlike providers, assets are replaced wholesale by what the file holds.
            assets.clear();
            for (Asset asset : readAssets) {
                assets.add(asset);
            }
        }
    }

    /** A version 1 asset starts with its 16-byte token, every later one with its version. */
    private static Asset readAsset(AuthenticatedInputStream in, IndexedMap<Token, IdentityProvider> providers)
            throws IOException, CorruptedDataException {
        byte[] first = in.readBytes();
        // A first field of exactly Token.LENGTH bytes is taken as a version 1 token. Any other
        // field is read as a big-endian int, so the 4 bytes 00 00 00 05 select AssetV5, and a
        // field shorter than 4 bytes throws BufferUnderflowException.
        if (first.length == Token.LENGTH) {
            return AssetV1.read(in, providers, first);
        }
        int version = ByteBuffer.wrap(first).getInt();
        switch (version) {
            case 2:
                return AssetV2.read(in, providers);
            case 3:
                return AssetV3.read(in, providers);
            case 4:
                return AssetV4.read(in, providers);
            case 5:
                return AssetV5.read(in, providers);
            case 6:
                return AssetV6.read(in, providers);
            case 7:
                return AssetV7.read(in, providers);
            case 8:
                return AssetV8.read(in, providers);
            default:
                // An unknown version fails the whole load.
                throw new CorruptedDataException("Unknown asset version " + version);
        }
    }

    /**
     * Follows upgrade() until an asset returns itself: a V6 asset goes to V7, then V8, and the V8
     * returning itself ends the loop. The comparison is by reference, so the newest layout must
     * return this and not a copy.
     */
    private static Asset upgrade(Asset asset) {
        Asset next = asset.upgrade();
        while (next != asset) {
            asset = next;
            next = asset.upgrade();
        }
        return asset;
    }

    public synchronized void save(Context context) throws IOException, GeneralSecurityException {
        // MODE_PRIVATE replaces the file's content with counts, entries and then the MAC, in the
        // order that load reads them back.
        try (OutputStream os = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            AuthenticatedOutputStream out = new AuthenticatedOutputStream(os);
            out.setMac(rootStore.getMac(MAC_KEY_ALIAS, MAC_ALGORITHM));
            out.write(providers.size());
            for (IdentityProvider provider : providers) {
                provider.write(out);
            }
            out.write(assets.size());
            for (Asset asset : assets) {
                asset.write(out);
            }
            // Ends the stream with the MAC over what was written. load's verify depends on it.
            out.sign();
        }
    }

    /** Forgets every asset and deletes the stored file; the providers stay. */
    public synchronized void clear(Context context) {
        assets.clear();
        context.deleteFile(FILE_NAME);
    }

    /** The assets the filter accepts; a null filter accepts all. */
    public synchronized List<Asset> getAssets(Filter<Asset> filter) {
        return filter == null ? assets.toList() : filter.apply(assets.toList());
    }

    public synchronized Asset getAsset(Token token) {
        return assets.get(token);
    }

    /** The first asset that is neither revoked nor destroyed, or null. */
    public synchronized Asset getFirstActiveAsset() {
        // Assets are checked in the order the map iterates them. Locked and revoked-compromised
        // assets are not skipped unless they are also revoked or destroyed.
        for (Asset asset : assets) {
            if (!asset.isRevoked() && !asset.isDestroyed()) {
                return asset;
            }
        }
        return null;
    }

    public synchronized IdentityProvider getProvider(Token token) {
        return providers.get(token);
    }

    public synchronized List<IdentityProvider> getProviders() {
        return providers.toList();
    }

    public synchronized void addProvider(IdentityProvider provider) {
        // Removing first lets the new provider take the place of any held one with its token.
        providers.remove(provider.getToken());
        providers.add(provider);
    }

    /** Adds the asset, or replaces the one with its token. */
    public synchronized void updateAsset(Asset asset) {
        assets.remove(asset.getToken());
        assets.add(asset);
    }

    /**
     * A push of the server for a pending request of an asset: the PushMessage goes to the app, when
     * its Application is an EventListener, and the app starts a transaction on it. The activity
     * class names what the app shows it in.
     */
    public PushMessage createPushMessage(Intent intent, Context context, Class<?> activityClass) {
        // The push is built from the intent with this manager passed in, and it is handed to the
        // app before being returned.
        PushMessage push = new PushMessage(this, intent);
        BackendLogger.INSTANCE.i("Pending request " + push.getRequestToken().asString() + " for " + activityClass.getSimpleName());
        notify(context, push);
        return push;
    }

    /**
     * The other pushes: "Revoke" marks its asset revoked and saves it, "ReverseIdentifyConsumed" only
     * tells the app.
     */
    public void handleMiscPush(Intent intent, Context context) {
        // Any message other than "Revoke", including a missing one, is handled as
        // ReverseIdentifyConsumed.
        if ("Revoke".equals(intent.getStringExtra(PushMessage.GCM_KEY_MESSAGE))) {
            String token = intent.getStringExtra(PushMessage.GCM_KEY_ASSET_TOKEN);
            // A missing token or an unknown asset skips the revoke and the save, but the app is
            // still sent the RevokeMessage.
            Asset asset = token == null ? null : getAsset(new Token(token));
            if (asset != null) {
                asset.setRevoked();
                try {
                    save(context);
                } catch (IOException | GeneralSecurityException e) {
                    // A failed save is only logged: the asset stays revoked in memory and the
                    // event still goes out.
                    BackendLogger.INSTANCE.e(e, "Could not save the revoked asset");
                }
            }
            notify(context, new RevokeMessage(intent));
        } else {
            notify(context, new ReverseIdentifyConsumedMessage(intent));
        }
    }

    private static void notify(Context context, EventListener.Event event) {
        // When the application is not an EventListener, the event is dropped without notice.
        Context application = context.getApplicationContext();
        if (application instanceof EventListener) {
            ((EventListener) application).onEvent(event);
        }
    }

    public synchronized void removeAsset(Asset asset) {
        // Only the in-memory entry is removed; the asset stays in the file until the next save.
        assets.remove(asset.getToken());
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }
}
