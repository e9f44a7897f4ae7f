/*
 * Keeps install id, enabled flag, launched-before flag, session counter and last flush time in one
 * private SharedPreferences file, and builds static device fields from Build and PackageManager.
 * Every persisted value is read from prefs on each access, and writes use apply except
 * setLastFlushAtSync, which uses commit. appVersion, deviceModel and signatureSha256 catch
 * failures and return an empty string.
 */
package com.ralmetor.analytics

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest
import java.util.UUID

/**
 * device_info 拼装 + 持久化标志位。
 *
 * 持久化 key：
 *  - install_id      ：首次读取时生成的 UUID（去掉连字符）
 *  - enabled          ：true=在采；false=关闭
 *  - launched_before  ：是否已启动过
 */
internal class DeviceInfo(context: Context) {

    /**
     * Using the application context means any Context passed in opens the same preferences file.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("ralmetor_analytics", Context.MODE_PRIVATE)

    fun getInstallId(): String {
        val existing = prefs.getString(KEY_INSTALL_ID, null)
        // Generated on first call and reused afterwards; apply writes asynchronously, but prefs
        // return the new id from memory on the next read.
        if (existing != null) return existing
        // A 36-char UUID becomes 32 hex chars once its four hyphens are removed.
        val fresh = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString(KEY_INSTALL_ID, fresh).apply()
        return fresh
    }

    fun resetInstallId(): String {
        val fresh = UUID.randomUUID().toString().replace("-", "")
        // Overwrites unconditionally, so later getInstallId calls return this new value.
        prefs.edit().putString(KEY_INSTALL_ID, fresh).apply()
        return fresh
    }

    /**
     * Defaults to true, so a fresh install collects until something stores false.
     */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(v) { prefs.edit().putBoolean(KEY_ENABLED, v).apply() }

    var launchedBefore: Boolean
        get() = prefs.getBoolean(KEY_LAUNCHED, false)
        set(v) { prefs.edit().putBoolean(KEY_LAUNCHED, v).apply() }

    /** 上次 flush 的持久化时间戳，0 表示未记录。 */
    var lastFlushAt: Long
        get() = prefs.getLong(KEY_LAST_FLUSH, 0L)
        set(v) { prefs.edit().putLong(KEY_LAST_FLUSH, v).apply() }

    /** 同步写入（commit，不走 apply 的异步队列） */
    fun setLastFlushAtSync(ts: Long) {
        // commit writes to disk before returning, unlike the apply used by the lastFlushAt setter.
        prefs.edit().putLong(KEY_LAST_FLUSH, ts).commit()
    }

    /** 递增的 session 序号，落到 SharedPreferences 持久化 */
    fun nextSessionSeq(): Int {
        // A missing key reads as 0, so the first call returns 1; with 4 stored, the call stores
        // and returns 5.
        val n = prefs.getInt(KEY_SESSION_SEQ, 0) + 1
        prefs.edit().putInt(KEY_SESSION_SEQ, n).apply()
        return n
    }

    // ========== device_info 静态段 ==========
    fun appVersion(context: Context): String = try {
        // A null versionName becomes an empty string.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    fun osVersion(): String = Build.VERSION.RELEASE ?: ""
    fun deviceModel(): String = try {
        val brand = Build.BRAND ?: ""
        val model = Build.MODEL ?: ""
        // Brand "Foo" with model "X1" gives "Foo X1"; a blank brand gives the model alone.
        if (brand.isBlank()) model else "$brand $model"
    } catch (e: Exception) {
        ""
    }

    /** APK 签名证书的 SHA-256，冒号分隔的大写十六进制。 */
    fun signatureSha256(context: Context): String = try {
        val pm = context.packageManager
        val pkg = context.packageName
        // API 28 and up reads signingInfo; older versions use the deprecated signatures array.
        // Only the first signer is hashed, and a missing one makes the whole function return "".
        val bytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
            info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures?.firstOrNull()?.toByteArray()
        } ?: return ""
        sha256Colon(bytes)
    } catch (e: Exception) {
        ""
    }

    private fun sha256Colon(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        // Each byte becomes two uppercase hex digits, so the 32-byte digest yields 64 digits
        // joined by 31 colons, 95 chars.
        return digest.joinToString(":") { "%02X".format(it) }
    }

    private companion object {
        const val KEY_INSTALL_ID = "install_id"
        const val KEY_ENABLED = "enabled"
        const val KEY_LAUNCHED = "launched_before"
        const val KEY_SESSION_SEQ = "session_seq"
        const val KEY_LAST_FLUSH = "last_flush_at"
    }
}
