/*
 * Builds data binding objects for this module's one binding layout and answers the framework's
 * lookups between layout ids, view tags and binding ids. Both getDataBinder overloads first turn
 * the layout resource id into a local constant through INTERNAL_LAYOUT_ID_LOOKUP, then check the
 * root view's tag before building anything. getLayoutId goes the other way, from tag string to
 * layout id, through LayoutIds, and convertBrIdToString reads BrIds. collectDependencies adds the
 * base adapters mapper to what the framework consults.
 */
package com.lanratec.eid;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lanratec.eid.databinding.UbqsdkNumericKeyPadBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final int LAYOUT_UBQSDKNUMERICKEYPAD = 1;

  /**
   * SparseIntArray.get returns 0 for a missing key, so local constants start at 1 and 0 means the
   * layout is not one this mapper knows.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(1);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.lanratec.eid.R.layout.ubqsdk_numeric_key_pad, LAYOUT_UBQSDKNUMERICKEYPAD);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Unknown layouts skip the tag check and fall through to null.
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_UBQSDKNUMERICKEYPAD: {
          // The tag must match exactly. A tag for another layout reaches the
          // IllegalArgumentException below, and a missing tag reaches the RuntimeException above.
          if ("layout/ubqsdk_numeric_key_pad_0".equals(tag)) {
            return new UbqsdkNumericKeyPadBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for ubqsdk_numeric_key_pad is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array returns null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    // Even for the known keypad layout, this overload only enforces that the first view has a tag
    // and then returns null.
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag and an unknown tag both give 0.
    if (tag == null) {
      return 0;
    }
    Integer tmpVal = LayoutIds.layoutNameToId.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Gives null for any id other than 0.
    String tmpVal = BrIds.idToName.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  static final class BrIds {
    static final SparseArray<String> idToName = new SparseArray<String>(1);

    static {
      idToName.put(0, "_all");
    }
  }

  static final class LayoutIds {
    static final HashMap<String, Integer> layoutNameToId = new HashMap<String, Integer>(1);

    static {
      // Pairs with the tag checked in getDataBinder, so both must use the same string.
      layoutNameToId.put("layout/ubqsdk_numeric_key_pad_0", com.lanratec.eid.R.layout.ubqsdk_numeric_key_pad);
    }
  }
}
