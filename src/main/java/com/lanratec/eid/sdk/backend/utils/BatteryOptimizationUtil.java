/*
 * Checks a fixed list of activity components against the device and builds a dialog around the
 * first one that resolves. findResolvableComponent walks knownComponents in order and asks the
 * PackageManager about each one. Both the availability check and the dialog builder depend on that
 * lookup. A null result means none of the listed screens is installed, so no dialog is built. The
 * dialog's buttons pass the optional callback to listener classes, and the positive button also
 * gets the chosen component and activity.
 */
package com.lanratec.eid.sdk.backend.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class BatteryOptimizationUtil
{
    /**
     * Optional listener handed through to the dialog's button handlers; those handlers decide
     * which method fires.
     */
    public interface OnBatteryOptimizationCompleted
    {
        void onBatteryOptimizationAccepted();
        void onBatteryOptimizationSquelched();
    }

    /**
     * Runs the same lookup as the dialog builder, so with the same installed packages a true
     * result means getBatteryOptimizationDialog returns a dialog rather than null.
     */
    public static boolean isBatteryOptimizationAvailable(Context context)
    {
        return findResolvableComponent(context) != null;
    }

    /**
     * Overload with no callback; it returns null under the same condition as the two-argument
     * form.
     */
    @Nullable
    public static AlertDialog getBatteryOptimizationDialog(Activity activity)
    {
        return getBatteryOptimizationDialog(activity, null);
    }

    @Nullable
    public static AlertDialog getBatteryOptimizationDialog(final Activity activity, @Nullable final OnBatteryOptimizationCompleted callbackListener)
    {
        // Resolved before anything is built, so a device with none of the listed components gets
        // null instead of a dialog; callers must check for it.
        final ComponentName componentName = findResolvableComponent(activity);
        if (componentName == null)
        {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setTitle("Battery Optimization")
                .setMessage("For proper working of this app, please turn off battery optimization. "
                        + "Pressing OK will take you to the optimization page. "
                        + "Please exclude our app from optimization strategies, "
                        + "or include our app in protected strategies.")
                .setPositiveButton("Ok", new BatteryOptimizationAcceptListener(callbackListener, componentName, activity))
                .setNegativeButton("Do not show again", new BatteryOptimizationSquelchListener(callbackListener))
                .create();
    }

    /**
     * Returns the first known component that can be resolved on this device, or null if none can.
     */
    @Nullable
    private static ComponentName findResolvableComponent(Context context)
    {
        // The first entry that resolves wins, so earlier entries take priority when several are
        // present.
        for (ComponentName name : knownComponents())
        {
            Intent intent = new Intent();
            intent.setComponent(name);
            // resolveActivity yields null when the component is not installed or does not match
            // under MATCH_DEFAULT_ONLY, and that skips the entry.
            if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            {
                return name;
            }
        }
        return null;
    }

    private static List<ComponentName> knownComponents()
    {
        // A new list is built on every call and holds explicit package/class pairs, tried in the
        // order they are added.
        List<ComponentName> components = new ArrayList<>();
        components.add(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        components.add(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"));
        components.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        components.add(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"));
        components.add(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"));
        components.add(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"));
        components.add(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"));
        components.add(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"));
        components.add(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"));
        components.add(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.MainActivity"));
        components.add(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"));
        components.add(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        return components;
    }
}
