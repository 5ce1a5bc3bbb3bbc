/*
 * Three aliases name one type, EIDAuthConfig; none adds members.
 */
package com.lanratec.eid.sdk.config

/** The names its callers give [EIDAuthConfig]. */
typealias SdkConfig = EIDAuthConfig

typealias getLayoutId = EIDAuthConfig

typealias SdkResources = EIDAuthConfig
