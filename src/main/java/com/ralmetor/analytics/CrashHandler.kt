package com.ralmetor.analytics

import android.util.Log

/**
 * 崩溃上报的 hook 安装器。
 *
 * 注册 Thread.defaultUncaughtExceptionHandler，崩溃时调用 onCrash。
 *
 * 设计要点：
 * - onCrash 抛出的异常只记一条 Log.w
 * - 把上一份 handler 也调上，保持与其他崩溃处理器共存
 * - finally 块里把异常交回老 handler，避免吞异常
 */
internal object CrashHandler {

    fun install(onCrash: (Throwable) -> Unit) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                onCrash(throwable)
            } catch (e: Exception) {
                // Only Exception is caught; an Error from onCrash still propagates after the
                // previous handler runs.
                Log.w("TRYA", "crash hook failed: ${e.message}")
            } finally {
                // The previous handler runs in finally even when onCrash fails, so the default
                // crash behaviour still happens.
                previous?.uncaughtException(thread, throwable)
            }
        }
    }
}
