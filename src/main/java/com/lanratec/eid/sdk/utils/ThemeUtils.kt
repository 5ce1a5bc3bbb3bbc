package com.lanratec.eid.sdk.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.lanratec.eid.R

/**
 * Util to handle the theme management for the SDK.
 */
internal object ThemeUtils {

    private var selectedTheme: Int = R.style.UbqSdkTheme

    /**
     * Change the current [Activity] theme.
     * @param activity the [Activity] to change.
     * @param theme the id of the new theme
     */
    fun changeToTheme(activity: Activity, theme: Int) {
        // Stored before the restart so the new instance reads it through onActivityCreateSetTheme;
        // the value is shared by every activity using this object.
        selectedTheme = theme
        activity.finish()
        activity.startActivity(Intent(activity, activity.javaClass))
    }

    /**
     * Set the selected theme when an [Activity] is created.
     */
    fun onActivityCreateSetTheme(activity: Activity) {
        // The theme must be set before any views are inflated, so call this before setContentView.
        activity.setTheme(selectedTheme)
    }

    /**
     * Get a [ColorInt] using an attribute. Just an util for convenience.
     * @receiver the [Context] to be used to get the attribute.
     * @param attrColor the attribute id.
     * @param typedValue the [TypedValue] to be used to get the attribute.
     * @param resolveRefs the flag to resolve the references.
     * @return the corresponding [ColorInt].
     */
    @ColorInt
    fun Context.getColorFromAttr(
        @AttrRes attrColor: Int,
        typedValue: TypedValue = TypedValue(),
        resolveRefs: Boolean = true,
    ): Int {
        // The result of resolveAttribute is ignored, so an unresolved attribute is not reported.
        theme.resolveAttribute(attrColor, typedValue, resolveRefs)
        return typedValue.data
    }

    /**
     * Get a boolean using an attribute. Just an util for convenience.
     * @receiver the [Context] to be used to get the attribute.
     * @param attrBoolean the attribute id.
     * @param typedValue the [TypedValue] to be used to get the attribute.
     * @param resolveRefs the flag to resolve the references.
     * @return the corresponding boolean.
     */
    fun Context.getBooleanFromAttr(
        @AttrRes attrBoolean: Int,
        typedValue: TypedValue = TypedValue(),
        resolveRefs: Boolean = true,
    ): Boolean {
        theme.resolveAttribute(attrBoolean, typedValue, resolveRefs)
        // Any nonzero data counts as true.
        return typedValue.data != 0
    }

    /**
     * Get a [Drawable] using an attribute. Just an util for convenience.
     * @receiver the [Context] to be used to get the attribute.
     * @param attrDrawable the attribute id.
     * @param typedValue the [TypedValue] to be used to get the attribute.
     * @param resolveRefs the flag to resolve the references.
     * @return the corresponding [Drawable].
     */
    fun Context.getDrawableFromAttr(
        @AttrRes attrDrawable: Int,
        typedValue: TypedValue = TypedValue(),
        resolveRefs: Boolean = true,
    ): Drawable? {
        theme.resolveAttribute(attrDrawable, typedValue, resolveRefs)
        // This reads resourceId, so the attribute has to point to a drawable resource.
        return ContextCompat.getDrawable(this, typedValue.resourceId)
    }

    /**
     * Get the dimension of the corresponding attribute.
     * @receiver the [Context] to be used to get the attribute.
     * @param attrDimension the attribute id.
     * @param typedValue the [TypedValue] to be used to get the attribute.
     * @param resolveRefs the flag to resolve the references.
     * @return the corresponding dimension.
     */
    fun Context.getDimensionFromAttr(
        @AttrRes attrDimension: Int,
        typedValue: TypedValue = TypedValue(),
        resolveRefs: Boolean = true,
    ): Int {
        theme.resolveAttribute(attrDimension, typedValue, resolveRefs)
        // The value is read again through styled attributes, not from typedValue.
        val attrs = theme.obtainStyledAttributes(
            intArrayOf(
                attrDimension
            )
        )
        // Falls back to 1 pixel when the attribute is not set.
        val dimension = attrs.getDimensionPixelSize(
            0,
            1
        )
        // Recycled only after the size is copied out.
        attrs.recycle()
        return dimension
    }

    /**
     * Add the SDK theme to the current [Context] theme.
     * @receiver the [Context] to add the theme to.
     * @return the new [Context] with the SDK theme added.
     */
    fun Context.applyBaseSdkTheme(): Context {
        // The SDK theme sits underneath and the context's own theme is applied over it, so the
        // host's attributes override SDK defaults.
        return ContextThemeWrapper(
            ContextThemeWrapper(this, R.style.UbqSdkTheme),
            themeId
        )
    }

    /**
     * Get the current [Context] theme resource id, or 0 if it can't be read.
     * @return the current [Context] theme.
     */
    @get:JvmName("getThemeId")
    val Context.themeId: Int
        get() {
            return try {
                // getThemeResId is called by reflection; any exception here gives 0.
                Context::class.java.getMethod("getThemeResId").run {
                    isAccessible = true
                    invoke(this@themeId) as Int
                }
            } catch (e: Exception) {
                e.printStackTrace()
                0
            }
        }
}
