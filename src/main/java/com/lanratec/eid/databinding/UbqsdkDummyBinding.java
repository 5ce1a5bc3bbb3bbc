/*
 * Wraps a layout whose root view is a single TextView, exposing it both as the root and as hideMe.
 * Both inflate overloads inflate unattached, optionally add the view themselves, and then hand off
 * to bind, which casts the root.
 */
package com.lanratec.eid.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.lanratec.eid.R;

public final class UbqsdkDummyBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView hideMe;

  private UbqsdkDummyBinding(@NonNull TextView rootView, @NonNull TextView hideMe) {
    this.rootView = rootView;
    this.hideMe = hideMe;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static UbqsdkDummyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static UbqsdkDummyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. If attachToParent is true, parent must be non-null or addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.ubqsdk_dummy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static UbqsdkDummyBinding bind(@NonNull View rootView) {
    // The @NonNull annotation is not enforced at run time, so a null root is rejected here.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root view itself is the only bound view
    TextView hideMe = (TextView) rootView;

    // Throws ClassCastException if the layout's root is not a TextView.
    return new UbqsdkDummyBinding((TextView) rootView, hideMe);
  }
}
