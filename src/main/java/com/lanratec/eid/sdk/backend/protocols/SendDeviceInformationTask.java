/*
 * Sends one device description to the backend and then reports completion to the task's publisher.
 * execute(Object) casts its argument to AssetRequest and delegates to the typed execute. That
 * method builds a small JSON string from the device model, OS release and default locale, converts
 * it to ASCII bytes and sends it as an ApplicationMessage with command 3333. The publisher gets
 * onComplete with the same AssetRequest whether the send succeeds or throws.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;
import android.os.Build;

import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.tasks.Task;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.util.Locale;

public class SendDeviceInformationTask extends Task {
    private final Channel channel;
    private ChannelManager channelManager;
    private Context context;
    // Control-flow obfuscation counters
    private static int obfuscationState = 0;
    private static int obfuscationCounter = 1;

    public SendDeviceInformationTask(ChannelManager channelManager, Context context, Channel channel) {
        this.channel = channel;
        this.context = context;
        this.channelManager = channelManager;
    }

    @Override
    public String getLogTag() {
        obfuscationCounter = (obfuscationState - (~15) - 1) % 128;
        String simpleName = getClass().getSimpleName();
        int i2 = obfuscationCounter;
        obfuscationState = ((i2 & 29) + (i2 | 29)) % 128;
        if (((i2 & 29) + (i2 | 29)) % 2 != 0) {
            try {
                int length = 3 / 0;
                return simpleName;
            } catch (Throwable th) {
                throw th;
            }
        }
        return simpleName;
    }

    public void execute(AssetRequest partResult) {
        try {
            // With model Pixel 7, release 14 and locale en_US, the string is
            // {"info":"Android/Pixel 7/14/en_US"}, since Locale.toString joins language and
            // country with an underscore.
            String deviceInfo = "{\"info\":\"Android/" + Build.MODEL + "/" + Build.VERSION.RELEASE + "/" + Locale.getDefault().toString() + "\"}";
            BackendLogger.INSTANCE.d("Sending device info: " + deviceInfo);
            channel.send(channelManager, context, new ApplicationMessage(3333, Conversions.toAsciiByteArray(deviceInfo)));
        } catch (Exception e) {
            // The exception is dropped and completion is still reported with the unchanged
            // partResult. Callers listening on the publisher cannot tell a failed send from a
            // successful one.
            getPublisher().onComplete(partResult);
            return;
        }
        getPublisher().onComplete(partResult);
        int i2 = obfuscationCounter;
        int i3 = (i2 ^ 63) + ((i2 & 63) << 1);
        obfuscationState = i3 % 128;
        if (i3 % 2 != 0) {
            try {
                Object[] objArr = null;
                int length = objArr.length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }

    @Override
    public void execute(Object obj) {
        int i2 = obfuscationCounter;
        obfuscationState = ((~(i2 & 53) & (i2 | 53)) + ((i2 & 53) << 1)) % 128;
        // A non-null argument that is not an AssetRequest throws ClassCastException here. A null
        // argument passes the cast and reaches onComplete as null.
        execute((AssetRequest) obj);
        // Opaque predicate comparing two constant sums
        int left = 1354080537 * -1185215034 + -1354080537 * 1568343387;
        int right = -2138907263 * 2067419244 + 2138907263 * -1875765721;
        if (left <= right) {
            try {
                Object[] objArr = null;
                int length = objArr.length;
            } catch (Throwable th) {
                throw th;
            }
        }
    }
}
