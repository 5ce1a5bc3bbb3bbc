/*
 * Restricts an AssetKeyStore to a set of permitted fields: reads, writes and presence checks on a
 * permitted field go to the wrapped store, while any other field raises IllegalAccessError. init
 * and clear always throw, so the wrapped store's setup and clearing stay with whoever owns it. The
 * set is kept as passed in, so later changes to it change what is allowed.
 */
package com.lanratec.eid.sdk.backend.security;

import java.util.Arrays;
import java.util.Set;

public class AssetKeyStoreProxy implements AssetKeyStore {


    private final AssetKeyStore delegate;
    private final Set<AssetKeyStore.Field> accessibleFields;


    public AssetKeyStoreProxy(AssetKeyStore delegate, Set<AssetKeyStore.Field> allowedFields) {
        this.delegate = delegate;
        this.accessibleFields = allowedFields;
    }


    @Override
    public void init() {
        throw new IllegalAccessError("No need to initialize SecureState proxy");
    }


    @Override
    public void clear() {
        throw new IllegalAccessError("No need to initialize SecureState proxy");
    }


    @Override
    public byte[] validateAndDecryptValue(Field f) throws AssetKeyStoreError {
        if (this.accessibleFields.contains(f)) {
            return this.delegate.validateAndDecryptValue(f);
        }
        // IllegalAccessError is an Error, not an AssetKeyStoreError, so callers that catch only
        // the declared exception will not catch it.
        throw new IllegalAccessError("Not allowed to access field " + f);
    }


    @Override
    public void writeValueSecurely(Field f, byte[] value) throws AssetKeyStoreError {
        if (this.accessibleFields.contains(f)) {
            this.delegate.writeValueSecurely(f, value);
            return;
        }
        throw new IllegalAccessError("Not allowed to access field " + f);
    }


    @Override
    public boolean hasValue(Field f) throws AssetKeyStoreError {
        if (this.accessibleFields.contains(f)) {
            return this.delegate.hasValue(f);
        }
        throw new IllegalAccessError("Not allowed to access field " + f);
    }


    @Override
    public boolean equalsValue(Field f, byte[] value) throws AssetKeyStoreError {
        // Goes through validateAndDecryptValue, so the same field check applies here;
        // Arrays.equals also treats two null arrays as equal.
        return Arrays.equals(this.validateAndDecryptValue(f), value);
    }
}
