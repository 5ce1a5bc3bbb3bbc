/*
 * Builds an AssetSecModImpl on the root store after initializing that store from the context.
 */
package com.lanratec.eid.sdk.backend.security;

import android.content.Context;

/**
 * Creates instances of AssetSecMod over the shared root store.
 */
public final class AssetSecModFactory {

    /**
     * Static factory only; not instantiable.
     */
    private AssetSecModFactory() {
    }

    public static AssetSecMod create(Context context) throws AssetSecModError {
        try {
            RootStoreFactory.init(context);
            return new AssetSecModImpl(RootStoreFactory.get());
        } catch (InvalidPasswordException | RuntimeException e) {
            throw new AssetSecModError(e);
        }
    }
}
