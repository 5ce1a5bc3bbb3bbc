/*
 * Base type for the numeric keypad binding. It holds a final reference to each view in the keypad
 * layout: ten digit buttons, backspace and extra buttons, two guidelines, two constraint layouts
 * and two spacer views. The constructor sets them once from a subclass. Every static factory ends
 * in ViewDataBinding.inflateInternal or bind with R.layout.ubqsdk_numeric_key_pad, and the
 * framework then asks DataBinderMapperImpl for the instance. For this layout that mapper checks
 * the root tag and builds UbqsdkNumericKeyPadBindingImpl. Overloads without a component argument
 * substitute DataBindingUtil.getDefaultComponent().
 */
package com.lanratec.eid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.lanratec.eid.R;

public abstract class UbqsdkNumericKeyPadBinding extends ViewDataBinding {
  @NonNull
  public final View bottomSpacing;

  @NonNull
  public final MaterialButton button0;

  @NonNull
  public final MaterialButton button1;

  @NonNull
  public final MaterialButton button2;

  @NonNull
  public final MaterialButton button3;

  @NonNull
  public final MaterialButton button4;

  @NonNull
  public final MaterialButton button5;

  @NonNull
  public final MaterialButton button6;

  @NonNull
  public final MaterialButton button7;

  @NonNull
  public final MaterialButton button8;

  @NonNull
  public final MaterialButton button9;

  @NonNull
  public final MaterialButton buttonBackspace;

  @NonNull
  public final MaterialButton buttonExtra;

  @NonNull
  public final Guideline guideLine1;

  @NonNull
  public final Guideline guideLine2;

  /**
   * Root of the layout; UbqsdkNumericKeyPadBindingImpl fills it from binding slot 0.
   */
  @NonNull
  public final ConstraintLayout layoutAll;

  @NonNull
  public final ConstraintLayout layoutShown;

  @NonNull
  public final View topSpacing;

  /**
   * _localFieldCount is the number of observable fields the binding tracks.
   * UbqsdkNumericKeyPadBindingImpl passes 0. The view arguments arrive in this declared order,
   * which is not the order of their binding slots.
   */
  protected UbqsdkNumericKeyPadBinding(Object _bindingComponent, View _root, int _localFieldCount,
      View bottomSpacing, MaterialButton button0, MaterialButton button1, MaterialButton button2,
      MaterialButton button3, MaterialButton button4, MaterialButton button5,
      MaterialButton button6, MaterialButton button7, MaterialButton button8,
      MaterialButton button9, MaterialButton buttonBackspace, MaterialButton buttonExtra,
      Guideline guideLine1, Guideline guideLine2, ConstraintLayout layoutAll,
      ConstraintLayout layoutShown, View topSpacing) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomSpacing = bottomSpacing;
    this.button0 = button0;
    this.button1 = button1;
    this.button2 = button2;
    this.button3 = button3;
    this.button4 = button4;
    this.button5 = button5;
    this.button6 = button6;
    this.button7 = button7;
    this.button8 = button8;
    this.button9 = button9;
    this.buttonBackspace = buttonBackspace;
    this.buttonExtra = buttonExtra;
    this.guideLine1 = guideLine1;
    this.guideLine2 = guideLine2;
    this.layoutAll = layoutAll;
    this.layoutShown = layoutShown;
    this.topSpacing = topSpacing;
  }

  /**
   * Uses the default component. With attachToRoot true, the inflated keypad is added to root.
   */
  @NonNull
  public static UbqsdkNumericKeyPadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static UbqsdkNumericKeyPadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id here picks the mapper entry, so changing it means updating
    // INTERNAL_LAYOUT_ID_LOOKUP and LayoutIds too.
    return ViewDataBinding.<UbqsdkNumericKeyPadBinding>inflateInternal(inflater, R.layout.ubqsdk_numeric_key_pad, root, attachToRoot, component);
  }

  @NonNull
  public static UbqsdkNumericKeyPadBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent and without attaching.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  @NonNull
  public static UbqsdkNumericKeyPadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<UbqsdkNumericKeyPadBinding>inflateInternal(inflater, R.layout.ubqsdk_numeric_key_pad, null, false, component);
  }

  /**
   * Binds a view tree that is already inflated. Its root must carry the tag
   * "layout/ubqsdk_numeric_key_pad_0", otherwise the mapper throws IllegalArgumentException, or
   * RuntimeException when there is no tag.
   */
  public static UbqsdkNumericKeyPadBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives the DataBindingComponent instance as type Object.
   */
  @Deprecated
  public static UbqsdkNumericKeyPadBinding bind(@NonNull View view, @Nullable Object component) {
    // For this layout the mapper returns UbqsdkNumericKeyPadBindingImpl, a subclass, so the cast
    // holds.
    return (UbqsdkNumericKeyPadBinding)bind(component, view, R.layout.ubqsdk_numeric_key_pad);
  }
}
