/*
 * Runs a reverse-identify exchange on a background thread. doInBackground passes the task itself
 * through the four-int runIdentify into the one-argument runIdentify, which sends a request with
 * command 12288 over the channel and reads the reply. A reply payload longer than 17 characters
 * has a nonce list extracted by SecUtils.extractNonce, and the result carries that list only when
 * the reply command is 12289. Failures from sending, extraction or a wrong reply command come back
 * as an AsyncTaskResult holding the exception instead of being thrown. The two static counters are
 * shared by every instance of the class.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.security.SecUtils;
import com.lanratec.eid.sdk.backend.utils.Loggable;

import java.util.ArrayList;

public class ReverseIdentifyTask extends AsyncTask<Object, Object, AsyncTaskResult<ArrayList<Integer>>> implements Loggable {
    /**
     * The channel is fixed when the task is built, and runIdentify reads it together with the
     * manager and context through the task it receives as args[0].
     */
    private final Channel channel;
    private ChannelManager channelManager;
    private Context context;
    // Control-flow obfuscation counters
    private static int obfuscationState = 0;
    private static int obfuscationCounter = 1;

    public ReverseIdentifyTask(ChannelManager channelManager, Context context, Channel channel) {
        this.channel = channel;
        this.channelManager = channelManager;
        this.context = context;
    }

    @Override
    public String getLogTag() {
        int i2 = obfuscationState;
        obfuscationCounter = ((i2 ^ 99) + ((i2 & 99) * 2)) % 128;
        String simpleName = getClass().getSimpleName();
        int i3 = obfuscationCounter;
        int i4 = (i3 & 49) + (i3 | 49);
        obfuscationState = i4 % 128;
        if (i4 % 2 != 0) {
            try {
                Object[] objArr = null;
                int length = objArr.length;
                return simpleName;
            } catch (Throwable th) {
                throw th;
            }
        }
        return simpleName;
    }

    private AsyncTaskResult<ArrayList<Integer>> identify() {
        return (AsyncTaskResult) runIdentify(new Object[]{this}, -465785777 * 1687251002, 465785777 * 1687251002, System.identityHashCode(this));
    }

    @Override
    protected AsyncTaskResult<ArrayList<Integer>> doInBackground(Object[] objs) {
        int i2 = obfuscationState;
        obfuscationCounter = ((i2 ^ 79) + ((i2 & 79) << 1)) % 128;
        // The switch in the four-int runIdentify has only a default branch, so any selector values
        // reach runIdentify(args). The array's first element must be this task.
        AsyncTaskResult result = (AsyncTaskResult) runIdentify(new Object[]{this}, -465785777 * 1687251002, 465785777 * 1687251002, System.identityHashCode(this));
        int i3 = obfuscationState;
        obfuscationCounter = ((i3 ^ 121) + ((i3 & 121) << 1)) % 128;
        return result;
    }

    /**
     * This method is static and receives the task as args[0], so the dispatcher can reach it
     * through a plain Object array. The cast and index run before any try block, so an empty array
     * or a different element type throws to the caller instead of becoming a result.
     */
    private static Object runIdentify(Object[] args) {
        ReverseIdentifyTask task = (ReverseIdentifyTask) args[0];
        ApplicationMessage message;
        ArrayList<Integer> nonce = null;
        try {
            // A failure in send, or in reading the payload of the reply, is caught by the outer
            // handler and returned as the result's error.
            message = task.channel.send(task.channelManager, task.context, new ApplicationMessage(12288));
            String asString = message.getPayloadAsString();
            try {
                // Payloads of 17 characters or fewer skip extraction, and the nonce stays null. An
                // extraction failure is returned as the error.
                if (asString.length() > 17) {
                    nonce = SecUtils.extractNonce(asString);
                    Log.d("ReverseIdentifyTask", "9 digit Qkey received");
                    int i2 = obfuscationCounter;
                    obfuscationState = ((i2 ^ 33) + ((i2 & 33) << 1)) % 128;
                }
                int i3 = obfuscationCounter;
                obfuscationState = ((i3 & 97) + (i3 | 97)) % 128;
            } catch (Exception responseException) {
                return new AsyncTaskResult<>(responseException);
            }
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }

        AsyncTaskResult<ArrayList<Integer>> ret;
        try {
            // The command is checked only after the nonce is extracted. A reply with a long
            // payload but a command other than 12289 still runs extraction and is then rejected. A
            // 12289 reply with a short payload gives a result whose value is null.
            if (message.getCommand() != 12289) {
                AsyncTaskResult<ArrayList<Integer>> notReverseIdentify = new AsyncTaskResult<>(new RuntimeException("Not a reverse Identify message"));
                int i4 = obfuscationState + 45;
                obfuscationCounter = i4 % 128;
                return notReverseIdentify;
            }
            ret = new AsyncTaskResult<>(nonce);
        } catch (Exception e) {
            return new AsyncTaskResult<>(e);
        }

        int i5 = obfuscationState;
        int i6 = (i5 ^ 61) + ((i5 & 61) << 1);
        obfuscationCounter = i6 % 128;
        if (i6 % 2 == 0) {
            try {
                int i7 = 41 / 0;
                return ret;
            } catch (Throwable th) {
                throw th;
            }
        }
        return ret;
    }

    // Obfuscated dispatcher: every selector value falls through to runIdentify(args)
    public static Object runIdentify(Object[] args, int key1, int key2, int seed) {
        // The selector mixes key1, key2 and seed, but the switch has only a default branch. Every
        // combination therefore calls runIdentify(args).
        switch (-755 * key1 + -755 * key2 + 1512 * ~(~key1 | ~key2) + -756 * (~(~key1 | ~key2) | ~(key1 | key2 | seed)) + 756 * (key1 | key2 | ~seed)) {
            default:
                return runIdentify(args);
        }
    }
}
