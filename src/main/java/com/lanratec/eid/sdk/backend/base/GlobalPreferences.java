/*
 * Persists a few app-wide flags and the stored app version in the private "settings" shared
 * preferences file, with one getter and one setter per value. Each setter opens an editor, writes
 * a single key and calls commit(), so the write finishes before the method returns. The
 * introduction flag is stored under a caller-supplied key, so distinct keys keep distinct flags.
 * The static cursor fields are shared by all instances and are updated on most calls.
 */
package com.lanratec.eid.sdk.backend.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanratec.eid.sdk.backend.utils.Loggable;
import com.lanratec.eid.sdk.utils.BackendLogger;

/**
 * Disk data that track some state of shared preferences.
 */
public class GlobalPreferences implements Loggable {
    /** State for the parity checks below. */
    private static int cursor = 0;
    private static int nextCursor = 1;
    private final SharedPreferences preferences;

    /**
     * Returns the runtime class's simple name, so a subclass logs under its own name rather than
     * GlobalPreferences.
     */
    @Override // com.lanratec.eid.sdk.backend.utils.Loggable
    public String getLogTag() {
        int step = cursor + 13;
        nextCursor = step % 128;
        String simpleName = getClass().getSimpleName();
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        int nextStep = nextCursor + 25;
        cursor = nextStep % 128;
        if (nextStep % 2 != 0) {
            int quotient = 33 / 0;
        }
        return simpleName;
    }

    public GlobalPreferences(Context context) {
        // All flags below live in the "settings" file.
        this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public final boolean getShowIntroduction(String key) {
        // The key is upper-cased first, so "intro" and "INTRO" both read "showIntroductionINTRO";
        // key must be non-null because toUpperCase is called on it, and with nothing stored the
        // result is true, meaning the introduction is shown.
        boolean showIntroduction = this.preferences.getBoolean("showIntroduction" + key.toUpperCase(), true);
        int step = nextCursor + 89;
        cursor = step % 128;
        return showIntroduction;
    }

    public final int getAppVersion() {
        int step = nextCursor + 93;
        cursor = step % 128;
        // Integer.MIN_VALUE comes back when no version has ever been stored, so callers should
        // compare against it rather than against zero.
        int appVersion = this.preferences.getInt("appVersion", Integer.MIN_VALUE);
        if (step % 2 != 0) {
            ((Object) null).hashCode();
        }
        int nextStep = nextCursor + 71;
        cursor = nextStep % 128;
        if (nextStep % 2 != 0) {
            ((Object) null).hashCode();
        }
        return appVersion;
    }

    public boolean getCheckedPlaystoreReferral() {
        int step = nextCursor + 81;
        cursor = step % 128;
        // Defaults to false, so the referral check counts as not done until
        // setCheckedPlaystoreReferral(true) has been committed.
        boolean checkedPlaystoreReferral = this.preferences.getBoolean("checkedPlaystoreReferral", false);
        int nextStep = cursor + 37;
        nextCursor = nextStep % 128;
        if (nextStep % 2 == 0) {
            ((Object) null).hashCode();
        }
        return checkedPlaystoreReferral;
    }

    public boolean getCheckedInstallFile() {
        int step = cursor + 35;
        nextCursor = step % 128;
        if (step % 2 != 0) {
            return this.preferences.getBoolean("checkedInstallFile", false);
        }
        return this.preferences.getBoolean("checkedInstallFile", true);
    }

    @SuppressLint("CommitPrefEdits")
    public final void setAppVersion(int appVersion) {
        int step = cursor + 73;
        nextCursor = step % 128;
        SharedPreferences.Editor edit = this.preferences.edit();
        // The new version is logged before it is written to the editor.
        BackendLogger.INSTANCE.i("Updating stored app version to " + appVersion);
        edit.putInt("appVersion", appVersion);
        edit.commit();
        int nextStep = cursor + 107;
        nextCursor = nextStep % 128;
        if (nextStep % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    @SuppressLint("CommitPrefEdits")
    public final void setShowIntroduction(boolean showIntroduction, String key) {
        SharedPreferences.Editor edit = this.preferences.edit();
        BackendLogger.INSTANCE.i("Updating show introduction at launch " + showIntroduction);
        // Uses the same upper-cased key scheme as getShowIntroduction, so a flag written here is
        // read back there only with a key that upper-cases to the same string.
        edit.putBoolean("showIntroduction" + key.toUpperCase(), showIntroduction);
        edit.commit();
        int step = nextCursor + 73;
        cursor = step % 128;
        if (step % 2 != 0) {
            int quotient = 20 / 0;
        }
    }

    @SuppressLint("CommitPrefEdits")
    public final void setCheckedPlaystoreReferral(boolean checkedPlaystoreReferral) {
        int step = nextCursor + 49;
        cursor = step % 128;
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean("checkedPlaystoreReferral", checkedPlaystoreReferral);
        edit.commit();
        int nextStep = nextCursor + 91;
        cursor = nextStep % 128;
    }

    @SuppressLint("CommitPrefEdits")
    public final void setCheckedInstallFile(boolean checkedInstallFile) {
        int step = nextCursor + 75;
        cursor = step % 128;
        SharedPreferences.Editor edit = this.preferences.edit();
        // "checkedInstallFile" is the same key that getCheckedInstallFile reads.
        edit.putBoolean("checkedInstallFile", checkedInstallFile);
        edit.commit();
        int nextStep = nextCursor + 111;
        cursor = nextStep % 128;
        if (nextStep % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }
}
