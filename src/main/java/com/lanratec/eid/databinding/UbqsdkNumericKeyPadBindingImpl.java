/*
 * Concrete keypad binding. mapBindings walks the root view tree into an array of 18 slots: slot 0
 * is the root, and slots 1 to 17 come from the view ids in sViewsWithIds. The private constructor
 * hands those slots to the base class. The layout has no variables or observed fields, so the
 * dirty-flag bookkeeping uses one bit and executeBindings only clears it.
 */
package com.lanratec.eid.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.lanratec.eid.R;

public class UbqsdkNumericKeyPadBindingImpl extends UbqsdkNumericKeyPadBinding {

    /**
     * Null because the layout includes no other layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Values are slot indices in the mapBindings array. For example, R.id.button1 goes to slot
        // 5 and R.id.button0 to slot 15. The root, layoutAll, is slot 0 and needs no entry.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.layoutShown, 1);
        sViewsWithIds.put(R.id.guideLine1, 2);
        sViewsWithIds.put(R.id.guideLine2, 3);
        sViewsWithIds.put(R.id.topSpacing, 4);
        sViewsWithIds.put(R.id.button1, 5);
        sViewsWithIds.put(R.id.button2, 6);
        sViewsWithIds.put(R.id.button3, 7);
        sViewsWithIds.put(R.id.button4, 8);
        sViewsWithIds.put(R.id.button5, 9);
        sViewsWithIds.put(R.id.button6, 10);
        sViewsWithIds.put(R.id.button7, 11);
        sViewsWithIds.put(R.id.button8, 12);
        sViewsWithIds.put(R.id.button9, 13);
        sViewsWithIds.put(R.id.buttonExtra, 14);
        sViewsWithIds.put(R.id.button0, 15);
        sViewsWithIds.put(R.id.buttonBackspace, 16);
        sViewsWithIds.put(R.id.bottomSpacing, 17);
    }

    public UbqsdkNumericKeyPadBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 18 slots covers the root plus the 17 ids listed above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private UbqsdkNumericKeyPadBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Casts follow the base constructor's parameter order, so indices jump around.
        // bottomSpacing is slot 17, button0 is 15 and button1 is 5. The 0 means no observable
        // fields.
        super(bindingComponent, root, 0
            , (View) bindings[17]
            , (MaterialButton) bindings[15]
            , (MaterialButton) bindings[5]
            , (MaterialButton) bindings[6]
            , (MaterialButton) bindings[7]
            , (MaterialButton) bindings[8]
            , (MaterialButton) bindings[9]
            , (MaterialButton) bindings[10]
            , (MaterialButton) bindings[11]
            , (MaterialButton) bindings[12]
            , (MaterialButton) bindings[13]
            , (MaterialButton) bindings[16]
            , (MaterialButton) bindings[14]
            , (Guideline) bindings[2]
            , (Guideline) bindings[3]
            , (ConstraintLayout) bindings[0]
            , (ConstraintLayout) bindings[1]
            , (View) bindings[4]
            );
        // Clears the layout tag that identified the keypad root, after which setRootTag records
        // this binding on the root view.
        this.layoutAll.setTag(null);
        setRootTag(root);
        // Marks everything dirty and schedules the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // One bit suffices, since nothing but "all" can be invalidated.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Read under the lock because executeBindings clears the flags under the same lock.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns true for every variableId and stores nothing.
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields, so no change ever requests a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copies and clears the flags under the lock. There are no expressions to apply
        // afterwards.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }

    /**
     * Starts with all bits set, so hasPendingBindings reports true until the constructor's
     * invalidateAll narrows it to one bit.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
