/*
 * Lets a type give a display label that it resolves through an Android Context.
 */
package com.lanratec.eid.sdk.backend.utils;

import android.content.Context;

public interface Labeled {
    public String getLabel(Context ctx) ;
}
