/*
 * Wraps an Android Intent as an EventListener event, holding the given reference as its only
 * state.
 */
package com.lanratec.eid.sdk.backend.assets;

import android.content.Intent;

import com.lanratec.eid.sdk.backend.base.EventListener;

public class ReverseIdentifyConsumedMessage implements EventListener.Event {

    private Intent intent;

    public ReverseIdentifyConsumedMessage(Intent intent) {
        this.intent = intent;
    }

}
