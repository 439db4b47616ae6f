package com.draveLio.androidApp

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager2.widget.ViewPager2
import com.draveLio.androidApp.dialog.IndexResDialog
import com.draveLio.androidApp.net.RetrofitManager
import com.draveLio.androidApp.updateversion.VersionCheckService
import com.umeng.commonsdk.UMConfigure
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import retrofit2.Retrofit

// ---- helpers shared by HomeTest, HotListTest and StartAppLaunch ----

internal val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs the main looper, moving its clock on in small steps, until [done] holds. */
internal fun waitUntil(timeoutMs: Long = 20000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/** Views of the tree that are shown and at least partly on screen. */
internal fun shownViews(view: View): List<View> {
    if (!view.isShown || !view.getGlobalVisibleRect(Rect())) return emptyList()
    val children = if (view is ViewGroup) (0 until view.childCount).flatMap { shownViews(view.getChildAt(it)) } else emptyList()
    return listOf(view) + children
}

internal fun visibleTexts(activity: Activity): List<String> =
    shownViews(activity.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

/** The launcher activity as the manifest declares it, started as the launcher starts it. */
internal fun launchFromLauncher(): Activity {
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
    intent.setClassName(app, name)
    return Robolectric.buildActivity(Class.forName(name).asSubclass(Activity::class.java), intent).setup().get()
}

internal fun clickInLatestDialog(id: Int) {
    waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(id)?.isShown == true }
    ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()
}

/**
 * The stand-in server up, a network that says it reaches the internet (Robolectric's default one
 * doesn't), and Retrofit answering on the main thread as it does on a device (under Robolectric it
 * sees a plain JVM and would answer on OkHttp's threads).
 */
internal fun online() {
    StubServerRule.start()
    val cm = app.getSystemService(ConnectivityManager::class.java)
    val caps = ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    val retrofit = RetrofitManager::class.java.getDeclaredField("mRetrofit").apply { isAccessible = true }
    val main = Handler(Looper.getMainLooper())
    val manager = RetrofitManager.getInstance()
    retrofit.set(manager, (retrofit.get(manager) as Retrofit).newBuilder().callbackExecutor { main.post(it) }.build())
}

/** First start: launcher, agree to the consent, splash ad, then the home screen it starts. */
internal fun startAndAgree(): MainActivity {
    online()
    val splash = launchFromLauncher()
    clickInLatestDialog(R.id.btnAgree)
    waitUntil { splash.isFinishing }
    val home = shadowOf(splash).nextStartedActivity
    return Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
}

internal fun nextStarted(activity: Activity, cls: Class<*>): Intent {
    var found: Intent? = null
    waitUntil {
        found = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }
        found != null
    }
    return found!!
}

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Test
    fun agreeingOnFirstStartReachesHomeWithListsFromServerConfig() {
        val home = startAndAgree()

        assertTrue(prefs("app_settings").getBoolean("privacy_agreed", false))
        // The server's config, not the built-in default (which starts with 周处除三害).
        waitUntil { visibleTexts(home).containsAll(listOf("哪吒之魔童闹海", "国色芳华", "1,203,550")) }
        home.findViewById<ViewPager2>(R.id.viewPager).currentItem = 1
        waitUntil { "家里家外" in visibleTexts(home) }
        // Umeng's init, begun on consent, completes: no toast of its failed init (asms missing)
        waitUntil { UMConfigure.getInitStatus() || ShadowToast.shownToastCount() > 0 }
        assertFalse(ShadowToast.getTextOfLatestToast().orEmpty(), ShadowToast.getTextOfLatestToast().orEmpty().contains("初始化失败"))
    }

    @Test
    fun refusingConsentFinishesWithoutStoringIt() {
        online()
        val splash = launchFromLauncher()

        clickInLatestDialog(R.id.btnDisagree)
        clickInLatestDialog(R.id.btnDisagreeAndExit)

        assertTrue(splash.isFinishing)
        assertFalse(prefs("app_settings").contains("privacy_agreed"))
        assertNull(shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun keywordOnHomeOpensBrowserWithTypeSuffix() {
        val home = startAndAgree()

        home.findViewById<View>(R.id.typeSelector).performClick() // 影视 -> 短剧
        home.findViewById<View>(R.id.searchInput).performClick()
        home.findViewById<EditText>(R.id.expandedSearchInput).apply {
            setText("家里家外")
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }

        val started = nextStarted(home, WebViewActivity::class.java)
        // Suffix from the server's whitelist config for 短剧 (the built-in one is "短剧 在线").
        assertEquals("家里家外 短剧 全集 在线", started.getStringExtra("SEARCH_QUERY"))
        assertFalse(started.getBooleanExtra("IS_INCOGNITO", true))
        // The raw input now heads the search history under the search box.
        home.findViewById<View>(R.id.searchInput).performClick()
        assertEquals("家里家外", (home.findViewById<ViewGroup>(R.id.historyChipGroup).getChildAt(0) as TextView).text)
    }

    @Test
    fun popupShowsOnceAndNotAgainWithinADay() {
        val home = startAndAgree()
        fun popup(activity: MainActivity) =
            activity.supportFragmentManager.fragments.filterIsInstance<IndexResDialog>().firstOrNull()

        waitUntil { popup(home)?.dialog?.isShowing == true }
        // A rotation makes the home screen again from its saved state, the popup with its link too.
        val state = Bundle().also { InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(home, it) }
        val rotated = Robolectric.buildActivity(MainActivity::class.java, home.intent).setup(state).get()
        waitUntil { popup(rotated)?.dialog?.isShowing == true }
        popup(rotated)!!.dialog!!.findViewById<View>(R.id.iv_content).performClick()
        val opened = nextStarted(rotated, WebViewActivity::class.java)
        assertEquals("https://so.m.sm.cn/s?q=哪吒之魔童闹海", opened.getStringExtra("SEARCH_QUERY"))

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { "哪吒之魔童闹海" in visibleTexts(again) }
        assertNull(popup(again))
    }

    @Test
    fun updateDialogShowsForNewerVersionButNotForSameVersion() {
        online()
        fun homeOnBrand(brand: String): Boolean {
            // A fresh service per start: the singleton outlives one test's application.
            VersionCheckService::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            prefs("version_check").edit().clear().commit()
            ShadowDialog.reset()
            ShadowBuild.setBrand(brand)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            waitUntil { prefs("version_check").getLong("last_check_time", 0) > 0 }
            return ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .any { it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "小夸搜剧更新啦" }
        }

        assertFalse(homeOnBrand("honor"))  // server: honor 1.6.0, the manifest's versionName
        assertTrue(homeOnBrand("xiaomi")) // server: xiaomi 1.6.1
    }
}
