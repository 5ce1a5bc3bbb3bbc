/*
 * Wraps an Android Intent as an EventListener event, holding the passed reference as its only
 * field.
 */
package com.lanratec.eid.sdk.backend.assets;

import android.content.Intent;

import com.lanratec.eid.sdk.backend.base.EventListener;

public class RevokeMessage implements EventListener.Event {
    private Intent intent;
    public RevokeMessage(Intent intent) {
        this.intent = intent;
    }
}
