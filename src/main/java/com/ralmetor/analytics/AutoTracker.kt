/*
 * Turns activity resumes into page events and finger lifts into button events, both reported
 * through the constructor's two callbacks. onActivityResumed resolves a page name, stores it in
 * currentPage and, when button tracking is on, replaces the window's callback with
 * TrackingCallback once per activity. That wrapper hit-tests each ACTION_UP against the decor view
 * tree, picks the deepest named clickable view and debounces per page and name before reporting.
 * Button events carry whatever page the latest resume recorded, which is null until page tracking
 * has run.
 */
package com.ralmetor.analytics

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import java.util.WeakHashMap
import kotlin.collections.ArrayDeque

/**
 * 页面 + 按钮自动追踪引擎。
 *
 * - 页面：ActivityLifecycleCallbacks 监听 onResume，调用 emitPage
 * - 按钮：包装每个 Activity 的 Window.Callback，dispatchTouchEvent 的 ACTION_UP
 *   时做命中测试，找到被点的 clickable View，调用 emitButton
 */
internal class AutoTracker(
    private val cfg: AnalyticsConfig,
    private val emitPage: (String) -> Unit,
    private val emitButton: (String, String?) -> Unit,
) : Application.ActivityLifecycleCallbacks {

    companion object {
        /** 内置 Activity → 中文页面名映射；用户可用 AnalyticsConfig.pageNameMap 覆盖/补充 */
        private val BUILTIN_PAGE_NAMES = mapOf(
            "HomeActivity" to "首页",
            "MainActivity" to "首页",
            "SplashActivity" to "启动页",
            "FirstActivity" to "启动页",
            "LoginActivity" to "登录页",
            "SettingActivity" to "设置页",
            "SearchActivity" to "搜索页",
            "WebViewActivity" to "网页",
        )

        /**
         * A view whose String tag trims to exactly this value gets no name, so it is never picked
         * as a target, though a named clickable ancestor still can be.
         */
        const val SKIP_TAG = "no-track"
        /**
         * Only emitted clicks update the stored time: taps at 1000 and 1500 emit once, and a third
         * at 1900 emits because 1900 - 1000 is at least 800.
         */
        private const val CLICK_DEBOUNCE_MS = 800L
        /**
         * Counts every popped view, including invisible and missed ones, so on a large tree the
         * search can stop with a shallower candidate.
         */
        private const val MAX_NODES = 400   // 命中遍历上限
    }

    /**
     * Weak keys keep this map from holding finished activities alive; onActivityDestroyed also
     * removes entries explicitly.
     */
    private val wrapped = WeakHashMap<Activity, Boolean>()
    /**
     * Because the key includes the page, the same label on different pages is debounced
     * separately.
     */
    private val lastClickAt = HashMap<String, Long>()   // (page/button) -> ts
    /**
     * Stays null when page tracking is off, so click keys then begin with "null/".
     */
    private var currentPage: String? = null

    // ============ Activity lifecycle ============

    override fun onActivityResumed(activity: Activity) {
        if (cfg.autoTrackPages) {
            val name = pageNameOf(activity)
            currentPage = name
            emitPage(name)
        }
        // Runs on every resume, but wrapWindowCallback returns early for an already wrapped
        // activity, so wrappers do not stack.
        if (cfg.autoTrackButtons) wrapWindowCallback(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        // Only the map entry is dropped; the window keeps its TrackingCallback.
        wrapped.remove(activity)
    }

    /**
     * For example, an unannotated MainActivity with no config entry resolves to 首页, while a
     * cfg.pageNameMap entry for MainActivity wins over that.
     */
    private fun pageNameOf(activity: Activity): String {
        // 优先级：@PageName > cfg.pageNameMap > BUILTIN_PAGE_NAMES > simpleName
        activity.javaClass.getAnnotation(PageName::class.java)?.let { return it.value }
        val simple = activity.javaClass.simpleName
        cfg.pageNameMap[simple]?.let { return it }
        BUILTIN_PAGE_NAMES[simple]?.let { return it }
        return simple
    }

    // ============ Window.Callback 包装 ============

    private fun wrapWindowCallback(activity: Activity) {
        if (wrapped.containsKey(activity)) return
        val window = activity.window ?: return
        val original = window.callback ?: return
        // Catches a window already holding a tracker even when the map has lost its entry.
        if (original is TrackingCallback) return
        window.callback = TrackingCallback(original, activity)
        wrapped[activity] = true
    }

    /**
     * Kotlin delegation forwards every Window.Callback method except dispatchTouchEvent straight
     * to the previous callback.
     */
    private inner class TrackingCallback(
        private val delegate: Window.Callback,
        private val activity: Activity,
    ) : Window.Callback by delegate {

        override fun dispatchTouchEvent(event: MotionEvent): Boolean {
            if (event.actionMasked == MotionEvent.ACTION_UP) {
                // Any exception from hit testing is swallowed, so tracking never stops the touch
                // from reaching delegate.
                runCatching { handleUp(activity, event) }
            }
            return delegate.dispatchTouchEvent(event)
        }
    }

    // ============ 命中测试 ============

    private fun handleUp(activity: Activity, ev: MotionEvent) {
        val decor = activity.window?.decorView ?: return
        // Raw coordinates are screen-based, matching the getLocationOnScreen values that isHit
        // compares against.
        val target = findClickableView(decor, ev.rawX.toInt(), ev.rawY.toInt()) ?: return
        val name = nameOf(target) ?: return

        val now = System.currentTimeMillis()
        val key = "${currentPage}/$name"
        val prev = lastClickAt[key] ?: 0L
        // A missing key reads as 0, so the first click on a key passes.
        if (now - prev < CLICK_DEBOUNCE_MS) return
        lastClickAt[key] = now

        emitButton(name, currentPage)
    }

    /** 自顶向下遍历，返回包含 (x,y) 且有名字的 clickable view。 */
    private fun findClickableView(root: View, x: Int, y: Int): View? {
        // Each later match overwrites this, and children are visited after their parent, so the
        // final value is the deepest named clickable view on the hit path.
        var result: View? = null
        var visited = 0
        val stack = ArrayDeque<View>()
        stack.addLast(root)
        while (stack.isNotEmpty() && visited < MAX_NODES) {
            val v = stack.removeLast()
            visited++
            if (v.visibility != View.VISIBLE) continue
            // The root is expanded without a bounds check; any other view that misses the point is
            // skipped along with its whole subtree.
            if (v != root && !isHit(v, x, y)) continue

            // 标记候选：clickable + 有名字
            if (v.isClickable && v.isEnabled && nameOf(v) != null) result = v

            if (v is ViewGroup) {
                // Pushing from the last index down makes child 0 pop first, so among overlapping
                // siblings the highest index, drawn on top, is visited last and wins.
                for (i in v.childCount - 1 downTo 0) stack.addLast(v.getChildAt(i))
            }
        }
        return result
    }

    private fun isHit(v: View, x: Int, y: Int): Boolean {
        val loc = IntArray(2)
        v.getLocationOnScreen(loc)
        // Right and bottom edges are exclusive: a view 100 px wide at x 0 is hit for x 0 through
        // 99.
        return x >= loc[0] && x < loc[0] + v.width && y >= loc[1] && y < loc[1] + v.height
    }

    /**
     * Sources are tried in order: String tag, TextView text, content description, then the id's
     * resource entry name, each trimmed and cut to 64 chars.
     */
    private fun nameOf(v: View): String? {
        (v.tag as? String)?.trim()?.let {
            // Returning here stops the fallback, so a skipped view stays unnamed even if it has
            // text.
            if (it == SKIP_TAG) return null
            // A blank tag falls through to the later sources.
            if (it.isNotEmpty()) return it.take(64)
        }
        if (v is TextView) v.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.take(64) }
        v.contentDescription?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it.take(64) }
        return try {
            val id = v.id
            // Ids without a resource entry make getResourceEntryName throw, and the catch turns
            // that into no name.
            if (id == View.NO_ID) null else v.resources.getResourceEntryName(id).take(64)
        } catch (e: Exception) {
            null
        }
    }
}
