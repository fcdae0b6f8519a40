/*
 * Declares the native entry points for starting the SDK: createContext builds a Context from the
 * platform context, app info, an optional HTTP client and audio driver, and option objects, and
 * getSystemMemoryManager returns a SystemMemoryManager for a Context.
 */
@file:JvmName("Global")

package ru.alneria.sdk

import ru.alneria.sdk.map.GlobalMapOptions
import ru.alneria.sdk.platform.AudioDriver
import ru.alneria.sdk.platform.HttpClient
import ru.alneria.sdk.platform.HttpOptions
import ru.alneria.sdk.platform.KeySource
import ru.alneria.sdk.platform.LogOptions
import ru.alneria.sdk.platform.VendorConfig

/**
 * The JVM name puts a dollar sign in front of the compiled method name.
 */
@JvmName("\$createContext")
external fun createContext(
    platformContext: Any?,
    vendorAppInfo: VendorAppInfo,
    httpClient: HttpClient?,
    audioDriver: AudioDriver?,
    httpOptions: HttpOptions,
    logOptions: LogOptions,
    vendorConfig: VendorConfig,
    keySource: KeySource,
    sdkKind: PersonalDataCollectionConsent,
    mapOptions: GlobalMapOptions,
): Context

external fun getSystemMemoryManager(
    context: Context,
): SystemMemoryManager
