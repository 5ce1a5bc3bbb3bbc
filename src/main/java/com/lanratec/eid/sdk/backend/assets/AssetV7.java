/*
 * AssetV7 holds an asset's status counters, SVM flag, six display/entry key arrays and four flags,
 * writes them in the version-7 layout and reads them back in the same field order. It can also
 * turn itself into an AssetV8. Every status method, accessor, write, read and upgrade also
 * advances the two static counters checkCounter and syncCounter by a fixed amount. The counters
 * are shared by all instances, so the value any call sees depends on every earlier call made on
 * any AssetV7.
 */
package com.lanratec.eid.sdk.backend.assets;

import com.lanratec.eid.sdk.backend.security.AuthenticatedInputStream;
import com.lanratec.eid.sdk.backend.security.AuthenticatedOutputStream;
import com.lanratec.eid.sdk.backend.utils.IndexedMap;
import com.lanratec.eid.sdk.backend.utils.Token;
import com.lanratec.eid.sdk.utils.BackendLogger;

import java.io.IOException;

/**
 * Asset, serialized format version 7.
 */
public class AssetV7 extends Asset {

  // Counters that select between the branches of the guarded switches below.
  private static int checkCounter = 0;
  /**
   * Only this class changes either counter. Every update adds a positive constant to a value in
   * 0..127 and reduces the sum with % 128, so both counters always stay in 0..127.
   */
  private static int syncCounter = 1;

  /**
   * Builds a fresh asset with all four status counters at 0 and SVM off; only the pukAutomated
   * flag is taken from the caller.
   */
  public AssetV7(Token channelToken, IdentityProvider provider, String label, boolean pukAutomated) {
    super(channelToken, provider, label, 0, 0, 0, 0, false, pukAutomated);
  }

  /**
   * Sets only the destroyed and locked counters; revocation counters start at 0 and both trailing
   * flags are false.
   */
  public AssetV7(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked) {
    super(channelToken, provider, label, destroyed, locked, 0, 0, false, false);
  }

  /**
   * Takes all four status counters; SVM and pukAutomated are passed as false.
   */
  public AssetV7(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked,
                 int revoked, int revokedCompromised) {
    super(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, false, false);
  }

  /**
   * Same as the previous constructor but with an explicit SVM flag, still without keys.
   */
  public AssetV7(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked,
                 int revoked, int revokedCompromised, boolean svm) {
    super(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, svm, false);
  }

  /**
   * Takes the six keys but fixes the trailing flags: false for the first three and true for the
   * last, which the full constructor below receives as unlockedOnce.
   */
  public AssetV7(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked,
                 int revoked, int revokedCompromised, boolean svm, byte[] authDisplayKey, byte[] authEntryKey,
                 byte[] signDisplayKey, byte[] signEntryKey, byte[] decryptDisplayKey, byte[] decryptEntryKey) {
    super(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, svm, authDisplayKey,
        authEntryKey, signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey, false, false, false,
        true);
  }

  /**
   * Full constructor that read and upgrade use, so every serialized field is passed through
   * unchanged.
   */
  public AssetV7(Token channelToken, IdentityProvider provider, String label, int destroyed, int locked,
                 int revoked, int revokedCompromised, boolean svm, byte[] authDisplayKey, byte[] authEntryKey,
                 byte[] signDisplayKey, byte[] signEntryKey, byte[] decryptDisplayKey, byte[] decryptEntryKey,
                 boolean fcmRegistered, boolean fcmSuperRegistered, boolean pukAutomated, boolean unlockedOnce) {
    super(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, svm, authDisplayKey,
        authEntryKey, signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey, fcmRegistered,
        fcmSuperRegistered, pukAutomated, unlockedOnce);
  }

  @Override
  public void setDestroyed() {
    int check = checkCounter;
    int mask = ~93;
    // With mask = ~93 = -94, -mask is 94, and (a & b) + (a | b) equals a + b. So next = check +
    // 93; from the initial checkCounter of 0, syncCounter becomes 93.
    int next = (check & -mask) + (check | -mask) - 1;
    syncCounter = next % 128;
    if (next % 2 == 0) {}
    destroyed = 1;
    int sync = syncCounter;
    int unused = sync ^ ~3;
    // The negations cancel to ~(sync | 3), and subtracting that and 1 gives (sync & 3) + (sync |
    // 3) = sync + 3. For example, 93 gives checkCounter 96.
    int after = (sync & 3) - ~-(-(sync ^ 3 | sync & 3)) - 1;
    checkCounter = after % 128;
    if (after % 2 != 0) {}
  }

  @Override
  public void setLocked() {
    int check = checkCounter;
    int doubled = (check ^ 0x6f | check & 0x6f) << 1;
    int diff = check & ~111 | 0x6f & ~check;
    // doubled is 2(check | 111) and diff is check ^ 111. 2(a | b) - (a ^ b) equals a + b, so next
    // = 2(check | 111) - (check ^ 111) = check + 111.
    int next = ((doubled | -diff) << 1) - (doubled ^ -diff);
    syncCounter = next % 128;
    if (next % 2 == 0) {}
    locked = 1;
    int sync = syncCounter;
    // XOR plus the shifted AND is a plain sum, so after = sync + 83; for example, sync 10 gives
    // checkCounter 93.
    int after = (sync ^ 0x53) + ((sync & 0x53) << 1);
    checkCounter = after % 128;
    switch (after % 2 != 0 ? 1 : 0) {
      case 0:
        return;
      default:
        try {
          int length = ((Object[]) null).length;
          return;
        } catch (Throwable e) {
          throw e;
        }
    }
  }

  @Override
  public void setUnlocked() {
    int bias = syncCounter - ~45;
    // bias is syncCounter + 46, and adding -1 through the OR/XOR identity gives syncCounter + 45.
    int next = ((bias | -1) << 1) - (bias ^ -1);
    checkCounter = next % 128;
    if (next % 2 != 0) {}
    locked = 0;
    unlockedOnce = true;
    int sync = syncCounter;
    int offset = -65;
    // This sets checkCounter to (syncCounter + 65) % 128, replacing the value stored two steps
    // earlier, so only this one remains after the call.
    int after = ((sync | -offset) << 1) - (sync ^ -offset);
    checkCounter = after % 128;
    if (after % 2 != 0) {}
  }

  @Override
  public void setRevoked() {
    int check = checkCounter;
    int negated = -67;
    int mask = -negated;
    int unused = check ^ ~mask;
    int maskCopy = -negated;
    // Subtracting ~(check | 67) and then 1 adds (check | 67), so next = check + 67.
    int next = (check & mask) - ~(check ^ maskCopy | check & maskCopy) - 1;
    syncCounter = next % 128;
    if (next % 2 == 0) {}
    revoked = 1;
    int sync = syncCounter;
    int doubled = (sync ^ 0x49 | sync & 0x49) << 1;
    int negDiff = -(sync & ~73 | 0x49 & ~sync);
    // doubled is 2(sync | 73) and negDiff is -(sync ^ 73); their sum through XOR and shifted AND
    // is sync + 73.
    int after = (doubled ^ negDiff) + ((doubled & negDiff) << 1);
    checkCounter = after % 128;
    switch (after % 2 != 0 ? 0 : 1) {
      case 0:
        try {
          int length = ((Object[]) null).length;
          return;
        } catch (Throwable e) {
          throw e;
        }
      default:
        return;
    }
  }

  @Override
  public void setRevokedCompromised() {
    int sync = syncCounter;
    int diff = sync & ~53 | 0x35 & ~sync;
    int unused = sync ^ ~53;
    int carry = (sync & 0x35) << 1;
    // diff is sync ^ 53 and carry is 2(sync & 53), so next = sync + 53; the status value stored
    // below depends on whether this is even.
    int next = ((diff | carry) << 1) - (diff ^ carry);
    checkCounter = next % 128;
    switch (next % 2 != 0 ? 0 : 1) {
      case 1:
        revokedCompromised = 1;
        break;
      default:
        revokedCompromised = 0;
        break;
    }
    int check = checkCounter;
    int xor = ~(check & 0x15) & (check | 0x15);
    int unusedXor = check ^ ~21;
    int checkCarry = (check & 0x15) << 1;
    // xor + checkCarry rebuilds check + 21, which becomes the new syncCounter.
    int after = (xor & checkCarry) + (xor | checkCarry);
    syncCounter = after % 128;
    if (after % 2 == 0) {}
  }

  @Override
  public boolean isDestroyed() {
    int sync = syncCounter;
    int base = -(-77);
    int negated = -(~(base & ~0) & (base | 0xffffffff));
    // negated works out to 78 and ~-1 is 0, so next = sync + 78 - 1 = sync + 77.
    int next = (sync & negated) + (sync | negated) - ~-1 - 1;
    checkCounter = next % 128;
    destroyedSet: {
      switch (next % 2 != 0 ? 39 : 25) {
        case 25:
          switch (destroyed == 1 ? 22 : 35) {
            case 22:
              break destroyedSet;
            default:
              break;
          }
          break;
        default:
          switch (destroyed == 0 ? 0 : 1) {
            case 1:
              break;
            default:
              break destroyedSet;
          }
          break;
      }
      int check = checkCounter;
      int unused = check ^ ~19;
      int low = check & 0x13;
      int negUnion = -(check ^ 0x13 | check & 0x13);
      // -negUnion is check | 19, so after = (check & 19) + (check | 19) = check + 19.
      int after = (low ^ -negUnion) + ((low & -negUnion) << 1);
      syncCounter = after % 128;
      if (after % 2 == 0) {}
      return false;
    }
    int check = checkCounter;
    // The labelled block is left early only on the paths that report the asset as destroyed; this
    // update is check + 117, and both switch arms below yield true.
    int after = (check & 0x75) + (check | 0x75);
    syncCounter = after % 128;
    boolean result;
    switch (after % 2 == 0 ? 0 : 1) {
      case 0:
        result = true;
        break;
      default:
        result = true;
        break;
    }
    return result;
  }

  @Override
  public boolean isLocked() {
    int sync = syncCounter;
    int base = -(-65);
    // The inner expression reduces to ~65 = -66, so step = sync + 66, and adding -1 makes next =
    // sync + 65.
    int step = sync - ~-(base & ~-1 | ~0 & ~base) - 1;
    int next = (step & -1) + (step | -1);
    checkCounter = next % 128;
    if (next % 2 != 0) {}
    switch (locked == 1 ? 14 : 93) {
      case 93:
        {
          int syncNow = syncCounter;
          int negated = -73;
          int mask = -negated;
          int xor = ~(syncNow & mask) & (syncNow | mask);
          int maskCopy = -negated;
          int unused = syncNow ^ ~maskCopy;
          int carry = (syncNow & maskCopy) << 1;
          // xor + carry is syncNow + 73, which becomes checkCounter on the not-locked path.
          int after = ((xor | carry) << 1) - (xor ^ carry);
          checkCounter = after % 128;
          if (after % 2 != 0) {}
          return false;
        }
      default:
        {
          int syncNow = syncCounter;
          int negated = -103;
          int mask = -negated;
          int unused = syncNow ^ ~mask;
          int low = syncNow & mask;
          int maskCopy = -negated;
          int union = syncNow ^ maskCopy | syncNow & maskCopy;
          // low + union is syncNow + 103, but the assignment after the next one overwrites
          // checkCounter with syncLater + 17.
          int after = (low & union) + (low | union);
          checkCounter = after % 128;
          if (after % 2 != 0) {}
          int syncLater = syncCounter;
          int offset = -17;
          // -offset is 17, so last = syncLater + 17; both switch arms end by returning true.
          int last = (syncLater & -offset) + (syncLater | -offset);
          checkCounter = last % 128;
          switch (last % 2 != 0 ? 70 : 85) {
            case 70:
              try {
                int trap = 19 / 0;
                return true;
              } catch (Throwable e) {
                throw e;
              }
            default:
              return true;
          }
        }
    }
  }

  @Override
  public boolean isRevoked() {
    // The constant folds to -24, so step = syncCounter + 25 - 1 = syncCounter + 24, and next =
    // step - 1 = syncCounter + 23.
    int step = syncCounter - ~-(~(0x17 & ~0) & (0x17 | 0xffffffff)) - 1;
    int next = (step & -1) + (step | -1);
    checkCounter = next % 128;
    notRevoked: {
      switch (next % 2 != 0 ? 69 : 64) {
        case 64:
          switch (revoked == 1 ? 30 : 1) {
            case 30:
              break;
            default:
              break notRevoked;
          }
          break;
        default:
          switch (revoked == 0 ? 92 : 27) {
            case 92:
              break;
            default:
              break notRevoked;
          }
          break;
      }
      int sync = syncCounter;
      int offset = -111;
      // Reached on the revoked paths: checkCounter becomes sync + 111, and both arms of the switch
      // below set result to true.
      int after = (sync & -offset) + (sync | -offset);
      checkCounter = after % 128;
      boolean result;
      switch (after % 2 != 0 ? 28 : 68) {
        case 28:
          result = true;
          break;
        default:
          result = true;
          break;
      }
      return result;
    }
    int sync = syncCounter;
    int offset = -61;
    // Reached only by leaving notRevoked; checkCounter becomes sync + 61 and the method reports
    // not revoked.
    int after = (sync & -offset) + (sync | -offset);
    checkCounter = after % 128;
    if (after % 2 != 0) {}
    return false;
  }

  @Override
  public boolean isRevokedCompromised() {
    int sync = syncCounter;
    int doubled = (sync ^ 0x2b | sync & 0x2b) << 1;
    int negXor = -(~(sync & 0x2b) & (sync | 0x2b));
    // doubled is 2(sync | 43) and negXor is -(sync ^ 43); the OR/XOR identity sums them to sync +
    // 43.
    int next = ((doubled | negXor) << 1) - (doubled ^ negXor);
    checkCounter = next % 128;
    notCompromised: {
      switch (next % 2 != 0 ? 23 : 25) {
        case 23:
          switch (revokedCompromised == 0 ? 1 : 0) {
            case 0:
              break notCompromised;
            default:
              break;
          }
          break;
        default:
          switch (revokedCompromised == 1 ? 65 : 51) {
            case 65:
              break;
            default:
              break notCompromised;
          }
          break;
      }
      int syncNow = syncCounter;
      int negated = -13;
      int mask = -negated;
      int doubledNow = (syncNow ^ mask | syncNow & mask) << 1;
      int negDiff = -(syncNow ^ -negated);
      // -negated is 13, so after = 2(syncNow | 13) - (syncNow ^ 13) = syncNow + 13 on the
      // compromised path.
      int after = ((doubledNow | negDiff) << 1) - (doubledNow ^ negDiff);
      checkCounter = after % 128;
      if (after % 2 != 0) {}
      return true;
    }
    int syncNow = syncCounter;
    int negated = -67;
    int mask = -negated;
    int doubledNow = (syncNow ^ mask | syncNow & mask) << 1;
    int maskCopy = -negated;
    int negXorNow = -(~(syncNow & maskCopy) & (syncNow | maskCopy));
    // On the not-compromised path the same identities give syncNow + 67; both switch arms return
    // false.
    int after = (doubledNow & negXorNow) + (doubledNow | negXorNow);
    checkCounter = after % 128;
    switch (after % 2 != 0 ? 42 : 17) {
      case 42:
        try {
          int trap = 79 / 0;
          return false;
        } catch (Throwable e) {
          throw e;
        }
      default:
        return false;
    }
  }

  @Override
  public boolean hasSVM() {
    int check = checkCounter;
    int base = -(-103);
    int negated = -(base & ~-1 | ~0 & ~base);
    // negated folds to 104, so step = check + 104, and adding -1 gives next = check + 103 for
    // syncCounter.
    int step = ((check | negated) << 1) - (check ^ negated);
    int next = ((step | -1) << 1) - (step ^ -1);
    syncCounter = next % 128;
    boolean result;
    switch (next % 2 == 0 ? 1 : 0) {
      case 1:
        // Both switch arms store this.svm, so the returned value never depends on the counter
        // parity.
        result = this.svm;
        try {
          int length = ((Object[]) null).length;
          break;
        } catch (Throwable e) {
          throw e;
        }
      default:
        result = this.svm;
        break;
    }
    int checkLater = checkCounter;
    int offset = -43;
    int doubled = (checkLater | -offset) << 1;
    int xor = checkLater ^ -offset;
    // doubled - xor is 2(c | 43) - (c ^ 43) = c + 43, which replaces the syncCounter set earlier
    // in the call.
    int after = (doubled ^ -xor) + ((doubled & -xor) << 1);
    syncCounter = after % 128;
    switch (after % 2 == 0 ? 1 : 0) {
      case 1:
        try {
          int trap = 4 / 0;
          return result;
        } catch (Throwable e) {
          throw e;
        }
      default:
        return result;
    }
  }

  @Override
  public void write(AuthenticatedOutputStream out) throws IOException {
    int sync = syncCounter;
    // (sync & 69) + (sync | 69) is sync + 69.
    int next = (sync & 0x45) + (sync | 0x45);
    checkCounter = next % 128;
    if (next % 2 != 0) {}
    // The version number 7 leads the record; read below starts at the channel token, so this value
    // is not read there.
    out.write(7);
    // Field order from here must match read exactly: channel token, provider token, label, four
    // counters, SVM value, six keys, four booleans.
    out.write(channelToken.asBytes());
    out.write(provider.getToken().asBytes());
    // String.getBytes() encodes with the platform default charset, while read decodes with
    // readString.
    out.write(label.getBytes());
    out.write(destroyed);
    out.write(locked);
    out.write(revoked);
    out.write(revokedCompromised);
    int svmFlag;
    switch (svm ? 59 : 70) {
      case 59:
        {
          int check = checkCounter;
          int negated = -33;
          int mask = -negated;
          int unused = check ^ ~mask;
          // Subtracting ~(check | 32) and then 1 adds (check | 32), so after = check + 32.
          int after = (check & mask) - ~(check | -negated) - 1;
          syncCounter = after % 128;
          switch (after % 2 == 0 ? 4 : 33) {
            case 4:
              svmFlag = 0;
              break;
            default:
              svmFlag = 1;
              break;
          }
          // The subtracted term is ~109 = -110, so bias = syncCounter + 110, and adding -1 gives
          // later = syncCounter + 109.
          int bias = syncCounter - (0x6d & ~-1 | ~0 & ~109);
          int minusOne = -1;
          int later = (bias & minusOne) + (bias | minusOne);
          checkCounter = later % 128;
          switch (later % 2 != 0 ? 20 : 69) {
            case 69:
              {
                break;
              }
            default:
              {
                int spare = ~(2 & 3) & (2 | 3);
                int spareXor = 2 ^ ~3;
                int spareCarry = (2 & 3) << 1;
                int spareSum = ((spare | spareCarry) << 1) - (spare ^ spareCarry);
                break;
              }
          }
          break;
        }
      default:
        {
          svmFlag = 0;
          int check = checkCounter;
          int negated = -19;
          int mask = -negated;
          int unused = check ^ ~mask;
          int maskCopy = -negated;
          int after = (check & mask) - ~(check ^ maskCopy | check & maskCopy) - 1;
          syncCounter = after % 128;
          switch (after % 2 == 0 ? 1 : 0) {
            case 0:
              {
                break;
              }
            default:
              {
                int negTwo = -2;
                int spareA = -negTwo;
                int spareB = -negTwo;
                int spareXor = 4 ^ ~spareB;
                int spareSum = (~(4 & spareA) & (4 | spareA)) + ((4 & spareB) << 1);
                break;
              }
          }
          break;
        }
    }
    // svmFlag is written as the SVM value; read treats only 1 as a possible true.
    out.write(svmFlag);
    out.write(authDisplayKey);
    out.write(authEntryKey);
    out.write(signDisplayKey);
    out.write(signEntryKey);
    out.write(decryptDisplayKey);
    out.write(decryptEntryKey);
    // The four flags follow the keys in the same order the full constructor takes them.
    out.write(fcmRegistered);
    out.write(fcmSuperRegistered);
    out.write(pukAutomated);
    out.write(unlockedOnce);
    int syncLater = syncCounter;
    int unusedXor = syncLater ^ ~83;
    int low = syncLater & 0x53;
    int union = syncLater ^ 0x53 | syncLater & 0x53;
    // low + union is syncLater + 83 for the final checkCounter.
    int last = (low & union) + (low | union);
    checkCounter = last % 128;
    switch (last % 2 != 0 ? 0 : 1) {
      case 1:
        return;
      default:
        try {
          int length = ((Object[]) null).length;
          return;
        } catch (Throwable e) {
          throw e;
        }
    }
  }

  public static Asset read(AuthenticatedInputStream in,
                           IndexedMap<Token, IdentityProvider> providerMap) throws
      IOException {
    BackendLogger.INSTANCE.d("Reading Version 7 Asset");
    // Reading starts at the channel token, since the version value was not consumed in this
    // method.
    Token channelToken = new Token(in.readBytes());
    // The provider is looked up in providerMap by the wrapped token bytes rather than stored
    // inline.
    IdentityProvider provider = providerMap.get(new Token[]{Token.wrap(in.readBytes())});
    String label = in.readString();
    int destroyed = in.readInteger();
    int locked = in.readInteger();
    int revoked = in.readInteger();
    int revokedCompromised = in.readInteger();
    boolean svm;
    // Any stored value other than 1 takes the second branch and yields svm false.
    switch (in.readInteger() == 1 ? 45 : 95) {
      case 45:
        {
          int check = checkCounter;
          int unused = check ^ ~41;
          // (check ^ 41) + 2(check & 41) is check + 41.
          int next = (check & ~41 | 0x29 & ~check) + ((check & 0x29) << 1);
          syncCounter = next % 128;
          switch (next % 2 == 0 ? 64 : 57) {
            case 57:
              svm = true;
              break;
            default:
              svm = false;
              break;
          }
          int sync = syncCounter;
          int offset = -39;
          // -offset is 39, so after = sync + 39.
          int after = (sync & -offset) + (sync | -offset);
          checkCounter = after % 128;
          if (after % 2 != 0) {}
          break;
        }
      default:
        {
          svm = false;
          int sync = syncCounter;
          int negated = -111;
          int mask = -negated;
          int unused = sync ^ ~mask;
          int maskCopy = -negated;
          // (sync & 111) + (sync | 111) is sync + 111.
          int after = (sync & mask) + (sync ^ maskCopy | sync & maskCopy);
          checkCounter = after % 128;
          switch (after % 2 != 0 ? 0 : 1) {
            case 1:
              {
                break;
              }
            default:
              {
                int spare = 2 << 4;
                break;
              }
          }
          break;
        }
    }
    // The six keys come in the order write emits them: auth, sign, decrypt, each display then
    // entry.
    byte[] authDisplayKey = in.readBytes();
    byte[] authEntryKey = in.readBytes();
    byte[] signDisplayKey = in.readBytes();
    byte[] signEntryKey = in.readBytes();
    byte[] decryptDisplayKey = in.readBytes();
    byte[] decryptEntryKey = in.readBytes();
    boolean fcmRegistered = in.readBoolean();
    boolean fcmSuperRegistered = in.readBoolean();
    boolean pukAutomated = in.readBoolean();
    boolean unlockedOnce = in.readBoolean();
    // This is logged at warning level for each asset read, with the token shown in hex.
    BackendLogger.INSTANCE.w("Asset " + channelToken.hex() + " is fcmregistered: " + fcmRegistered +
        " and fcmSuperRegistered: " + fcmSuperRegistered);
    // The full constructor is used so that every field read above, including unlockedOnce, is
    // kept.
    AssetV7 a = new AssetV7(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised, svm,
        authDisplayKey, authEntryKey, signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey,
        fcmRegistered, fcmSuperRegistered, pukAutomated, unlockedOnce);
    int sync = syncCounter;
    // Subtracting ~(2(sync & 113)) and then 1 adds the carry back, so next = (sync ^ 113) + 2(sync
    // & 113) = sync + 113.
    int next = (sync & ~113 | 0x71 & ~sync) - ~((sync & 0x71) << 1) - 1;
    checkCounter = next % 128;
    if (next % 2 != 0) {}
    return a;
  }

  /**
   * Converts to the version 8 type. The status counters, svm, keys and the four flags carry over.
   */
  @Override
  public Asset upgrade() {
    // The AssetV8 receives the same eighteen values in the same order as the full AssetV7
    // constructor.
    AssetV8 a = new AssetV8(channelToken, provider, label, destroyed, locked, revoked, revokedCompromised,
        svm, authDisplayKey, authEntryKey, signDisplayKey, signEntryKey, decryptDisplayKey, decryptEntryKey,
        fcmRegistered, fcmSuperRegistered, pukAutomated, unlockedOnce);
    int check = checkCounter;
    // 2(check | 63) - (check ^ 63) is check + 63; for example, check 70 gives syncCounter 5.
    int next = ((check ^ 0x3f | check & 0x3f) << 1) - (~(check & 0x3f) & (check | 0x3f));
    syncCounter = next % 128;
    if (next % 2 == 0) {}
    return a;
  }

}
