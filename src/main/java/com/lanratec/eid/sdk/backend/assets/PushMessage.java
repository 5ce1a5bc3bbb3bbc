package com.lanratec.eid.sdk.backend.assets;

import android.content.Intent;

import com.lanratec.eid.sdk.backend.base.EventListener;
import com.lanratec.eid.sdk.backend.utils.Indexable;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.Serializable;

/**
 * Represents a received Push Message that has been processed. From this object it can be
 * accessed the {@link Asset}, the {@link Token} of the request that generated the
 * push and the inner message.
 */
public class PushMessage implements EventListener.Event, Indexable<Token>, Loggable, Serializable {

    private final Token requestToken;
    private final Asset asset;
    private final String message;
    private final boolean fromNotification;

    /** Field searched on GCM intent to determine which Asset is referenced inside the GCM */
    public static final String GCM_KEY_ASSET_TOKEN = "asset";
    /** Field searched on GCM intent to determine which message is on the GCM */
    public static final String GCM_KEY_MESSAGE = "msg";

    /**
     * Creates the PushMessage from the given intent received from GCM. It searches for the
     * {@link #GCM_KEY_ASSET_TOKEN} and the {@link #GCM_KEY_MESSAGE} fields to obtain the info
     * and then it tries to search for the {@link Asset} based on the
     * {@link AssetManager} provided parameter.
     *
     * @param assetManager Source to obtain the {@link Asset} from the provided GCM
     * @param gcmIntent Intent received from the GCM. It should include the needed keys and the
     *                  request token.
     *
     * @throws IllegalArgumentException if the asset token does not match any of the assets
     * that we have in device.
     */
    public PushMessage(AssetManager assetManager, Intent gcmIntent) {
        // The asset is looked up only after the request token and message are read. If no asset
        // matches, the throw below discards the object, so a PushMessage built from an intent
        // never holds a null asset.
        String assetToken = gcmIntent.getStringExtra(GCM_KEY_ASSET_TOKEN);

        // The request token comes from the "id" extra. Unlike the asset and message keys, this key
        // has no public constant.
        requestToken = new Token(gcmIntent.getStringExtra("id"));
        message = gcmIntent.getStringExtra(GCM_KEY_MESSAGE);

        asset = assetManager.getAsset(new Token(assetToken));

        // Pushes parsed straight from an intent are always marked as not opened from the
        // notification.
        fromNotification = false;
        // A failed lookup is reported by exception rather than a null asset, so callers building
        // from received intents must handle IllegalArgumentException.
        if (asset == null) {
            throw new IllegalArgumentException("No asset with token " + assetToken);
        }
    }

    /**
     * Creates the PushMessage from data already processed, without inner message.
     *
     * @param requestToken {@link Request} token, to be used in {@link #equals(Object)}
     * @param asset {@link Asset} from which the push is from
     */
    public PushMessage(Token requestToken, Asset asset) {
        // With no inner message, getMessage returns null for objects built here.
        this.asset = asset;
        this.requestToken = requestToken;
        this.message = null;
        fromNotification = false;
    }

    /**
     * Creates the PushMessage from data already processed without inner message.
     *
     * @param requestToken {@link Request} token, to be used in {@link #equals(Object)}
     * @param asset {@link Asset} from which the push is generated
     * @param fromNotification If the push was opened by a user tap on the notification at system bar
     */
    public PushMessage(Token requestToken, Asset asset, boolean fromNotification) {
        // This is the only constructor that lets the caller set fromNotification.
        this.asset = asset;
        this.requestToken = requestToken;
        this.message = null;
        this.fromNotification = fromNotification;
    }

    /**
     * Gets the {@link Asset} from which this object models the generated push.
     *
     * @return The {@link Asset}.
     */
    public Asset getAsset() {
        int i2 = ((opState | 75) << 1) - (opState ^ 75);
        opCounter = i2 % 128;
        if (i2 % 2 == 0) {
            return this.asset;
        }
        Object obj = null;
        obj.hashCode();
        return this.asset;
    }

    /**
     * Gets the {@link Token} of the request that generated the push.
     *
     * @return The request {@link Token}.
     */
    public Token getRequestToken() {
        int i2 = ((opCounter | 83) << 1) - (opCounter ^ 83);
        opState = i2 % 128;
        Token token = this.requestToken;
        if (i2 % 2 == 0) {
            int i3 = 87 / 0;
        }
        int i4 = ((opCounter | 97) << 1) - (opCounter ^ 97);
        opState = i4 % 128;
        return token;
    }

    /**
     * Gets the inner push message generated by the sender of request that originated this push.
     *
     * @return The inner message, or null if no inner message was received
     */
    public String getMessage() {
        int i2 = ((opCounter | 13) << 1) - (opCounter ^ 13);
        opState = i2 % 128;
        String str = this.message;
        int i3 = ((opCounter | 121) << 1) - (opCounter ^ 121);
        opState = i3 % 128;
        return str;
    }

    /**
     * Checks if the {@link PushMessage} is from notification
     *
     * @return If the push was opened from its notification
     */
    public boolean isFromNotification() {
        int i2 = (opState ^ 27) + ((opState & 27) << 1);
        opCounter = i2 % 128;
        boolean fromNotification = this.fromNotification;
        if (i2 % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }
        int i3 = (opState ^ 93) + ((opState & 93) << 1);
        opCounter = i3 % 128;
        return fromNotification;
    }

    /**
     * Equality depends only on the request token and the asset. The message and fromNotification
     * are ignored, so two pushes for the same request and asset are equal even if their texts
     * differ.
     */
    @Override
    public boolean equals(Object otherObject) {
        int i2 = (opState & 35) + (opState | 35);
        opCounter = i2 % 128;
        if (i2 % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }
        // The same instance returns true without writing the debug comparison log.
        if (this == otherObject) {
            int i3 = (opState & 29) + (opState | 29);
            opCounter = i3 % 128;
            int i4 = ((opCounter | 107) << 1) - (opCounter ^ 107);
            opState = i4 % 128;
            return true;
        }
        // Both tokens and assets are compared twice, once to build the debug log line and again
        // for the returned result. Both comparisons must use the same rule, or the log will
        // disagree with the result.
        if (otherObject instanceof PushMessage) {
            PushMessage pushMessage = (PushMessage) otherObject;
            BackendLogger logger = BackendLogger.INSTANCE;
            StringBuilder sb = new StringBuilder();
            sb.append("Comparing ");
            sb.append(toString());
            sb.append(" and ");
            sb.append(pushMessage.toString());
            sb.append(" is ");
            boolean same = false;
            if (this.requestToken.equals(pushMessage.getRequestToken())) {
                int i5 = (opState & 95) + (opState | 95);
                opCounter = i5 % 128;
                boolean equals = this.asset.equals(pushMessage.getAsset());
                if (i5 % 2 != 0) {
                    int i6 = 89 / 0;
                }
                if (equals) {
                    int i7 = ((opCounter | 19) << 1) - (opCounter ^ 19);
                    opState = i7 % 128;
                    same = true;
                    int i8 = ((opState | 109) << 1) - (opState ^ 109);
                    opCounter = i8 % 128;
                }
            }
            if (!same) {
                int i9 = (opCounter & 121) + (opCounter | 121);
                opState = i9 % 128;
            }
            // The log line includes both objects' toString output, so every comparison between two
            // PushMessages writes a debug entry.
            logger.d(sb.append(same).toString());
            if (this.requestToken.equals(pushMessage.getRequestToken())) {
                int i10 = (opCounter & 119) + (opCounter | 119);
                opState = i10 % 128;
                if (this.asset.equals(pushMessage.getAsset())) {
                    int i11 = opCounter + 119;
                    opState = i11 % 128;
                    int i12 = ((opCounter | 47) << 1) - (opCounter ^ 47);
                    opState = i12 % 128;
                    if (i12 % 2 == 0) {
                        Object obj = null;
                        obj.hashCode();
                    }
                    return true;
                }
            }
            int i13 = ((opState | 75) << 1) - (opState ^ 75);
            opCounter = i13 % 128;
            if (i13 % 2 != 0) {
                Object obj = null;
                obj.hashCode();
            }
            return false;
        }
        int i14 = (opCounter ^ 81) + ((opCounter & 81) << 1);
        opState = i14 % 128;
        return i14 % 2 == 0;
    }

    /**
     * The tag comes from the runtime class, so a subclass logs under its own simple name.
     */
    @Override public String getLogTag() {
        int i2 = (opState & 111) + (opState | 111);
        opCounter = i2 % 128;
        String simpleName = getClass().getSimpleName();
        if (i2 % 2 != 0) {
            Object obj = null;
            obj.hashCode();
        }
        return simpleName;
    }

    /**
     * The index key is the request token, not the asset. This matches equals, which needs the
     * request tokens to match first.
     */
    @Override
    public Token getToken() {
        int i2 = (opState ^ 1) + ((opState & 1) << 1);
        opCounter = i2 % 128;
        if (i2 % 2 == 0) {
            return getRequestToken();
        }
        Token requestToken = getRequestToken();
        Object obj = null;
        obj.hashCode();
        return requestToken;
    }

    // Counters stepped on every accessor call; their parity selects the branch taken.
    private static int opCounter = 0;
    private static int opState = 1;
}
