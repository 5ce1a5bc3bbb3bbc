package com.lanratec.eid.sdk.backend.base;

import com.lanratec.eid.sdk.backend.assets.AssetManager;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.protocols.RemoteLogger;
import com.lanratec.eid.sdk.backend.security.AssetSecMod;
import com.lanratec.eid.sdk.backend.utils.Loggable;

import java.util.concurrent.ExecutorService;

/**
 * Interface IEIDAuthConfig.
 */
public interface IEIDAuthConfig extends Loggable {
    /**
     * Paired with setAssetManager.
     */
    AssetManager getAssetManager();

    /**
     * No setter is declared for the security module, unlike the other members.
     */
    AssetSecMod getAssetSecMod();

    /**
     * Gets background executor service.
     * @return executor service.
     */
    ExecutorService getBackgroundExecutor();

    /**
     * Paired with setChannelManager.
     */
    ChannelManager getChannelManager();

    /**
     * Paired with setGlobalPreferences.
     */
    GlobalPreferences getGlobalPreferences();

    /**
     * Gets remote logger.
     * @return remote logger.
     */
    RemoteLogger getRemoteLogger();

    void setAssetManager(AssetManager assetManager);

    void setChannelManager(ChannelManager channelManager);

    /**
     * Sets the global preferences.
     * @param globalPreferences global preferences.
     */
    void setGlobalPreferences(GlobalPreferences globalPreferences);

    /**
     * Sets remote logger.
     * @param remoteLogger remote logger.
     */
    void setRemoteLogger(RemoteLogger remoteLogger);
}
