package com.ralmetor.analytics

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
