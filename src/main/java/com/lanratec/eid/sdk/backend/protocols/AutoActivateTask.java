/*
 * Runs one auto-activation exchange with the backend on an AsyncTask background thread.
 * doInBackground calls requestAutoActivate. It asks the Channel for a request, sends it through
 * the ChannelManager as command 49152 and, on a 49153 reply, lets the Channel process the payload.
 * That output is then sliced into nonce and puk strings, and any other reply or exception becomes
 * an error result.
 */
package com.lanratec.eid.sdk.backend.protocols;

import android.content.Context;
import android.os.AsyncTask;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.channels.ChannelManager;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.util.Arrays;

public class AutoActivateTask extends AsyncTask<Object, Object, AsyncTaskResult<AutoActivateTask.AutoActivateResponse>> implements Loggable {
    private final Channel channel;
    private final ChannelManager channelManager;
    private final Context context;

    public AutoActivateTask(ChannelManager channelManager, Context context, Channel channel) {
        this.channel = channel;
        this.channelManager = channelManager;
        this.context = context;
    }

    @Override
    public String getLogTag() {
        return getClass().getSimpleName();
    }

    public class AutoActivateResponse {
        private String puk;
        private String nonce;

        /**
         * The argument order is nonce first, then puk, matching the call in requestAutoActivate.
         */
        public AutoActivateResponse(String nonce, String puk) {
            this.nonce = nonce;
            this.puk = puk;
        }

        public String getPuk() {
            return this.puk;
        }

        public String getNonce() {
            return this.nonce;
        }
    }

    private AsyncTaskResult<AutoActivateResponse> requestAutoActivate() {

        AsyncTaskResult<AutoActivateResponse> ret = null;
        try {
            BackendLogger.INSTANCE.i("Creating autoactivate request");
            byte[] request = channel.createAutoActivateRequest();
            ApplicationMessage applicationMessage = channel.send(channelManager, context,
                    new ApplicationMessage(49152, request));

            // Only command 49153 counts as success; any other reply command falls through to the
            // error result.
            if (applicationMessage.getCommand() == 49153) {
                BackendLogger.INSTANCE.i("autoactivate request GOOD");
                byte[] actResponse = channel.handleAutoActivateResponse(applicationMessage.getPayloadAsBytes());

                // extract the nonce (first 16 bytes) and the puk (next 16 bytes)
                String nonceHex = Conversions.toHexString(Arrays.copyOfRange(actResponse, 0, 16));
                // Arrays.copyOfRange zero-pads when the processed response is shorter than 32
                // bytes, but throws if it is shorter than 16, which the catch below turns into an
                // error result.
                String pukHex = Conversions.toHexString(Arrays.copyOfRange(actResponse, 16, 32));
                // Keeps the first 26 of the 32 hex digits, that is 13 of the 16 nonce bytes,
                // before conversion; the puk line keeps 16 digits, that is 8 bytes.
                String nonce = Conversions.fromAsciiHexString(nonceHex.substring(0, 26));
                String puk = Conversions.fromAsciiHexString(pukHex.substring(0, 16));
                ret = new AsyncTaskResult<>(new AutoActivateResponse(nonce, puk));
            } else {
                BackendLogger.INSTANCE.i("autoactivate request WRONG");
                ret = new AsyncTaskResult<>(new RuntimeException("Could not retrieve asset and puks"));
            }
        } catch (Exception e) {
            // Failures from building, sending or parsing come back as an error result instead of
            // being thrown from the background thread.
            ret = new AsyncTaskResult(e);
        }

        return ret;
    }

    @Override
    protected AsyncTaskResult<AutoActivateResponse> doInBackground(Object[] objects) {
        return requestAutoActivate();
    }
}
