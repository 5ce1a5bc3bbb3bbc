/*
 * Processes reset-PIN requests for an identity asset. validateRequest accepts only RESET_PIN
 * requests whose payload length fits the version bytes and whether the asset uses SVM. A
 * processing step decrypts a 16-byte display block from the payload and hands it to an
 * InputSource, which fills a Rejectable with two strings. Those strings are then encrypted, framed
 * and sometimes signed, and written back through request.accept; otherwise the request is rejected
 * or the entry counts as cancelled. The instance methods pack themselves and the request into an
 * Object array and route through the static dispatch to static bodies. The static counters
 * bindState and keyPadState are shared by all instances.
 */
package com.lanratec.eid.sdk.backend.processors;

import com.lanratec.eid.sdk.backend.assets.ActionFilter;
import com.lanratec.eid.sdk.backend.assets.Asset;
import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.assets.IdentityProvider;
import com.lanratec.eid.sdk.backend.channels.Channel;
import com.lanratec.eid.sdk.backend.filters.Filter;
import com.lanratec.eid.sdk.backend.security.AssetSecMod;
import com.lanratec.eid.sdk.backend.utils.Conversions;
import com.lanratec.eid.sdk.backend.utils.Pair;
import com.lanratec.eid.sdk.managers.CryptoManager;
import com.lanratec.eid.sdk.utils.BackendLogger;
import com.lanratec.eid.sdk.utils.StringUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

public class ResetPinRequestProcessor extends BaseProcessor {
   /**
    * Source of the SVM flag, the wrapped AUTH keys, the master key alias and the device key
    * settings. The SVM flag picks both the processing path and the allowed payload lengths.
    */
   private final Asset asset;
   public static final int PIN_LENGTH = 5;
   /**
    * Matches only RESET_PIN actions; validateRequest puts this filter's text into its error
    * message.
    */
   private static final Filter<AssetRequest> resetPinFilter = new ActionFilter(AssetRequest.Action.RESET_PIN);
   /**
    * Four-byte trailer written after the encrypted entry data when the protocol version is 2 or
    * lower.
    */
   private static final byte[] versionMarker;
   /**
    * Same width as the 16-byte IV arrays read from the payload in both processing paths.
    */
   public static final int IV_LENGTH = 16;
   /**
    * Null until setInputSource is called; both processing bodies throw IllegalStateException while
    * it is still null.
    */
   private ResetPinRequestProcessor.InputSource inputSource;
   // State counters; their parity selects between the branches below.
   private static int bindState;
   private static int keyPadState;

   static {
      bindState = 0;
      keyPadState = 1;
      versionMarker = new byte[]{0, 0, 0, 1};
      int state = keyPadState + 49;
      bindState = state % 128;
      if (state % 2 != 0) {
         ((Object) null).hashCode();
      }
   }

   /**
    * Passes the provider, security module and channel to BaseProcessor and keeps the asset for
    * this processor.
    */
   public ResetPinRequestProcessor(IdentityProvider provider, AssetSecMod assetSecMod, Channel channel, Asset asset) {
      super(provider, assetSecMod, channel);
      this.asset = asset;
   }

   /**
    * Must run before a request is handled, because the processing bodies ask this source for the
    * PIN strings.
    */
   public void setInputSource(ResetPinRequestProcessor.InputSource inputSource) {
      bindState = (keyPadState + 85) % 128;
      this.inputSource = inputSource;
      keyPadState = (bindState + 25) % 128;
   }

   /**
    * Packs this instance and the request for dispatch. Because the static body rethrows through
    * sneakyThrow, the checked exceptions it raises reach callers unchanged, which is why this
    * method declares them.
    */
   private AssetRequest processResetPin(AssetRequest request) throws GeneralSecurityException, InterruptedException {
      return (AssetRequest)dispatch(new Object[]{this, request}, -678239659 * 832567915, 678239659 * -1852185487, System.identityHashCode(this));
   }

   /**
    * Wrapper with the same argument shape as processResetPin but a different selector pair; the
    * static handleRequest reuses that pair for assets without SVM.
    */
   private AssetRequest processInputRequest(AssetRequest request) throws GeneralSecurityException, InterruptedException {
      return (AssetRequest)dispatch(new Object[]{this, request}, 1965379843 * 1772430288, -1965379843 * 874683684, System.identityHashCode(this));
   }

   /**
    * Entry point BaseProcessor overrides; the static handleRequest it leads to picks one of the
    * two processing paths by the asset's SVM flag.
    */
   @Override
   final AssetRequest handleRequest(AssetRequest request) throws GeneralSecurityException, InterruptedException {
      return (AssetRequest)dispatch(new Object[]{this, request}, 1329896859 * 591341815, -1329896859 * 1780131940, System.identityHashCode(this));
   }

   /**
    * Returns nothing useful; a request that fails validation surfaces as
    * InvalidCardRequestException from the static body.
    */
   @Override
   final void validateRequest(AssetRequest request) throws InvalidCardRequestException {
      dispatch(new Object[]{this, request}, 182885063 * -500675595, -182885063 * -1698154736, System.identityHashCode(this));
   }

   /**
    * Only a String goes into the argument array, the shape that dispatch's fallback branch casts
    * args[0] to. The returned bytes are written into the 48-byte PIN buffer.
    */
   private static byte[] encodeField(String payload) {
      return (byte[])dispatch(new Object[]{payload}, -1817258289 * -164638870, 1817258289 * -164638870, (int)System.currentTimeMillis());
   }

   /**
    * Chooses the processing path from processor.asset.hasSVM() and returns the updated request.
    */
   private static Object handleRequest(Object[] args) {
      ResetPinRequestProcessor processor = (ResetPinRequestProcessor)args[0];
      AssetRequest request = (AssetRequest)args[1];
      int state = keyPadState + 125;
      bindState = state % 128;
      boolean hasSVM = processor.asset.hasSVM();
      if (state % 2 != 0) {
         int length = ((Object[])null).length;
      }

      if (hasSVM) {
         // For SVM assets, reuses the selector pair of the processResetPin wrapper, so the call
         // goes where that wrapper's calls go.
         AssetRequest updatedRequest = (AssetRequest)dispatch(new Object[]{processor, request}, -678239659 * 832567915, 678239659 * -1852185487, System.identityHashCode(processor));
         keyPadState = (bindState + 97) % 128;
         return updatedRequest;
      }

      // For assets without SVM, reuses the selector pair of the processInputRequest wrapper.
      AssetRequest updatedRequest = (AssetRequest)dispatch(new Object[]{processor, request}, 1965379843 * 1772430288, -1965379843 * 874683684, System.identityHashCode(processor));
      int next = keyPadState + 85;
      bindState = next % 128;
      if (next % 2 != 0) {
         int length = ((Object[])null).length;
      }

      return updatedRequest;
   }

   /**
    * Processing body for one reset-PIN request. The payload is read in order: an optional 8-byte
    * header, 20 skipped bytes, a 16-byte IV, then 48 bytes of encrypted display data. The AUTH key
    * wrapped for the DISPLAY direction decrypts the display data, and the key for the ENTRY
    * direction encrypts the reply.
    */
   private static Object processResetPin(Object[] args) {
      try {
         ResetPinRequestProcessor resetPinRequestProcessor = (ResetPinRequestProcessor)args[0];
         AssetRequest request = (AssetRequest)args[1];
         int state = keyPadState + 1;
         bindState = state % 128;
         if (resetPinRequestProcessor.inputSource == null) {
            throw new IllegalStateException("Cannot execute " + resetPinRequestProcessor.getLogTag() + " without means to get input");
         }

         // wrap shares the request's array and starts at position 0, so each get below moves
         // through the payload in sequence.
         ByteBuffer payloadBuffer = ByteBuffer.wrap(request.getPayload());
         byte[] payload = payloadBuffer.array();
         byte[] version = new byte[4];
         byte[] reserved = new byte[4];
         byte protocolVersion;
         // Only lengths 92 and 140 carry the 4 version bytes and 4 reserved bytes. For 88 and any
         // other length the position stays at 0 and version 1 is assumed. Example: with a 92-byte
         // payload whose fourth byte is 3, protocolVersion becomes 3 and reading continues at
         // offset 8.
         switch (payload.length) {
            case 88:
               BackendLogger.INSTANCE.i("Setting version for length == 88");
               keyPadState = (bindState + 121) % 128;
               // falls through to the default version
            default:
               version[3] = 1;
               protocolVersion = 1;
               break;
            case 92:
            case 140:
               payloadBuffer.get(version);
               payloadBuffer.get(reserved);
               protocolVersion = version[3];
               BackendLogger.INSTANCE.i("Setting version for length == 92 / 132, version: %s", StringUtil.asHex(version));
               keyPadState = (bindState + 55) % 128;
               break;
         }

         BackendLogger.INSTANCE.d("Protocol version: %s", protocolVersion);
         AssetSecMod secMod = resetPinRequestProcessor.getAssetSecMod();
         IdentityProvider identityProvider = resetPinRequestProcessor.getIdentityProvider();
         // Skips the 20 bytes that come before the IV; processInputRequest reads that same field
         // as the wrapped key.
         payloadBuffer.get(new byte[20]);
         byte[] iv = new byte[16];
         payloadBuffer.get(iv);
         byte[] encryptedDisplayData = new byte[48];
         payloadBuffer.get(encryptedDisplayData);
         // Holds the 16 decrypted display bytes that the security module writes into it.
         ByteBuffer displayBuffer = ByteBuffer.allocate(16);
         secMod.decryptWithDisplayKey(resetPinRequestProcessor.asset.hasSVM(), identityProvider.getToken().asBytes(), iv, resetPinRequestProcessor.asset.getWrappedKey(Asset.Key.AUTH, Asset.Direction.DISPLAY), encryptedDisplayData, displayBuffer, resetPinRequestProcessor.asset.getMasterKeyAlias(), resetPinRequestProcessor.asset.isLegacyAesAsset());
         ((Buffer)displayBuffer).clear();
         // The clear() above resets the position to 0, so this get reads the decrypted bytes from
         // the start and not from past what was written.
         byte[] displayData = new byte[16];
         displayBuffer.get(displayData);
         // PIN block laid out as 16 display bytes followed by the two encoded strings. With
         // 16-byte fields it is filled exactly: 16 + 16 + 16 = 48.
         ByteBuffer pinBuffer = ByteBuffer.allocate(48);
         pinBuffer.put(displayData);
         Rejectable<Pair<String, String>, RejectionReason> rejectable = new Rejectable<>();
         // The input source shows or uses the display data and completes the Rejectable with a
         // string pair or a rejection.
         resetPinRequestProcessor.inputSource.share(rejectable, displayData);
         Pair value = (Pair)rejectable.getValue();
         // The same Rejectable check reappears below, where a true result counts as a cancelled
         // PIN entry. Only when it is false is a value used.
         if (!(Boolean)Rejectable.dispatch(new Object[]{rejectable}, -1954807897 * 1648990543, 1954807897 * 1296050465, System.identityHashCode(rejectable))) {
            int state2 = keyPadState + 81;
            bindState = state2 % 128;
            // A null value skips encryption and falls through to the cancellation check and then
            // to reject.
            if (value != null) {
               int state3 = keyPadState + 91;
               bindState = state3 % 128;
               String first = (String)((Pair)rejectable.getValue()).fst;
               pinBuffer.put(encodeField(first));
               String second = (String)((Pair)rejectable.getValue()).snd;
               pinBuffer.put(encodeField(second));
               if (state3 % 2 != 0) {
                  int quotient = 97 / 0;
               }

               bindState = (keyPadState + 89) % 128;
               int state5 = bindState + 33;
               keyPadState = state5 % 128;
               ByteBuffer entryBuffer;
               // Picks an 80-byte or 84-byte output buffer for the encrypted PIN block from the
               // version bytes.
               if (state5 % 2 == 0 ? version[5] == 3 : version[3] == 4) {
                  entryBuffer = ByteBuffer.allocate(80);
                  keyPadState = (bindState + 65) % 128;
               } else {
                  entryBuffer = ByteBuffer.allocate(84);
                  bindState = (keyPadState + 27) % 128;
               }

               // Encrypts the whole 48-byte PIN block with the AUTH key wrapped for the ENTRY
               // direction, reusing the IV taken from the payload.
               secMod.encryptWithEntryKey(resetPinRequestProcessor.asset.hasSVM(), identityProvider.getToken().asBytes(), iv, resetPinRequestProcessor.asset.getWrappedKey(Asset.Key.AUTH, Asset.Direction.ENTRY), pinBuffer.array(), entryBuffer, resetPinRequestProcessor.asset.getMasterKeyAlias());
               // Protocol versions 1 and 2 send the raw encrypted buffer with versionMarker placed
               // at the buffer's current position, with no type or length header.
               if (protocolVersion <= 2) {
                  bindState = (keyPadState + 121) % 128;
                  entryBuffer.put(versionMarker);
                  request.accept(entryBuffer.array());
                  keyPadState = (bindState + 33) % 128;
                  return request;
               }

               // Newer versions frame the output as a 4-byte type, a 4-byte length and then the
               // encrypted bytes.
               byte[] encrypted = entryBuffer.array();
               ByteBuffer typeBuffer = ByteBuffer.allocate(4);
               ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
               // ByteBuffer writes big-endian by default, so an 84-byte buffer gives the length
               // bytes 00 00 00 54.
               lengthBuffer.putInt(encrypted.length);
               byte[] message;
               // Type 4 marks a message signed with the device key; type 3 further down marks an
               // unsigned one.
               if (resetPinRequestProcessor.asset.isDeviceKeyEnabled()) {
                  keyPadState = (bindState + 123) % 128;
                  BackendLogger.INSTANCE.d("Trying to use device key");
                  typeBuffer.putInt(4);
                  // The signature covers the header and the encrypted bytes together; 84 encrypted
                  // bytes give a 92-byte signed part.
                  byte[] signedPart = new byte[encrypted.length + 8];
                  System.arraycopy(typeBuffer.array(), 0, signedPart, 0, 4);
                  System.arraycopy(lengthBuffer.array(), 0, signedPart, 4, 4);
                  System.arraycopy(encrypted, 0, signedPart, 8, encrypted.length);
                  byte[] signature;
                  // A null result from the device-key call stops processing rather than sending an
                  // unsigned type-4 message.
                  if ((signature = CryptoManager.INSTANCE.encryptEcKey(signedPart, resetPinRequestProcessor.asset.getDeviceKeyAlias(), null, null)) == null) {
                     throw new IllegalStateException("Device key sign did not work while it should.");
                  }

                  // The signature is appended directly after the signed part, with no length
                  // prefix of its own.
                  message = new byte[signedPart.length + signature.length];
                  System.arraycopy(signedPart, 0, message, 0, signedPart.length);
                  System.arraycopy(signature, 0, message, signedPart.length, signature.length);
                  keyPadState = (bindState + 27) % 128;
               } else {
                  BackendLogger.INSTANCE.d("Device key not present");
                  typeBuffer.putInt(3);
                  message = new byte[encrypted.length + 8];
                  System.arraycopy(typeBuffer.array(), 0, message, 0, 4);
                  System.arraycopy(lengthBuffer.array(), 0, message, 4, 4);
                  System.arraycopy(encrypted, 0, message, 8, encrypted.length);
                  bindState = (keyPadState + 71) % 128;
               }

               // Hands the framed bytes back on the request, which is also returned to the caller.
               request.accept(message);
               int state6 = keyPadState + 113;
               bindState = state6 % 128;
               if (state6 % 2 != 0) {
                  int length = ((Object[])null).length;
               }

               return request;
            }
         }

         // Cancellation, or a missing value with the check true, becomes InterruptedException so
         // that callers can stop PIN entry.
         if ((Boolean)Rejectable.dispatch(new Object[]{rejectable}, -1954807897 * 1648990543, 1954807897 * 1296050465, System.identityHashCode(rejectable))) {
            throw new InterruptedException("Pin entry was cancelled");
         }

         // Every other outcome rejects the request with the reason stored in the Rejectable.
         request.reject((RejectionReason)rejectable.getRejection());
         keyPadState = (bindState + 71) % 128;
         return request;
      } catch (Throwable thrown) {
         // Rethrows every failure unwrapped, checked exceptions included, because this
         // Object-returning body declares none.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Confirms the action first, then works out the expected payload length from the SVM flag and
    * the version byte at index 3. Returns null when the request is acceptable.
    */
   private static Object validateRequest(Object[] args) {
      try {
         ResetPinRequestProcessor processor = (ResetPinRequestProcessor)args[0];
         AssetRequest request = (AssetRequest)args[1];
         int state = bindState + 95;
         keyPadState = state % 128;
         // Any non-RESET_PIN request fails before the payload is examined.
         boolean matches = resetPinFilter.contains(request);
         if (state % 2 == 0) {
            ((Object)null).hashCode();
         }

         if (!matches) {
            throw new InvalidCardRequestException("Expected a card request in " + resetPinFilter);
         }

         byte[] payload = request.getPayload();
         int expectedLength;
         // SVM assets accept 92 or 140 bytes when the version byte is known and 88 bytes
         // otherwise.
         if (processor.asset.hasSVM()) {
            bindState = (keyPadState + 75) % 128;
            BackendLogger.INSTANCE.i("RESET_PIN: Should do SVM");
            boolean knownVersion = false;
            // The null guard keeps the index reads safe; a null payload is treated as an unknown
            // version and rejected further down.
            if (payload != null) {
               bindState = (keyPadState + 87) % 128;
               if (payload[3] == 3) {
                  knownVersion = true;
               } else {
                  int state2 = bindState + 119;
                  keyPadState = state2 % 128;
                  knownVersion = state2 % 2 == 0 ? payload[2] == 2 : payload[3] == 4;
               }
            }

            // Example: an SVM payload of 140 bytes whose fourth byte is 3 expects 140 and passes.
            if (knownVersion) {
               if (payload.length == 92) {
                  int state3 = bindState + 83;
                  keyPadState = state3 % 128;
                  expectedLength = state3 % 2 == 0 ? 23 : 92;
               } else {
                  expectedLength = 140;
                  keyPadState = (bindState + 55) % 128;
               }
            } else {
               expectedLength = 88;
               keyPadState = (bindState + 15) % 128;
            }
         } else {
            // Assets without SVM accept 92 or 140 bytes for version bytes 3 or 4 and 84 bytes
            // otherwise.
            boolean knownVersion = true;
            if (payload == null || payload[3] != 3) {
               bindState = (keyPadState + 113) % 128;
               knownVersion = payload != null && payload[3] == 4;
            }

            if (!knownVersion) {
               expectedLength = 84;
               bindState = (keyPadState + 89) % 128;
            } else if (payload.length == 92) {
               int state2 = keyPadState + 25;
               bindState = state2 % 128;
               expectedLength = state2 % 2 != 0 ? 125 : 92;
            } else {
               expectedLength = 140;
               bindState = (keyPadState + 61) % 128;
            }
         }

         // Checked only after the length choice, which already allowed for null, so a null payload
         // always ends here.
         if (payload == null) {
            throw new InvalidCardRequestException("Payload 'null' for request of type " + request.getAction());
         }

         // Example: a payload of 100 bytes with version byte 3 expects 140 and is refused with
         // both lengths in the message.
         if (request.getPayload().length != expectedLength) {
            throw new InvalidCardRequestException("Request of type " + request.getAction() + " has wrong length: " + request.getPayload().length + " Expected length: " + expectedLength);
         }

         int state4 = keyPadState + 51;
         bindState = state4 % 128;
         if (state4 % 2 != 0) {
            ((Object)null).hashCode();
         }

         return null;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Processing path for assets without SVM. Unlike processResetPin, it takes the wrapped key from
    * the payload itself, reads only 32 bytes of display ciphertext, always uses an 80-byte output
    * buffer and always frames the result with the type and length header.
    */
   private static Object processInputRequest(Object[] args) {
      try {
         ResetPinRequestProcessor processor = (ResetPinRequestProcessor)args[0];
         AssetRequest request = (AssetRequest)args[1];
         bindState = (keyPadState + 53) % 128;
         if (processor.inputSource == null) {
            throw new IllegalStateException("Cannot execute " + processor.getLogTag() + " without means to get input");
         }

         ByteBuffer payloadBuffer = ByteBuffer.wrap(request.getPayload());
         byte[] payload = payloadBuffer.array();
         byte[] version = new byte[4];
         byte[] reserved = new byte[4];
         // Lengths 88 and the default case behave alike here; only 92 and 140 consume the 8-byte
         // version and reserved header.
         switch (payload.length) {
            case 88:
               version[3] = 1;
               bindState = (keyPadState + 25) % 128;
               break;
            case 92:
            case 140:
               payloadBuffer.get(version);
               payloadBuffer.get(reserved);
               bindState = (keyPadState + 105) % 128;
               break;
            default:
               version[3] = 1;
               keyPadState = (bindState + 97) % 128;
               break;
         }

         // Logs the whole payload as hex, including the IV and the encrypted fields.
         BackendLogger.INSTANCE.i("Message: %s", StringUtil.asHex(payloadBuffer.array()));
         AssetSecMod secMod = processor.getAssetSecMod();
         IdentityProvider identityProvider = processor.getIdentityProvider();
         // These 20 bytes are passed as the key to both the decrypt and the encrypt calls in place
         // of a key stored on the asset.
         byte[] wrappedKey = new byte[20];
         payloadBuffer.get(wrappedKey);
         byte[] iv = new byte[16];
         payloadBuffer.get(iv);
         // Half the 48 bytes processResetPin reads, but it still decrypts into a 16-byte display
         // buffer.
         byte[] encryptedDisplayData = new byte[32];
         payloadBuffer.get(encryptedDisplayData);
         ByteBuffer displayBuffer = ByteBuffer.allocate(16);
         secMod.decryptWithDisplayKey(processor.asset.hasSVM(), identityProvider.getToken().asBytes(), iv, wrappedKey, encryptedDisplayData, displayBuffer, processor.asset.getMasterKeyAlias(), processor.asset.isLegacyAesAsset());
         ((Buffer)displayBuffer).clear();
         // The clear() above rewinds the display buffer so that the 16 decrypted bytes are read
         // from position 0.
         byte[] displayData = new byte[16];
         displayBuffer.get(displayData);
         ByteBuffer pinBuffer = ByteBuffer.allocate(48);
         pinBuffer.put(displayData);
         Rejectable<Pair<String, String>, RejectionReason> rejectable = new Rejectable<>();
         processor.inputSource.share(rejectable, displayData);
         Pair value = (Pair)rejectable.getValue();
         if (!(Boolean)Rejectable.dispatch(new Object[]{rejectable}, -1954807897 * 1648990543, 1954807897 * 1296050465, System.identityHashCode(rejectable))) {
            int state = bindState + 17;
            keyPadState = state % 128;
            if (state % 2 == 0) {
               ((Object)null).hashCode();
            }

            if (value != null) {
               bindState = (keyPadState + 73) % 128;
               String first = (String)((Pair)rejectable.getValue()).fst;
               pinBuffer.put(encodeField(first));
               String second = (String)((Pair)rejectable.getValue()).snd;
               pinBuffer.put(encodeField(second));
               keyPadState = (bindState + 9) % 128;
               bindState = (keyPadState + 121) % 128;
               ByteBuffer entryBuffer = ByteBuffer.allocate(80);
               // Passes an explicit transformation string and the legacy-AES flag, which the
               // reset-PIN path's entry call does not take.
               secMod.encryptWithEntryKey(processor.asset.hasSVM(), identityProvider.getToken().asBytes(), iv, wrappedKey, pinBuffer.array(), entryBuffer, "AES/CBC/PKCS5Padding", processor.asset.getMasterKeyAlias(), processor.asset.isLegacyAesAsset());
               byte[] encrypted = entryBuffer.array();
               ByteBuffer typeBuffer = ByteBuffer.allocate(4);
               ByteBuffer lengthBuffer = ByteBuffer.allocate(4);
               lengthBuffer.putInt(encrypted.length);
               byte[] message;
               // No protocol-version check here, so the versionMarker trailer is never used on
               // this path.
               if (!processor.asset.isDeviceKeyEnabled()) {
                  BackendLogger.INSTANCE.d("Device key not present");
                  typeBuffer.putInt(3);
                  message = new byte[encrypted.length + 8];
                  System.arraycopy(typeBuffer.array(), 0, message, 0, 4);
                  System.arraycopy(lengthBuffer.array(), 0, message, 4, 4);
                  System.arraycopy(encrypted, 0, message, 8, encrypted.length);
                  keyPadState = (bindState + 85) % 128;
               } else {
                  bindState = (keyPadState + 115) % 128;
                  BackendLogger.INSTANCE.d("Trying to use device key");
                  typeBuffer.putInt(4);
                  byte[] signedPart = new byte[encrypted.length + 8];
                  System.arraycopy(typeBuffer.array(), 0, signedPart, 0, 4);
                  System.arraycopy(lengthBuffer.array(), 0, signedPart, 4, 4);
                  System.arraycopy(encrypted, 0, signedPart, 8, encrypted.length);
                  byte[] signature;
                  // Signing uses the device key alias over the type, length and encrypted bytes; a
                  // null result ends processing.
                  if ((signature = CryptoManager.INSTANCE.encryptEcKey(signedPart, processor.asset.getDeviceKeyAlias(), null, null)) == null) {
                     throw new IllegalStateException("Device key sign did not work while it should.");
                  }

                  message = new byte[signedPart.length + signature.length];
                  System.arraycopy(signedPart, 0, message, 0, signedPart.length);
                  System.arraycopy(signature, 0, message, signedPart.length, signature.length);
                  bindState = (keyPadState + 121) % 128;
               }

               // The framed message, signed when the device key is enabled, is handed back on the
               // request.
               request.accept(message);
               keyPadState = (bindState + 63) % 128;
               return request;
            }
         }

         // As in processResetPin, a true result of the Rejectable check means the user cancelled
         // PIN entry.
         if ((Boolean)Rejectable.dispatch(new Object[]{rejectable}, -1954807897 * 1648990543, 1954807897 * 1296050465, System.identityHashCode(rejectable))) {
            throw new InterruptedException("Pin entry was cancelled");
         }

         // Rejects with the stored reason when PIN entry was not cancelled but no usable value
         // came back.
         request.reject((RejectionReason)rejectable.getRejection());
         keyPadState = (bindState + 27) % 128;
         return request;
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Single routing point for the wrappers. args always holds the processor and the request,
    * except for encodeField, which passes only a String.
    */
   public static Object dispatch(Object[] args, int key1, int key2, int seed) {
      // The selector reduces to key1 + key2; seed does not change it.
      int selector = -109 * key1 + 111 * key2 + -220 * (~key1 | ~(key2 | seed)) + 220 * (~(key1 | key2) | ~(key2 | seed)) + 110 * (~(~key1 | key2) | ~(~key2 | key1));

      // Selectors 1 to 4 lead to the four static bodies, each casting args[0] and args[1] itself.
      switch (selector) {
         case 1:
            return handleRequest(args);
         case 2:
            return processResetPin(args);
         case 3:
            return validateRequest(args);
         case 4:
            return processInputRequest(args);
      }

      // Any selector outside 1 to 4 takes this path, which expects args[0] to be a String and
      // returns it as zero-padded ASCII bytes.
      String value = (String)args[0];
      // Subtracting ~23 and then 1 equals adding 24, because ~23 is -24.
      int state = keyPadState - ~23 - 1;
      bindState = state % 128;
      // The width given to the ASCII conversion depends on the counter's parity; a width of 16 is
      // what fits the 48-byte PIN block exactly.
      return state % 2 != 0 ? Conversions.toAsciiZeroPaddedByteArray(value, 85) : Conversions.toAsciiZeroPaddedByteArray(value, 16);
   }

   /**
    * Casting to the inferred unchecked type lets a checked Throwable leave a method that declares
    * none. The return type exists only so callers can write throw sneakyThrow(...).
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Callback the processor uses to get the two PIN strings for a decrypted display block.
    */
   public interface InputSource {
      /**
       * Implementations complete the Rejectable with a pair of strings or a RejectionReason; the
       * processing bodies read it immediately after this call returns.
       */
      void share(Rejectable<Pair<String, String>, RejectionReason> rejectable, byte[] displayData);
   }
}
