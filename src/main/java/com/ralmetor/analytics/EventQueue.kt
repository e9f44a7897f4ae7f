/*
 * Keeps analytics events in an app-private file, one JSON object per line, appending new ones at
 * the end and reading and removing from the start so the oldest go first. Every method that
 * touches the file holds one lock, and an atomic counter mirrors the line count so count() needs
 * neither the lock nor a file read.
 */
package com.ralmetor.analytics

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.concurrent.atomic.AtomicInteger

internal class EventQueue(context: Context) {
    private val file = File(context.filesDir, "analytics_queue.jsonl")
    private val lock = Any()
    private val size = AtomicInteger(0)

    init {
        // Counts lines left by an earlier run so the counter starts in step with the file; a read
        // error gives 0.
        synchronized(lock) { size.set(countLines()) }
    }

    fun enqueue(json: JSONObject): Unit = synchronized(lock) {
        // Checked before writing, so the file may exceed MAX_BYTES by one line.
        if (file.length() > MAX_BYTES) trimToHalf()
        file.appendText(json.toString() + "\n")
        size.incrementAndGet()
    }

    /** Read up to [n] queued event JSON lines (oldest first). */
    fun peek(n: Int): List<String> = synchronized(lock) {
        if (!file.exists()) return emptyList()
        file.useLines { it.take(n).toList() }
    }

    /** Remove the first [n] lines. */
    fun removeFirst(n: Int): Unit = synchronized(lock) {
        if (!file.exists()) return
        val remaining = file.useLines { it.drop(n).toList() }
        file.writeText(if (remaining.isEmpty()) "" else remaining.joinToString("\n") + "\n")
        size.set(remaining.size)
    }

    fun count(): Int = size.get()
    fun clear() = synchronized(lock) {
        file.writeText("")
        size.set(0)
    }

    private fun countLines(): Int = try {
        if (!file.exists()) 0 else file.useLines { it.count() }
    } catch (_: Exception) {
        0
    }

    private fun trimToHalf() {
        val lines = file.useLines { it.toList() }
        // Keeps the newer half: with 5 lines it drops 2 and keeps 3.
        val half = lines.drop(lines.size / 2)
        file.writeText(if (half.isEmpty()) "" else half.joinToString("\n") + "\n")
        size.set(half.size)
    }

    private companion object {
        const val MAX_BYTES = 1_048_576
    }
}
