package com.ralmetor.analytics

import android.app.Application
import org.json.JSONObject
import java.util.Timer
import kotlin.concurrent.timer

/**
 * The library's entry: call [init] from Application.onCreate.
 *
 * Events go to the [EventQueue]; a daemon thread checks every `checkIntervalMs` and flushes them in
 * batches through the [Uploader] once `minFlushGapMs` has passed since the last flush. A crash is
 * recorded and flushed at once, before the previous crash handler gets it.
 */
object Analytics {

    private var app: Application? = null
    private lateinit var config: AnalyticsConfig
    private lateinit var device: DeviceInfo
    private lateinit var queue: EventQueue
    private lateinit var uploader: Uploader
    private var sessionId = ""
    private var tracker: AutoTracker? = null
    private var checker: Timer? = null
    private var crashHook: Thread.UncaughtExceptionHandler? = null

    @Synchronized
    fun init(application: Application, config: AnalyticsConfig) {
        // A later init starts afresh: the previous check and page/tap tracking stop.
        checker?.cancel()
        // This has to run before app is reassigned below, because only the previous application
        // holds the old tracker's registration.
        tracker?.let { app?.unregisterActivityLifecycleCallbacks(it) }
        app = application
        device = DeviceInfo(application)
        queue = EventQueue(application)
        this.config = config.copy(
            packageName = config.packageName.ifBlank { application.packageName },
            signatureSha256 = config.signatureSha256.ifBlank { device.signatureSha256(application) },
        )
        uploader = Uploader(this.config)

        // The default applies only on the first launch. After that, the stored choice wins even if
        // enabledByDefault changes.
        val first = !device.launchedBefore
        if (first) {
            device.enabled = config.enabledByDefault
            device.launchedBefore = true
        }
        sessionId = device.nextSessionSeq().toString()
        // This is recorded after enabled is settled, so a first launch with enabledByDefault false
        // queues nothing.
        record("launch") {
            put("first", first)
            put("deviceInfo", JSONObject().apply {
                put("appVersion", device.appVersion(application))
                put("osVersion", device.osVersion())
                put("deviceModel", device.deviceModel())
            })
        }

        tracker = AutoTracker(
            this.config,
            emitPage = { page -> record("page") { put("page", page) } },
            emitButton = { button, page -> record("click") { put("button", button); put("page", page ?: JSONObject.NULL) } },
        ).also { application.registerActivityLifecycleCallbacks(it) }

        // The hook reads this object's current state, so one installed by an earlier init still serves.
        if (Thread.getDefaultUncaughtExceptionHandler() !== crashHook) {
            CrashHandler.install { e ->
                record("crash") {
                    put("error", e.javaClass.name)
                    put("message", e.message ?: JSONObject.NULL)
                    put("stack", e.stackTraceToString())
                }
                flush { device.setLastFlushAtSync(it) }
            }
            // Keep the handler CrashHandler installed, so a later init finds it still default and
            // does not wrap it again. If another handler has replaced it, it is installed anew.
            crashHook = Thread.getDefaultUncaughtExceptionHandler()
        }

        val interval = this.config.checkIntervalMs
        // The first check comes one interval after init. runCatching keeps an exception from
        // ending the Timer thread, which would cancel every later check.
        checker = timer("ralmetor-analytics", daemon = true, initialDelay = interval, period = interval) {
            runCatching { check() }
        }
    }

    /** Kept across restarts; turning it off also empties the queue. */
    fun setEnabled(enabled: Boolean) {
        device.enabled = enabled
        if (!enabled) queue.clear()
    }

    fun isEnabled(): Boolean = device.enabled

    /** A new install id, carried by every later upload. */
    fun resetInstallId(): String = device.resetInstallId()

    private fun record(type: String, fill: JSONObject.() -> Unit) {
        // Events recorded while disabled are dropped, not queued for later.
        if (!device.enabled) return
        queue.enqueue(JSONObject().apply {
            put("type", type)
            put("ts", System.currentTimeMillis())
            fill()
        })
    }

    private fun check() {
        if (queue.count() == 0) return
        // The gap counts from the last flush that emptied the queue. With a 50 ms interval and a
        // one-hour gap, at most one flush runs per hour.
        if (System.currentTimeMillis() - device.lastFlushAt < config.minFlushGapMs) return
        flush { device.lastFlushAt = it }
    }

    /**
     * Sends the queue in batches. Ok and rejected (not retryable) batches are removed; a retryable
     * failure ends the flush and stays queued. [stamp] gets the time once the queue is empty.
     */
    @Synchronized
    private fun flush(stamp: (Long) -> Unit) {
        if (!device.enabled) return
        while (true) {
            val lines = queue.peek(config.batchSize)
            if (lines.isEmpty()) break
            val result = uploader.upload(device.getInstallId(), sessionId, lines.map { JSONObject(it) })
            uploader.log(result.message)
            // Returning here leaves the batch at the head and skips stamp. The next check resends
            // the same lines at once.
            if (!result.ok && result.retryable) return
            // Lines are removed only after a reply, so an upload cut short sends them again rather
            // than losing them.
            queue.removeFirst(lines.size)
        }
        stamp(System.currentTimeMillis())
    }
}
