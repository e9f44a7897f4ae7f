/*
 * Drives the Analytics singleton end to end under Robolectric, with a MockWebServer standing in
 * for the collect endpoint. Tests start activities and send raw touch events, then check either
 * the batches the server received or the queue itself, read through a fresh EventQueue on the same
 * application. Each test calls Analytics.init, which cancels the previous timer and tracker, so
 * tests do not carry each other's scheduling. The server answers with queued MockResponses in
 * order, then a plain 200.
 */
package com.ralmetor.analytics

import android.app.Activity
import android.os.Bundle
import android.view.MotionEvent
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

/**
 * Named by its annotation; expected page "Detail".
 */
@PageName("Detail")
class DetailActivity : Activity()
/**
 * Not annotated; the test config's pageNameMap maps its simple name to "Cart".
 */
class CartActivity : Activity()
/**
 * Expected to get the tracker's built-in name rather than its class name.
 */
class MainActivity : Activity()
/**
 * Expected to fall back to its simple class name.
 */
class PlainActivity : Activity()

/**
 * Buy and the "no-track"-tagged Secret sit in a row; Fab is added to a FrameLayout after Row, so
 * it covers Row at the same spot and a tap there is expected to report only Fab.
 */
class ShopActivity : Activity() {
    lateinit var buy: Button
    lateinit var hidden: Button
    lateinit var fab: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        buy = Button(this).apply { text = "Buy"; setOnClickListener {} }
        hidden = Button(this).apply { text = "Secret"; tag = "no-track"; setOnClickListener {} }
        fab = Button(this).apply { text = "Fab"; setOnClickListener {} }
        val row = Button(this).apply { text = "Row"; setOnClickListener {} }
        val overlap = FrameLayout(this).apply { addView(row); addView(fab) }
        setContentView(LinearLayout(this).apply { addView(buy); addView(hidden); addView(overlap) })
    }
}

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer().apply {
        dispatcher = QueueDispatcher().apply { setFailFast(MockResponse()) } // 200 once the queue is empty
        start()
    }

    @After
    fun stop() = server.shutdown()

    /**
     * An hour-long check interval keeps the timer from firing during a test, and a zero gap lets
     * any check flush, so tests that want uploads pass 50 ms.
     */
    private fun config(
        checkIntervalMs: Long = 3_600_000,
        minFlushGapMs: Long = 0,
        batchSize: Int = 100,
        enabledByDefault: Boolean = true,
        autoTrackPages: Boolean = true,
    ) = AnalyticsConfig(
        "key", "token", server.url("/").toString(), batchSize, minFlushGapMs, checkIntervalMs,
        enabledByDefault = enabledByDefault, autoTrackPages = autoTrackPages,
        pageNameMap = mapOf("CartActivity" to "Cart"),
    )

    private fun queued(): List<JSONObject> = EventQueue(app).peek(1000).map { JSONObject(it) }

    /**
     * Returns null after five seconds without a request, so callers' !! fails the test instead of
     * hanging.
     */
    private fun nextBatch(): JSONObject? = server.takeRequest(5, TimeUnit.SECONDS)?.json()

    /**
     * setup() runs the activity through resume, which is when a page event is expected.
     */
    private fun <T : Activity> show(type: Class<T>): T = Robolectric.buildActivity(type).setup().get()

    private fun RecordedRequest.json() = JSONObject(body.readUtf8())

    private fun JSONObject.events() = getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it) } }

    @Test
    fun startRecordsLaunchAndUploadsIt() {
        // A 50 ms interval lets the first check upload the launch event within the wait.
        Analytics.init(app, config(checkIntervalMs = 50))
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/collect", request.path)
        assertEquals("key", request.getHeader("X-App-Key"))
        assertEquals("token", request.getHeader("X-App-Token"))
        val body = request.json()
        assertEquals("key", body.getString("appKey"))
        assertEquals(32, body.getString("installId").length)
        // Expects the first session and a first launch, since each Robolectric test starts with
        // fresh app storage.
        assertEquals("1", body.getString("sessionId"))
        assertEquals(app.packageName, body.getString("packageName"))
        val launch = body.events().single()
        assertEquals("launch", launch.getString("type"))
        assertTrue(launch.getBoolean("first"))
        assertTrue(launch.getJSONObject("deviceInfo").has("osVersion"))
    }

    @Test
    fun pagesAreNamedByAnnotationMapBuiltInOrClass() {
        Analytics.init(app, config())
        show(DetailActivity::class.java)
        show(CartActivity::class.java)
        show(MainActivity::class.java)
        show(PlainActivity::class.java)
        val pages = queued().filter { it.getString("type") == "page" }.map { it.getString("page") }
        assertEquals(listOf("Detail", "Cart", "首页", "PlainActivity"), pages)

        // Re-init without page tracking: the new PlainActivity adds nothing, so the count stays 4.
        Analytics.init(app, config(autoTrackPages = false))
        show(PlainActivity::class.java)
        assertEquals(4, queued().count { it.getString("type") == "page" })
    }

    @Test
    fun tapOnNamedButtonIsRecordedOnceWithItsPage() {
        Analytics.init(app, config())
        val shop = show(ShopActivity::class.java)
        // Sends only an ACTION_UP at the view's centre into the window callback, where the tracker
        // is expected to see taps.
        fun tap(view: Button) {
            val loc = IntArray(2).also { view.getLocationOnScreen(it) }
            val x = loc[0] + view.width / 2f
            val y = loc[1] + view.height / 2f
            shop.window.callback.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        }
        tap(shop.buy)
        // The repeated tap must not add a second Buy event.
        tap(shop.buy)
        tap(shop.hidden)
        tap(shop.fab)
        val clicks = queued().filter { it.getString("type") == "click" }
        assertEquals(listOf("Buy", "Fab"), clicks.map { it.getString("button") })
        // ShopActivity has no annotation or map entry, so its page is the class name.
        assertEquals("ShopActivity", clicks[0].getString("page"))
    }

    @Test
    fun crashIsUploadedAtOnceAndHandedOn() {
        val original = Thread.getDefaultUncaughtExceptionHandler()
        var handedOn: Throwable? = null
        // Installed before init so the crash hook has a previous handler to pass the throwable to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        try {
            Analytics.init(app, config())
            val boom = IllegalStateException("boom")
            // Called on the test thread, so the record and flush finish before nextBatch reads the
            // request.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)
            val crash = nextBatch()!!.events().single { it.getString("type") == "crash" }
            assertEquals("java.lang.IllegalStateException", crash.getString("error"))
            assertEquals("boom", crash.getString("message"))
            assertTrue(crash.getString("stack").contains("crashIsUploadedAtOnceAndHandedOn"))
            assertSame(boom, handedOn)
            assertTrue(queued().isEmpty())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }

    @Test
    fun uploadsInBatchesDropsRejectedAndRetriesFailed() {
        Analytics.init(app, config())
        Analytics.init(app, config())
        server.enqueue(MockResponse().setResponseCode(401))
        server.enqueue(MockResponse().setResponseCode(500))
        // The two earlier inits queued launches first=true, false; this one adds false. With batch
        // size 2: [true,false] gets 401 and is dropped, [false] gets 500 and stays, and the next
        // check resends it and gets 200.
        Analytics.init(app, config(checkIntervalMs = 50, batchSize = 2))
        val rejected = nextBatch()!!.events()
        assertEquals(listOf(true, false), rejected.map { it.getBoolean("first") })
        val failed = nextBatch()!!.events()
        val retried = nextBatch()!!.events()
        assertEquals(1, failed.size)
        assertEquals(failed.toString(), retried.toString())
    }

    @Test
    fun noUploadBeforeTheGapHasPassed() {
        Analytics.init(app, config(checkIntervalMs = 50, minFlushGapMs = 3_600_000))
        assertEquals("launch", nextBatch()!!.events().single().getString("type"))
        // An empty queue means the launch flush finished and stamped lastFlushAt, so the hour gap
        // now blocks the page event.
        while (queued().isNotEmpty()) Thread.sleep(10)
        show(PlainActivity::class.java)
        assertNull(server.takeRequest(500, TimeUnit.MILLISECONDS))
        assertEquals(1, queued().size)
    }

    @Test
    fun disablingEmptiesTheQueueAndStopsRecording() {
        Analytics.init(app, config())
        Analytics.setEnabled(false)
        assertFalse(Analytics.isEnabled())
        show(PlainActivity::class.java)
        assertTrue(queued().isEmpty())
    }

    @Test
    fun disabledByDefaultRecordsNothingUntilEnabled() {
        // Disabled from the first launch, so not even the launch event is recorded.
        Analytics.init(app, config(checkIntervalMs = 50, enabledByDefault = false))
        show(PlainActivity::class.java)
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))
        Analytics.setEnabled(true)
        show(DetailActivity::class.java)
        // Only the Detail page arrives; the page shown while disabled was never queued.
        assertEquals("Detail", nextBatch()!!.events().single().getString("page"))
    }

    @Test
    fun resetInstallIdIsCarriedByTheNextUpload() {
        Analytics.init(app, config(checkIntervalMs = 50))
        val before = nextBatch()!!.getString("installId")
        // The launch batch already carried the old id; the page event's upload must carry the new
        // one.
        val fresh = Analytics.resetInstallId()
        show(PlainActivity::class.java)
        assertEquals(fresh, nextBatch()!!.getString("installId"))
        assertNotEquals(before, fresh)
    }
}
