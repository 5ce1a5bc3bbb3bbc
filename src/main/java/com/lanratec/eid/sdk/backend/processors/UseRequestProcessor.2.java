package com.lanratec.eid.sdk.backend.processors;

import com.lanratec.eid.sdk.backend.assets.Asset;
import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.utils.BackendLogger;

/**
 * Chooses which asset key a request's action uses and passes requests on through dispatch.
 * svmState and rootState are static counters shared by every instance and updated on every call.
 */
public final class UseRequestProcessor extends BaseProcessor {
    private PinSource pinSource;
    private static final int SEED;
    private final Asset dataBinder;
    private static int svmState = 0;
    private static int rootState;

    /**
     * Picks the key to use for the action of the request (args[0]).
     */
    private static Object selectKey(Object[] args) {
        // args[0] must be an AssetRequest, or the cast throws ClassCastException. AUTHENTICATE
        // maps to AUTH. SIGN, SIGN_CSR and SIGN_BATCH map to SIGN. Every other action maps to
        // DECRYPT, including the DA_ ones.
        AssetRequest request = (AssetRequest) args[0];
        int root = rootState;
        // This works out to rootState + 45, so a rootState of 0 gives a counter of 45.
        int counter = ((root ^ 0x2d | root & 0x2d) << 1) - ~-(root & ~45 | 0x2d & ~root) - 1;
        // Java's % keeps the sign of the dividend, so these counters stay within -127..127, not
        // 0..127.
        svmState = counter % 128;
        Asset.Key keyPurpose;

        boolean authenticate;
        // Both branches test the same action, and the counter's parity only picks which branch
        // runs.
        if (counter % 2 != 0) {
            AssetRequest.Action action = request.getAction();
            ((Object) null).hashCode();
            authenticate = action == AssetRequest.Action.AUTHENTICATE;
        } else {
            authenticate = request.getAction() == AssetRequest.Action.AUTHENTICATE;
        }

        chooseKey:
        {
            if (authenticate) {
                BackendLogger.INSTANCE.d("SVM %s", new StringBuilder("Using Auth key for ").append(request.getAction()).toString());
                keyPurpose = Asset.Key.AUTH;
                int state = svmState;
                int i3 = state & 0xd;
                int i4 = state ^ 0xd | state & 0xd;
                rootState = ((i3 & i4) + (i3 | i4)) % 128;
                break chooseKey;
            }

            int state = svmState;
            int i3 = state & ~81 | 0x51 & ~state;
            int i4 = -((state & 0x51) << 1);
            rootState = ((i3 & -i4) + (i3 | -i4)) % 128;

            // This point is reached only when the action is not AUTHENTICATE.
            if (request.getAction() != AssetRequest.Action.SIGN_CSR
                    && request.getAction() != AssetRequest.Action.SIGN) {
                int i6 = svmState;
                int i7 = -73;
                int i8 = (i6 ^ -i7) + ((i6 & -i7) << 1);
                rootState = i8 % 128;

                boolean signBatch;
                if (i8 % 2 == 0) {
                    AssetRequest.Action action = request.getAction();
                    int failure = 41 / 0;
                    signBatch = action == AssetRequest.Action.SIGN_BATCH;
                } else {
                    signBatch = request.getAction() == AssetRequest.Action.SIGN_BATCH;
                }

                if (!signBatch) {
                    if (request.getAction() != AssetRequest.Action.DA_SIGN) {
                        int i9 = svmState - ~-(~(0x15 & ~0) & (0x15 | 0xffffffff)) - 1;
                        int i10 = (i9 ^ -1) + ((i9 & -1) << 1);
                        rootState = i10 % 128;

                        if (request.getAction() != AssetRequest.Action.DA_SIGN_BATCH) {
                            int root1 = rootState;
                            int i11 = -87;
                            int i12 = -i11;
                            int i13 = (root1 ^ i12 | root1 & i12) << 1;
                            int i14 = -i11;
                            int i15 = ~(root1 & i14) & (root1 | i14);
                            int i16 = ((i13 | -i15) << 1) - (i13 ^ -i15);
                            svmState = i16 % 128;

                            if (request.getAction() != AssetRequest.Action.DA_DECRYPT) {
                                keyPurpose = Asset.Key.DECRYPT;
                                BackendLogger.INSTANCE.d("SVM %s", new StringBuilder("Using DECRYPT key for ").append(request.getAction()).toString());
                                int i17 = rootState - ~103 - 1;
                                svmState = i17 % 128;
                                break chooseKey;
                            }
                        }
                    }

                    // DA_SIGN, DA_SIGN_BATCH and DA_DECRYPT arrive here and get the same DECRYPT
                    // key as any other unlisted action.
                    BackendLogger.INSTANCE.d("SVM %s", new StringBuilder("Using DECRYPT key for ").append(request.getAction()).toString());
                    keyPurpose = Asset.Key.DECRYPT;
                    int root1 = rootState;
                    int i9 = -(-5);
                    int i10 = root1 - ~-(~(i9 & ~0) & (i9 | 0xffffffff)) - 1 - ~-1 - 1;
                    svmState = i10 % 128;
                    break chooseKey;
                }
            }

            // Only SIGN, SIGN_CSR and SIGN_BATCH arrive here.
            BackendLogger.INSTANCE.d("SVM %s", new StringBuilder("Using SIGN key for ").append(request.getAction()).toString());
            keyPurpose = Asset.Key.SIGN;
            int root1 = rootState;
            int i6 = -37;
            int i7 = -i6;
            int i8 = -i6;
            int i9 = ((root1 ^ i7 | root1 & i7) << 1) - ~-(~(root1 & i8) & (root1 | i8)) - 1;
            svmState = i9 % 128;
        }

        int root1 = rootState;
        int i2 = (root1 & 0x39) + (root1 | 0x39);
        svmState = i2 % 128;
        if (i2 % 2 != 0) {
            ((Object) null).hashCode();
        }
        return keyPurpose;
    }

    /**
     * Hands the processor (args[0]) and request (args[1]) on and returns the resulting request.
     */
    private static Object applyToRequest(Object[] args) {
        // args[0] must be a UseRequestProcessor and args[1] an AssetRequest.
        UseRequestProcessor processor = (UseRequestProcessor) args[0];
        AssetRequest request = (AssetRequest) args[1];
        int i1 = svmState;
        int i2 = -(-125);
        int i3 = i2 & ~-1 | ~0 & ~i2;
        int i4 = (i1 ^ -i3) + ((i1 & -i3) << 1);
        int i5 = -1;
        int i6 = (i4 & i5) + (i4 | i5);
        rootState = i6 % 128;

        // Whether the bound asset has SVM decides which pair of constants dispatch receives. Both
        // paths cast the result to AssetRequest.
        if (processor.dataBinder.hasSVM()) {
            int root = rootState;
            int i8 = root & 0x1d;
            int i9 = -(root ^ 0x1d | root & 0x1d);
            int i10 = (i8 ^ -i9) + ((i8 & -i9) << 1);
            svmState = i10 % 128;

            // The constant products wrap around in 32-bit int arithmetic. The processor's identity
            // hash code is passed as the last argument, so that argument differs per instance.
            AssetRequest result = (AssetRequest) dispatch(new Object[]{processor, request},
                    116261609 * -273006007, -116261609 * -1337436265, System.identityHashCode(processor));
            int i11 = svmState;
            int i12 = -73;
            int i13 = i11 ^ -i12;
            int i14 = -i12;
            int i16 = (i11 & i14) << 1;
            int i17 = (i13 & i16) + (i13 | i16);
            rootState = i17 % 128;
            if (i17 % 2 == 0) {
                ((Object) null).hashCode();
            }
            return result;
        }

        AssetRequest result = (AssetRequest) dispatch(new Object[]{processor, request},
                -826117251 * -1019143132, 826117251 * 1363247781, System.identityHashCode(processor));
        int i7 = rootState + 75;
        svmState = i7 % 128;
        return result;
    }
}
