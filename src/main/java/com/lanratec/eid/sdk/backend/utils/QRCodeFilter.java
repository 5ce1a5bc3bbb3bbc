package com.lanratec.eid.sdk.backend.utils;

import android.net.Uri;

import java.io.Serializable;

public class QRCodeFilter implements Serializable {

    private String primaryScheme = null;
    private String secondaryScheme;
    /**
     * Holds at most ten filters; an eleventh addQueryParamFilter call throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] paramKeys = new String[10];
    private String[][] paramValues = new String[10][];
    private int paramCount = 0;

    public QRCodeFilter addQueryParamFilter(String key, String... values) {
        this.paramKeys[this.paramCount] = key;
        // The varargs array is stored as passed, not copied.
        this.paramValues[this.paramCount] = values;
        this.paramCount = this.paramCount + 1;
        return this;
    }

    public QRCodeFilter setScheme(String scheme) {
        this.primaryScheme = scheme;
        return this;
    }

    public QRCodeFilter setSchemeSecondary(String scheme) {
        this.secondaryScheme = scheme;
        return this;
    }

    /**
     * Accepts the url when its scheme is one of the configured schemes (if a primary scheme is set)
     * and every filtered query parameter is present with one of its allowed values.
     * A filter without allowed values only requires the parameter to be present.
     */
    public boolean match(String url) {
        Uri matchUri = Uri.parse(url);
        if (matchUri == null) {
            return false;
        }
        String scheme = matchUri.getScheme();
        // Without a primary scheme any scheme passes and the secondary scheme is never consulted.
        if (this.primaryScheme != null) {
            if (scheme == null) {
                return false;
            }
            if (!scheme.equals(this.primaryScheme) && !scheme.equals(this.secondaryScheme)) {
                return false;
            }
        }
        for (int i = 0; i < this.paramCount; i++) {
            // Android's Uri returns the decoded first value of a repeated key. A non-hierarchical
            // url such as "mailto:x" has no query, so it lacks every filtered parameter.
            String queryValue = matchUri.isOpaque() ? null : matchUri.getQueryParameter(this.paramKeys[i]);
            if (queryValue == null) {
                return false;
            }
            String[] allowedValues = this.paramValues[i];
            if (allowedValues != null) {
                boolean containsValue = false;
                for (int j = 0; j < allowedValues.length; j++) {
                    // Allowed values must not contain null, or this throws NullPointerException.
                    if (allowedValues[j].equals(queryValue)) {
                        containsValue = true;
                        break;
                    }
                }
                if (allowedValues.length > 0 && !containsValue) {
                    return false;
                }
            }
        }
        return true;
    }

    public static QRCodeFilter buildIdentifyOrSubscribe() {
        return new QRCodeFilter().setScheme("lanratec").setSchemeSecondary("").addQueryParamFilter("method", "identify", "subscribe");
    }

}
