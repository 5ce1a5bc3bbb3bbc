package com.lanratec.eid.sdk.backend.assets

import com.lanratec.eid.sdk.utils.StringUtil
import java.util.UUID

/**
 * themeId is internal, so it is hidden from code outside this module.
 */
data class UbqIdentityProvider(
    val name: String,
    val uuid: UUID,
    val fmVersion: Double,
    internal val themeId: Int
) {

    companion object {
        /**
         * Label, fmVersion and themeId copy across unchanged; uuid is parsed from token's string
         * form.
         */
        fun fromIdentityProvider(idp: IdentityProvider): UbqIdentityProvider = UbqIdentityProvider(
            name = idp.label,
            uuid = StringUtil.toUuid(idp.token.asString()),
            fmVersion = idp.fmVersion,
            themeId = idp.themeId
        )
    }
}
