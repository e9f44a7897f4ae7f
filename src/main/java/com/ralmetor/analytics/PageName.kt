package com.ralmetor.analytics

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target

/**
 * Logical screen name for an [android.app.Activity].
 *
 * ```kotlin
 * @PageName("ProductDetail")
 * class ProductDetailActivity : AppCompatActivity()
 * ```
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class PageName(val value: String)
