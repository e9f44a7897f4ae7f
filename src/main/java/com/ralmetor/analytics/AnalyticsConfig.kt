/*
 * Groups the analytics settings into one immutable value; only appKey, appToken and endpoint lack
 * defaults, so every caller must pass them.
 */
package com.ralmetor.analytics

/**
 * The default minFlushGapMs is 86,400,000 ms (24 hours) and checkIntervalMs is 3,600,000 ms (one
 * hour); copy() can override single fields.
 */
data class AnalyticsConfig(
    val appKey: String,
    val appToken: String,
    val endpoint: String,
    val batchSize: Int = 100,
    val minFlushGapMs: Long = 24L * 60 * 60 * 1000,
    val checkIntervalMs: Long = 60L * 60 * 1000,
    val debug: Boolean = false,
    val enabledByDefault: Boolean = true,
    val packageName: String = "",
    val signatureSha256: String = "",
    val autoTrackPages: Boolean = true,
    val autoTrackButtons: Boolean = true,
    val pageNameMap: Map<String, String> = emptyMap(),
)
