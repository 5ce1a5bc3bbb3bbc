/*
 * Holds one server request, whose token, action and payload are fixed at construction, together
 * with the answer built for it, which the setters fill in while the request is handled. accept and
 * reject both go through setResponse, so the response and status always change together, and a
 * rejection also records its reason. The string getters return empty strings rather than null, so
 * the answer can be written out as it is.
 */
package com.lanratec.eid.sdk.backend.assets;

import com.lanratec.eid.sdk.backend.channels.ApplicationMessage;
import com.lanratec.eid.sdk.backend.processors.RejectionReason;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Token;

/**
 * A request of the server for an asset, and the answer the phone gives to it.
 */
public class AssetRequest {

    /** What the server asks for. */
    public enum Action {
        LOGIN, BIND, UNLOCK, RESET_PIN, AUTHENTICATE, SIGN, SIGN_CSR, SIGN_BATCH, DA_SIGN, DA_SIGN_BATCH, DA_DECRYPT
    }

    /** The state of the answer: approved, rejected, request error, or bound without SVM. */
    public enum Status {
        AP, RJ, RE, NO_SVM
    }

    private final Token token;
    private final Action action;
    private final byte[] payload;
    private Token assetToken;
    private boolean continuation;
    private byte[] response;
    /**
     * Null until an answer is set.
     */
    private Status status;
    /**
     * Only reject sets this; setResponse and accept leave it as it was.
     */
    private RejectionReason reason;
    private String biometricData;
    private ApplicationMessage responseApplicationMessage;

    public AssetRequest(Token token, Action action, byte[] payload) {
        this.token = token;
        this.action = action;
        this.payload = payload;
    }

    /** The token of the request. */
    public Token getToken() {
        return token;
    }

    public Action getAction() {
        return action;
    }

    public byte[] getPayload() {
        return payload;
    }

    public Token getAssetToken() {
        return assetToken;
    }

    public void setAssetToken(Token assetToken) {
        this.assetToken = assetToken;
    }

    public void setContinuation(boolean continuation) {
        this.continuation = continuation;
    }

    public Status getStatus() {
        return status;
    }

    public void setResponse(byte[] response, Status status) {
        this.response = response;
        this.status = status;
    }

    public void accept(byte[] response) {
        setResponse(response, Status.AP);
    }

    public void reject(RejectionReason reason) {
        setResponse(null, Status.RJ);
        this.reason = reason;
    }

    /** The answer in hex, empty when there is none. */
    public String getResponseAsString() {
        // Both a request with no answer yet and a rejection give the empty string here.
        return response == null ? "" : Conversions.toHexString(response);
    }

    /** The reason of a rejection, empty for any other answer. */
    public String getReasonAsString() {
        return reason == null ? "" : reason.toString();
    }

    public String getBiometricData() {
        return biometricData;
    }

    public void setBiometricData(String biometricData) {
        this.biometricData = biometricData;
    }

    /** The server's reply to the uploaded answer. */
    public ApplicationMessage getResponseApplicationMessage() {
        return responseApplicationMessage;
    }

    public void setResponseApplicationMessage(ApplicationMessage responseApplicationMessage) {
        this.responseApplicationMessage = responseApplicationMessage;
    }
}
