/*
 * Decides which views the window callback filter treats as touch targets: only MaterialButton
 * instances match.
 */
package com.lanratec.eid.sdk.utils

import android.view.View
import com.google.android.material.button.MaterialButton

internal class TouchTargetSelector : WindowCallbackFilter.ViewTargetSelector {

    /**
     * Only Material buttons are selected as touch targets
     * */
    override fun select(view: View): Boolean {
        return view is MaterialButton
    }

    /**
     * Keeps the interface's default child-skipping behaviour unchanged.
     */
    override fun skipChildren(): Boolean {
        return super.skipChildren()
    }

}
