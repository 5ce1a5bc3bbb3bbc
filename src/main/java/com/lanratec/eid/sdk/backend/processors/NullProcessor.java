/*
 * Implements a request processor that needs no card data, only a yes-or-no confirmation from the
 * user side. The two overridden hooks, validation and handling, each pack the instance and the
 * request into an array and call dispatch, which runs one of two private static bodies. One body
 * checks that the request asks for the LOGIN action and carries no non-empty payload. The other
 * asks a ConfirmationSource through a Rejectable and writes a null response with status AP or RJ.
 * A ConfirmationSource must be set before handling, or handling throws instead of asking, and two
 * static counters shared by every instance are rewritten as each step runs.
 */
package com.lanratec.eid.sdk.backend.processors;

import com.lanratec.eid.sdk.backend.assets.AssetRequest;
import com.lanratec.eid.sdk.backend.assets.IdentityProvider;
import com.lanratec.eid.sdk.backend.channels.Channel;

import java.security.GeneralSecurityException;

/**
 * Final subclass of BaseProcessor whose work runs through the static dispatch method; apart from
 * what it inherits, it keeps only the confirmation source set through its setter.
 */
public final class NullProcessor
extends BaseProcessor
{
    /**
     * Static counter shared by all instances; each update sets it to stateB plus a constant,
     * reduced mod 128, and the parity of the new value picks the branch that follows.
     */
    private static int stateA = 0;
    /**
     * Partner counter to stateA, starting at 1; it is reset to stateA plus a constant mod 128, so
     * the two fields alternate, each feeding the next update of the other.
     */
    private static int stateB = 1;

    /**
     * Set only through setConfirmationSource and read when a request is handled; it stays null
     * until then, and handling checks for null before calling it.
     */
    private ConfirmationSource confirmationSource;

    /**
     * Callback through which the processor asks for the user's decision; the implementer fills in
     * the Rejectable it is given.
     */
    public interface ConfirmationSource
    {
        /**
         * Receives a fresh Rejectable for each handled request; the handler reads its value as
         * soon as this returns, so a non-null value must be in place by then for the request to be
         * approved.
         */
        void askConfirmation(final Rejectable<Boolean, RejectionReason> p0);
    }

    /**
     * Passes both arguments straight to BaseProcessor; no confirmation source is set here, so
     * callers must set one before a request is handled.
     */
    public NullProcessor(final IdentityProvider identityProvider, final Channel channel) {
        super(identityProvider, channel);
    }

    /**
     * Stores the source and updates stateB twice around the assignment; the stored source is what
     * confirmRequest later calls.
     */
    public final void setConfirmationSource(final ConfirmationSource confirmationSource) {
        final int stateA = NullProcessor.stateA;
        final int n2 = -109;
        final int n3 = -n2;
        // XOR of stateA and 109 plus twice their AND equals their sum; with stateA at 0 this gives
        // 109 - (-1) - 1 = 109, so stateB becomes 109.
        final int stateB = (~(stateA & n3) & (stateA | n3)) - ~-(-((stateA & -n2) << 1)) - 1;
        // Java's % keeps the sign of the dividend, so with non-negative inputs the counter stays
        // within 0 to 127.
        NullProcessor.stateB = stateB % 128;
        if (stateB % 2 == 0) {}
        this.confirmationSource = confirmationSource;
        final int stateA2 = NullProcessor.stateA;
        final int n4 = stateA2 ^ ~77;
        // Also the sum of stateA and 77, written as the XOR part plus the doubled AND; with stateA
        // at 0 this is 77, and stateB becomes 77.
        final int n5 = (stateA2 & ~77 | (0x4D & ~stateA2)) + ((stateA2 & 0x4D) << 1);
        NullProcessor.stateB = n5 % 128;
        if (n5 % 2 == 0) {}
    }

    /**
     * Forwards the instance and the request to dispatch. Inside dispatch, the two key products and
     * the instance's identity hash decide which static body runs, and the Object result is cast
     * back to AssetRequest.
     */
    @Override
    final AssetRequest handleRequest(final AssetRequest assetRequest) throws GeneralSecurityException, InterruptedException {
        return (AssetRequest)dispatch(new Object[] { this, assetRequest }, 1300352839 * -1130012773, 1130012773 * 1552474292, System.identityHashCode(this));
    }

    /**
     * Forwards to dispatch with different key products and ignores any result, so only a thrown
     * exception, such as InvalidCardRequestException passed through unchanged, reports a bad
     * request.
     */
    @Override
    final void validateRequest(final AssetRequest assetRequest) throws InvalidCardRequestException {
        dispatch(new Object[] { this, assetRequest }, -1458175343 * -1539956850, 1458175343 * -1539956850, System.identityHashCode(this));
    }
    
    /**
     * Static body that rejects requests other than LOGIN and requests with a non-empty payload;
     * the array holds the processor at index 0 and the request at index 1. It returns null, and
     * any Throwable leaves through rethrow unchanged.
     */
    private static Object validateRequest(final Object[] array) {
        try {
            final NullProcessor nullProcessor = (NullProcessor)array[0];
            final AssetRequest assetRequest = (AssetRequest)array[1];
            final NullProcessor nullProcessor2 = nullProcessor;
            // From here on, integer arithmetic mixes fixed products with this identity hash to
            // build n93 and a second sum, and comparing the two below chooses one of two switch
            // arms; int multiplication wraps on overflow, so the values follow two's-complement
            // results.
            final int identityHashCode = System.identityHashCode(nullProcessor2);
            final int n2 = -1723266253 * -1399295002;
            final int n3 = 1723266253 * 2012765932;
            final int n4 = -1975 * n2;
            final int n5 = -(989 * n3);
            final int n6 = -n5;
            final int n7 = n4 ^ ~n6;
            final int n8 = n4 & n6;
            final int n9 = -n5;
            final int n10 = -(n4 ^ n9 | n4 & n9);
            final int n11 = ((n8 | -n10) << 1) - (n8 ^ -n10);
            final int n12 = n2 ^ ~-1;
            final int n13 = n2 & ~0;
            final int n14 = (n13 & ~-1 | (~0 & ~n13));
            final int n15 = ~n2 | (n2 & ~0);
            final int n16 = n14 ^ ~n15;
            final int n17 = n14 & n15;
            final int n18 = n17 ^ ~n3;
            final int n19 = ~(n17 & n3) & (n17 | n3) | (n17 & n3);
            final int n20 = n19 ^ ~-1;
            final int n21 = n19 & ~0;
            final int n22 = ~(n21 & ~0) & (n21 | 0xFFFFFFFF) & (n19 | 0xFFFFFFFF);
            final int n23 = -(988 * (identityHashCode ^ n22 | (identityHashCode & n22)));
            final int n24 = (n11 | -n23) << 1;
            final int n25 = -n23;
            final int n26 = -(~(n11 & n25) & (n11 | n25));
            final int n27 = (n24 ^ n26) + ((n24 & n26) << 1);
            final int n28 = n3 & ~0;
            final int n29 = (n28 & ~-1 | (~0 & ~n28));
            final int n30 = ~n3 | (n3 & ~0);
            final int n31 = n29 ^ ~n30;
            final int n32 = n29 & n30;
            final int n33 = ~(n32 & n2) & (n32 | n2);
            final int n34 = n32 ^ ~n2;
            final int n35 = n32 & n2;
            final int n36 = n33 ^ n35 | (n33 & n35);
            final int n37 = ~(n36 & ~0) & (n36 | 0xFFFFFFFF);
            final int n38 = identityHashCode & ~0;
            final int n39 = (n38 & ~-1 | (~0 & ~n38));
            final int n40 = ~identityHashCode | (identityHashCode & ~0);
            final int n41 = n39 ^ ~n40;
            final int n42 = n39 & n40;
            final int n43 = (n42 & ~n2) | (n2 & ~n42);
            final int n44 = n42 ^ ~n2;
            final int n45 = n42 & n2;
            final int n46 = n43 ^ n45 | (n43 & n45);
            final int n47 = n46 ^ ~-1;
            final int n48 = n46 & ~0;
            final int n49 = ~(n48 & ~0) & (n48 | 0xFFFFFFFF);
            final int n50 = n46 | 0xFFFFFFFF;
            final int n51 = n49 ^ ~n50;
            final int n52 = n49 & n50;
            final int n53 = n37 & ~n52 | (n52 & ~n37);
            final int n54 = (n37 & n52);
            final int n55 = -(-1976 * (n53 ^ n54 | (n53 & n54)));
            final int n56 = ((n27 | -n55) << 1) - (n27 ^ -n55);
            final int n57 = n2 & ~0;
            final int n58 = (n57 & ~-1 | (~0 & ~n57));
            final int n59 = ~n2 | (n2 & ~0);
            final int n60 = n58 ^ ~n59;
            final int n61 = n58 & n59;
            final int n62 = n61 ^ ~n3;
            final int n63 = (n61 & ~n3) | (n3 & ~n61) | n61 & n3;
            final int n64 = n63 & ~0;
            final int n65 = ((n64 & ~-1) | (~0 & ~n64));
            final int n66 = ~n63 | (n63 & ~0);
            final int n67 = n65 ^ ~n66;
            final int n68 = n65 & n66;
            final int n69 = n3 ^ ~-1;
            final int n70 = n3 & ~0;
            final int n71 = n70 & ~-1 | (~0 & ~n70);
            final int n72 = ~n3 | (n3 & ~0);
            final int n73 = n71 ^ ~n72;
            final int n74 = n71 & n72;
            final int n75 = n74 & ~identityHashCode | (identityHashCode & ~n74);
            final int n76 = n74 ^ ~identityHashCode;
            final int n77 = n74 & identityHashCode;
            final int n78 = n75 ^ n77 | (n75 & n77);
            final int n79 = ~(n78 & ~0) & (n78 | 0xFFFFFFFF);
            final int n80 = ~(n68 & n79) & (n68 | n79);
            final int n81 = n68 & n79;
            final int n82 = identityHashCode ^ ~-1;
            final int n83 = identityHashCode & ~0;
            final int n84 = ~(n83 & ~0) & (n83 | 0xFFFFFFFF) & (~identityHashCode | (identityHashCode & ~0));
            final int n85 = n84 ^ n3;
            final int n86 = n84 & n3;
            final int n87 = n85 ^ n86 | (n85 & n86);
            final int n88 = ~-1;
            final int n89 = n87 ^ ~n88;
            final int n90 = n87 & ~-1 | (~0 & ~n87);
            final int n91 = 0xFFFFFFFF ^ ~n90;
            final int n92 = 988 * (n80 ^ n81 | (n80 & n81) | (n87 & n88 | (~0 & n90)));
            final int n93 = ((n56 | n92) << 1) - (n56 ^ n92);
            // A second identity hash of the same object feeds the right-hand side of the
            // comparison, which is built from further products using the same bitwise sum forms.
            final int identityHashCode2 = System.identityHashCode(nullProcessor2);
            final int n94 = -1106758967 * 55013801;
            final int n95 = 1106758967 * 1937465006;
            final int n96 = 69 * n94;
            final int n97 = -67 * n95;
            final int n98 = n96 ^ ~n97;
            final int n99 = (n96 & n97) - ~-(-(n96 ^ n97 | (n96 & n97))) - 1;
            final int n100 = ~-1;
            final int n101 = n94 ^ ~n100;
            final int n102 = n94 & n100;
            final int n103 = ~0 & (n94 & ~-1 | (~0 & ~n94));
            final int n104 = n102 ^ n103 | (n102 & n103);
            final int n105 = n95 ^ ~-1;
            final int n106 = n95 & ~0;
            final int n107 = n106 & ~-1 | (~0 & ~n106);
            final int n108 = ~n95 | (n95 & ~0);
            final int n109 = n107 ^ ~n108;
            final int n110 = n107 & n108;
            final int n111 = n104 ^ n110;
            final int n112 = n104 & n110;
            final int n113 = n111 ^ n112 | (n111 & n112);
            final int n114 = ~(~0 & ~0) & (0xFFFFFFFF | 0xFFFFFFFF);
            final int n115 = identityHashCode2 ^ ~n114;
            final int n116 = identityHashCode2 & n114 | ~0 & (identityHashCode2 & ~-1 | (~0 & ~identityHashCode2));
            final int n117 = ~(n113 & n116) & (n113 | n116);
            final int n118 = n113 ^ ~n116;
            final int n119 = n113 & n116;
            final int n120 = n117 ^ n119 | (n117 & n119);
            final int n121 = n120 ^ ~-1;
            final int n122 = ~(n120 & ~0) & (~n120 | (n120 & ~0));
            final int n123 = n94 & ~n95 | (n95 & ~n94);
            final int n124 = n94 ^ ~n95;
            final int n125 = n94 & n95;
            final int n126 = n123 ^ n125 | (n123 & n125);
            final int n127 = n126 ^ ~-1;
            final int n128 = n126 & ~0;
            final int n129 = ~(n128 & ~0) & (n128 | 0xFFFFFFFF);
            final int n130 = ~n126 | (n126 & ~0);
            final int n131 = n129 ^ ~n130;
            final int n132 = n129 & n130;
            final int n133 = ~(n122 & n132) & (n122 | n132);
            final int n134 = (n122 & n132);
            final int n135 = n133 ^ n134 | (n133 & n134);
            final int n136 = ~(n95 & identityHashCode2) & (n95 | identityHashCode2);
            final int n137 = (n95 & identityHashCode2);
            final int n138 = n136 ^ n137 | (n136 & n137);
            final int n139 = ~-1;
            final int n140 = n138 ^ ~n139;
            final int n141 = n138 & n139;
            final int n142 = ~n138;
            final int n143 = 0xFFFFFFFF ^ ~n142;
            final int n144 = ~0 & n142;
            final int n145 = n141 ^ n144 | (n141 & n144);
            final int n146 = ~(n135 & n145) & (n135 | n145);
            final int n147 = n135 ^ ~n145;
            final int n148 = (n135 & n145);
            final int n149 = -(-(-68 * (n146 ^ n148 | (n146 & n148))));
            final int n150 = n99 - (n149 & ~-1 | (~0 & ~n149)) - 1;
            final int n151 = n94 & ~0;
            final int n152 = (n151 & ~-1 | (~0 & ~n151));
            final int n153 = ~n94 | (n94 & ~0);
            final int n154 = n152 ^ ~n153;
            final int n155 = n152 & n153;
            final int n156 = identityHashCode2 & ~-1 | (~0 & ~identityHashCode2);
            final int n157 = ~(n155 & n156) & (n155 | n156);
            final int n158 = n155 ^ ~n156;
            final int n159 = n155 & n156;
            final int n160 = n157 ^ n159 | (n157 & n159);
            final int n161 = ~(n160 & n95) & (n160 | n95);
            final int n162 = n160 ^ ~n95;
            final int n163 = (n160 & n95);
            final int n164 = n161 ^ n163 | (n161 & n163);
            final int n165 = n164 & ~0;
            final int n166 = -(-68 * (~(n165 & ~0) & (n165 | 0xFFFFFFFF) & (~n164 | (n164 & ~0))));
            final int n167 = -n166;
            final int n168 = -n166;
            final int n169 = (n150 ^ ~n168);
            final int n170 = (n150 & ~n167 | (n167 & ~n150)) - ~-(-((n150 & n168) << 1)) - 1;
            final int n171 = ~(~0 & ~0) & (0xFFFFFFFF | 0xFFFFFFFF);
            final int n172 = n94 ^ ~n171;
            final int n173 = n94 & n171;
            final int n174 = n94 & ~-1 | (~0 & ~n94);
            final int n175 = 0xFFFFFFFF ^ ~n174;
            final int n176 = ~0 & n174;
            final int n177 = n173 ^ n176 | (n173 & n176);
            final int n178 = ~n95;
            final int n179 = ~identityHashCode2;
            final int n180 = 0xFFFFFFFF ^ ~n179;
            final int n181 = (identityHashCode2 & (~(~0 & ~0) & (0xFFFFFFFF | 0xFFFFFFFF))) | (~0 & n179);
            final int n182 = n178 ^ n181;
            final int n183 = n178 ^ ~n181;
            final int n184 = n178 & n181;
            final int n185 = n182 ^ n184 | (n182 & n184);
            final int n186 = n185 & ~-1 | (~0 & ~n185);
            final int n187 = ~(n177 & n186) & (n177 | n186);
            final int n188 = n177 ^ ~n186;
            final int n189 = n177 & n186;
            final int n190 = -(68 * (n187 ^ n189 | (n187 & n189)));
            final int n191 = -n190;
            final int n192 = -n190;
            actionCheck: {
                // A true comparison selects arm 82, and a false one selects the default arm.
                switch (n93 <= ((n170 ^ n191 | (n170 & n191)) << 1) - (~(n170 & n192) & (n170 | n192)) ? 82 : 3) {
                    case 82: {
                        final AssetRequest.Action action = assetRequest.getAction();
                        final int n193 = 97 / 0;
                        switch (action) {
                            case LOGIN:
                                break actionCheck;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        // Only the LOGIN action leaves the labelled block early; any other action
                        // falls through to the exception below.
                        switch (assetRequest.getAction()) {
                            case LOGIN:
                                break actionCheck;
                            default:
                                break;
                        }
                        break;
                }
                // Reached when the action is not LOGIN, so only LOGIN requests go on to the
                // payload check.
                throw new InvalidCardRequestException("Expected a simple confirmation request");
            }
            // A null payload takes case 0 and passes at once; only a non-null payload goes on to
            // the length test.
            payloadCheck: switch (assetRequest.getPayload() != null ? 1 : 0) {
                case 0:
                    break;
                default: {
                    // Same pattern as above: constants and the identity hash produce n270 and a
                    // bound, and their comparison picks the arm of the switch below.
                    final int identityHashCode3 = System.identityHashCode(nullProcessor2);
                    final int n193 = 1325282099 * -463745963;
                    final int n194 = -1325282099 * 996434464;
                    final int n195 = -(-(-721 * n194));
                    final int n196 = -721 * n193 - ~-(~(n195 & ~0) & (n195 | 0xFFFFFFFF)) - 1 - 1;
                    final int n197 = identityHashCode3 ^ ~-1;
                    final int n198 = identityHashCode3 & ~0;
                    final int n199 = (n198 & ~-1 | (~0 & ~n198));
                    final int n200 = ~identityHashCode3 | (identityHashCode3 & ~0);
                    final int n201 = n199 ^ ~n200;
                    final int n202 = n199 & n200;
                    final int n203 = ~0 & ~-1 | (~0 & ~-1);
                    final int n204 = n193 ^ ~n203;
                    final int n205 = n193 & n203;
                    final int n206 = n193 & ~-1 | (~0 & ~n193);
                    final int n207 = 0xFFFFFFFF ^ ~n206;
                    final int n208 = ~0 & n206;
                    final int n209 = n205 ^ n208 | (n205 & n208);
                    final int n210 = ~0 & ~-1 | (~0 & ~-1);
                    final int n211 = n194 ^ ~n210;
                    final int n212 = n194 & n210;
                    final int n213 = ~0 & (n194 & ~-1 | (~0 & ~n194));
                    final int n214 = n212 ^ n213 | (n212 & n213);
                    final int n215 = n209 ^ ~n214;
                    final int n216 = ~(~(n209 & n214) & (n209 | n214) | (n209 & n214));
                    final int n217 = n202 ^ ~n216;
                    final int n218 = n193 ^ n194 | (n193 & n194);
                    final int n219 = n218 ^ ~-1;
                    final int n220 = ~(n218 & ~0);
                    final int n221 = ~n218 | (n218 & ~0);
                    final int n222 = n220 ^ ~n221;
                    final int n223 = 1444 * ((n202 & ~n216) | (n216 & ~n202) | (n202 & n216) | (n220 & n221));
                    final int n224 = (n196 | n223) << 1;
                    final int n225 = (n196 & ~n223) | (n223 & ~n196);
                    final int n226 = (n224 ^ -n225) + ((n224 & -n225) << 1);
                    final int n227 = n193 | n194;
                    final int n228 = n227 ^ ~-1;
                    final int n229 = n227 & ~0;
                    final int n230 = ~(n229 & ~0) & (n229 | 0xFFFFFFFF) & (~n227 | (n227 & ~0));
                    final int n231 = ~(n193 & identityHashCode3) & (n193 | identityHashCode3) | (n193 & identityHashCode3);
                    final int n232 = ~0 & ~-1 | (~0 & ~-1);
                    final int n233 = n231 ^ ~n232;
                    final int n234 = n231 & n232;
                    final int n235 = n231 & ~-1 | (~0 & ~n231);
                    final int n236 = 0xFFFFFFFF ^ ~n235;
                    final int n237 = ~0 & n235;
                    final int n238 = n234 ^ n237 | (n234 & n237);
                    final int n239 = n230 & ~n238 | (n238 & ~n230);
                    final int n240 = (n230 & n238);
                    final int n241 = n239 ^ n240 | (n239 & n240);
                    final int n242 = n194 ^ ~identityHashCode3;
                    final int n243 = n194 & ~identityHashCode3 | (identityHashCode3 & ~n194) | (n194 & identityHashCode3);
                    final int n244 = ~(n243 & ~0);
                    final int n245 = ~n243 | (n243 & ~0);
                    final int n246 = n244 ^ ~n245;
                    final int n247 = n244 & n245;
                    final int n248 = n241 ^ n247;
                    final int n249 = n241 ^ ~n247;
                    final int n250 = n241 & n247;
                    final int n251 = -(-1444 * (n248 ^ n250 | (n248 & n250)));
                    final int n252 = -n251;
                    final int n253 = -n251;
                    final int n254 = ((n226 ^ n252 | (n226 & n252)) << 1) - ~-(n226 & ~n253 | (n253 & ~n226)) - 1;
                    final int n255 = ~(n193 & ~0) & (n193 | 0xFFFFFFFF);
                    final int n256 = ~(n255 & n194) & (n255 | n194);
                    final int n257 = n255 ^ ~n194;
                    final int n258 = (n255 & n194);
                    final int n259 = ~(n256 ^ n258 | (n256 & n258));
                    final int n260 = n194 & ~-1 | (~0 & ~n194);
                    final int n261 = n260 & ~n193 | (n193 & ~n260);
                    final int n262 = (n260 & n193);
                    final int n263 = n261 ^ n262 | (n261 & n262);
                    final int n264 = n263 ^ ~-1;
                    final int n265 = n263 & ~0;
                    final int n266 = ~(n265 & ~0) & (n265 | 0xFFFFFFFF) & (n263 | 0xFFFFFFFF);
                    final int n267 = ~(n259 & n266) & (n259 | n266);
                    final int n268 = n259 & n266;
                    final int n269 = 722 * ((n267 ^ n268) | (n267 & n268));
                    final int n270 = ((n254 ^ n269 | (n254 & n269)) << 1) - (n254 ^ n269);
                    final int identityHashCode4 = System.identityHashCode(nullProcessor2);
                    final int n271 = -1532077347 * -1406032205;
                    final int n272 = 1532077347 * 121774770;
                    final int n273 = 659 * n271;
                    final int n274 = -657 * n272;
                    final int n275 = (n273 ^ n274 | (n273 & n274)) << 1;
                    final int n276 = ~(n273 & n274) & (n273 | n274);
                    final int n277 = (n275 & -n276) + (n275 | -n276);
                    final int n278 = n271 ^ ~-1;
                    final int n279 = n271 & ~0;
                    final int n280 = n279 & ~-1 | (~0 & ~n279);
                    final int n281 = ~n271 | (n271 & ~0);
                    final int n282 = n280 ^ ~n281;
                    final int n283 = n280 & n281;
                    final int n284 = n283 & ~n272 | (n272 & ~n283);
                    final int n285 = n283 ^ ~n272;
                    final int n286 = (n283 & n272);
                    final int n287 = n284 ^ n286 | (n284 & n286);
                    final int n288 = n287 ^ ~-1;
                    final int n289 = n287 & ~0;
                    final int n290 = ~(n289 & ~0) & (n289 | 0xFFFFFFFF);
                    final int n291 = ~n287 | (n287 & ~0);
                    final int n292 = n290 ^ ~n291;
                    final int n293 = n290 & n291;
                    final int n294 = n272 & ~-1 | (~0 & ~n272);
                    final int n295 = n294 & ~n271 | (n271 & ~n294);
                    final int n296 = (n294 & n271);
                    final int n297 = n295 ^ n296 | (n295 & n296);
                    final int n298 = ~-1;
                    final int n299 = n297 ^ ~n298;
                    final int n300 = n297 & n298;
                    final int n301 = ~(n297 & ~0) & (n297 | 0xFFFFFFFF);
                    final int n302 = 0xFFFFFFFF ^ ~n301;
                    final int n303 = ~0 & n301;
                    final int n304 = n300 ^ n303 | (n300 & n303);
                    final int n305 = n293 ^ n304 | (n293 & n304);
                    final int n306 = n271 & ~identityHashCode4 | (identityHashCode4 & ~n271);
                    final int n307 = n271 ^ ~identityHashCode4;
                    final int n308 = n271 & identityHashCode4;
                    final int n309 = n306 ^ n308 | (n306 & n308);
                    final int n310 = n309 & (~0 & ~-1 | (~0 & ~-1));
                    final int n311 = ~0 & ~n309;
                    final int n312 = n310 ^ n311 | (n310 & n311);
                    final int n313 = n305 ^ ~n312;
                    final int n314 = -658 * (n305 & ~n312 | (n312 & ~n305) | (n305 & n312));
                    final int n315 = (n277 & n314);
                    final int n316 = (n277 ^ n314 | (n277 & n314));
                    final int n317 = (n315 ^ n316) + ((n315 & n316) << 1);
                    final int n318 = ~(n272 & ~0) & (n272 | 0xFFFFFFFF);
                    final int n319 = 0xFFFFFFFF ^ ~n318;
                    final int n320 = (n272 & (~(~0 & ~0) & (0xFFFFFFFF | 0xFFFFFFFF))) | (~0 & n318);
                    final int n321 = (n320 ^ n271) | (n320 & n271);
                    final int n322 = n321 ^ ~-1;
                    final int n323 = ~(n321 & ~0);
                    final int n324 = ~n321 | (n321 & ~0);
                    final int n325 = n323 ^ ~n324;
                    final int n326 = -(658 * (n323 & n324));
                    final int n327 = -n326;
                    final int n328 = (n317 ^ ~n327);
                    final int n329 = (n317 & n327);
                    final int n330 = -n326;
                    final int n331 = -((n317 ^ n330) | (n317 & n330));
                    final int n332 = (n329 ^ -n331) + ((n329 & -n331) << 1);
                    final int n333 = ~(n272 & ~0) & (n272 | 0xFFFFFFFF) | n271;
                    final int n334 = ~0 & ~-1 | (~0 & ~-1);
                    final int n335 = n333 ^ ~n334;
                    final int n336 = ~n333;
                    final int n337 = 0xFFFFFFFF ^ ~n336;
                    final int n338 = (n333 & n334) | (~0 & n336);
                    final int n339 = n271 & ~identityHashCode4 | (identityHashCode4 & ~n271);
                    final int n340 = n271 ^ ~identityHashCode4;
                    final int n341 = n271 & identityHashCode4;
                    final int n342 = ~(n339 ^ n341 | (n339 & n341));
                    final int n343 = n338 ^ n342;
                    final int n344 = n338 ^ ~n342;
                    final int n345 = n338 & n342;
                    final int n346 = 658 * (n343 ^ n345 | (n343 & n345));
                    final int n347 = (n332 ^ ~n346);
                    // A true comparison takes case 1, and a false one takes the default arm.
                    switch (n270 <= (n332 & n346) + ((n332 ^ n346) | (n332 & n346)) ? 1 : 0) {
                        case 1: {
                            final int length = assetRequest.getPayload().length;
                            ((Object) null).hashCode();
                            if (length > 0) {
                                break;
                            }
                            break payloadCheck;
                        }
                        default:
                            // A payload of length 0 breaks out of payloadCheck and passes; a
                            // payload with any element in it falls through to the exception.
                            if (assetRequest.getPayload().length > 0) {
                                break;
                            }
                            break payloadCheck;
                    }
                    // Thrown for a non-null payload with at least one element, so an accepted
                    // request carries no data.
                    throw new InvalidCardRequestException("Low security card request should not have payload");
                }
            }
            final int stateA = NullProcessor.stateA;
            // (a & 0x5F) + (a | 0x5F) equals a + 95; with stateA at 76 this gives 171, stateB
            // becomes 43, and that odd value takes case 1.
            final int n348 = (stateA & 0x5F) + (stateA | 0x5F);
            NullProcessor.stateB = n348 % 128;
            switch (n348 % 2 == 0 ? 0 : 1) {
                case 1: {
                    return null;
                }
                default: {
                    final int length = ((Object[]) null).length;
                    return null;
                }
            }
        }
        catch (Throwable thrown) {
            // Passes InvalidCardRequestException and any other Throwable to the caller as it is,
            // without wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * Static body that asks for confirmation and records the answer on the request; the array
     * holds the processor at index 0 and the request at index 1, and it returns the same request
     * object.
     */
    private static Object confirmRequest(final Object[] array) {
        try {
            final NullProcessor nullProcessor = (NullProcessor)array[0];
            final AssetRequest assetRequest = (AssetRequest)array[1];
            // Reads the counter as last written by whichever step ran before, in this or any other
            // instance.
            final int stateB = NullProcessor.stateB;
            final int n2 = -75;
            final int n3 = -n2;
            final int n4 = -n2;
            final int n5 = stateB ^ ~n4;
            // XOR plus doubled AND is the sum, so n6 is stateB + 75; with stateB at its initial 1
            // this gives 76, stateA becomes 76, and the even result takes the default arm.
            final int n6 = (~(stateB & n3) & (stateB | n3)) + ((stateB & n4) << 1);
            NullProcessor.stateA = n6 % 128;
            sourceCheck: {
                switch (n6 % 2 != 0 ? 1 : 0) {
                    case 1: {
                        final ConfirmationSource confirmationSource = nullProcessor.confirmationSource;
                        final int length = ((Object[]) null).length;
                        if (confirmationSource == null) {
                            break;
                        }
                        break sourceCheck;
                    }
                    default:
                        // A missing source breaks out to the IllegalStateException, while a source
                        // that is set skips it through the label.
                        if (nullProcessor.confirmationSource == null) {
                            break;
                        }
                        break sourceCheck;
                }
                // Thrown when setConfirmationSource was never called, or was called with null; the
                // message includes the log tag from BaseProcessor.
                throw new IllegalStateException("Cannot execute " + nullProcessor.getLogTag() + " without means to ask confirmation");
            }
            // A new Rejectable is made for each call, so an answer given for an earlier request
            // never carries over.
            final Rejectable<Boolean, RejectionReason> rejectable = new Rejectable<>();
            nullProcessor.confirmationSource.askConfirmation(rejectable);
            // Any non-null value, whether true or false, takes the approval arm; only a null value
            // leads to rejection.
            switch (rejectable.getValue() != null ? 0 : 1) {
                case 1: {
                    // Rejection writes no payload and sets status RJ.
                    assetRequest.setResponse(null, AssetRequest.Status.RJ);
                    final int stateA = NullProcessor.stateA;
                    final int n7 = -65;
                    final int n8 = -n7;
                    final int n9 = stateA ^ ~n8;
                    final int n10 = stateA & n8;
                    final int n11 = stateA | -n7;
                    // The bits of n10 are a subset of those of n11, so their AND plus their OR is
                    // stateA + 65; with stateA at 76 this gives 141, and stateB becomes 13.
                    final int n12 = (n10 & n11) + (n10 | n11);
                    NullProcessor.stateB = n12 % 128;
                    if (n12 % 2 == 0) {}
                    break;
                }
                default: {
                    final int stateB2 = NullProcessor.stateB;
                    final int n7 = stateB2 ^ ~111;
                    // (s & 0x6F) + (s | 0x6F) equals s + 111; with stateB at 1 this gives 112,
                    // stateA becomes 112, and the even value selects case 75.
                    final int n8 = (stateB2 & 0x6F) + (stateB2 ^ 0x6F | (stateB2 & 0x6F));
                    NullProcessor.stateA = n8 % 128;
                    switch (n8 % 2 != 0 ? 92 : 75) {
                        case 75:
                            // Approval writes no payload and sets status AP.
                            assetRequest.setResponse(null, AssetRequest.Status.AP);
                            break;
                        default: {
                            assetRequest.setResponse(null, AssetRequest.Status.AP);
                            final int n9 = 97 / 0;
                            break;
                        }
                    }
                    break;
                }
            }
            final int stateA2 = NullProcessor.stateA;
            // Evaluates to 50: ~-1 is 0 and ~49 is -50, their OR is -50, and negating it gives 50.
            final int n14 = -(0x31 & ~-1 | (~0 & ~49));
            // The AND plus the OR of stateA and 50 is their sum, so n15 is stateA + 49; with
            // stateA at 112 this gives 161, stateB becomes 33, and the odd value takes case 46.
            final int n15 = (stateA2 & n14) + (stateA2 | n14) - 1;
            NullProcessor.stateB = n15 % 128;
            switch (n15 % 2 == 0 ? 55 : 46) {
                case 46: {
                    return assetRequest;
                }
                default: {
                    final int length = ((Object[]) null).length;
                    return assetRequest;
                }
            }
        }
        catch (Throwable thrown) {
            // As in validateRequest, IllegalStateException and any checked exception thrown from
            // the callback reach the caller unchanged.
            throw rethrow(thrown);
        }
    }
    
    // Selects the implementation from the key arguments.
    public static Object dispatch(final Object[] array, final int n, final int n2, final int n3) {
        // Each arm of the switch below assigns this value, so the null start is always replaced.
        Object confirmRequest = null;
        // The selector mixes multiplication, NOT and OR over the three keys, the third being the
        // caller's identity hash; a result of exactly 1 runs confirmRequest, and every other value
        // runs validateRequest.
        switch (-51 * n + 53 * n2 + 52 * ~(~n3 | n | n2) + -52 * (~(~n2 | ~n3) | ~(~n2 | n) | ~(~n3 | n)) + 52 * (~(~n | ~n3) | ~(~n | n2))) {
            case 1: {
                confirmRequest = confirmRequest(array);
                break;
            }
            default: {
                confirmRequest = validateRequest(array);
                break;
            }
        }
        return confirmRequest;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The unchecked cast to the type parameter T lets the compiler accept throwing a checked
        // exception from a method that declares only T. At run time the original Throwable is
        // thrown as it is, and the declared RuntimeException return value is never produced; its
        // only use is to let callers write throw rethrow(...).
        throw (T) thrown;
    }
}
