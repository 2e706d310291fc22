package com.garmevik.shengkaiclient

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentTabHost
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.afollestad.materialdialogs.input.getInputField
import com.bin.david.form.core.SmartTable
import com.garmevik.shengkaiclient.teacher.TeacherLoginActivity
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity
import com.yalantis.ucrop.UCropActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/** Starts the stub server with fresh seed state and points the app at it, as the README start does. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    @Before
    fun startServer() {
        val port = ApiServer.start(0)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
    }

    @After
    fun stopServer() = ApiServer.stop()

    /** Runs the main looper (and the app's network replies) until [done] holds. */
    fun waitFor(what: String = "condition", seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
        fail("timed out waiting for $what")
    }

    /** Runs the main looper [seconds] ahead. */
    fun idle(seconds: Long = 0) = ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)

    inline fun <reified T : Activity> start(): T = Robolectric.buildActivity(T::class.java).setup().get()

    /** Builds and sets up the activity the app started last, which must be a [T]. */
    inline fun <reified T : Activity> opened(): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(T::class.java.name, intent?.component?.className)
        return Robolectric.buildActivity(T::class.java, intent).setup().get()
    }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Shows tab [tab] of the activity's tab host, as a tap on it would (Robolectric keeps no tab views to tap). */
    fun Activity.showTab(tab: Int) {
        findViewById<FragmentTabHost>(R.id.container).currentTab = tab
        idle()
    }

    /** The first view under this one showing exactly [text]. */
    fun View.withText(text: String): View? = if ((this as? TextView)?.text == text) this
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).withText(text) } }

    /** Taps the one visible view under this one whose text holds [text]. */
    fun View.tap(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

    /** The visible texts under this view, in screen order. */
    fun View.shown(separator: String = " "): String = when {
        visibility != View.VISIBLE -> ""
        this is ViewGroup -> (0 until childCount).map { getChildAt(it).shown(separator) }.filter { it.isNotEmpty() }.joinToString(separator)
        else -> (this as? TextView)?.text?.toString() ?: ""
    }

    fun toastText(): String? = ShadowToast.getTextOfLatestToast()

    fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    /** The message of the latest dialog, "" when there is none. */
    fun dialogText(): String = (ShadowDialog.getLatestDialog() as? MaterialDialog)?.view
        ?.findViewById<TextView>(com.afollestad.materialdialogs.R.id.md_text_message)?.text?.toString().orEmpty()

    /** Lets the latest dialog show, types [input] into it when given and taps its positive button. */
    fun confirm(input: String? = null) {
        val dialog = dialog()
        idle()
        input?.let { dialog.getInputField().setText(it) }
        dialog.getActionButton(WhichButton.POSITIVE).performClick()
    }

    /** The rows of the server's state list [list]. */
    fun serverRows(list: String): List<JSONObject> =
        JSONObject(ApiServer.stateJson()).getJSONArray(list).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** The one row of the server's list [list] whose [key] is [value]. */
    fun serverRow(list: String, value: String, key: String = "ID") = serverRows(list).single { it.getString(key) == value }

    /** Opens the teacher sign-in screen from the role screen. */
    fun teacherLogin(): TeacherLoginActivity {
        start<MainActivity>().click(R.id.actionTeacherLogin)
        return opened()
    }

    /** Signs in on the teacher sign-in screen and opens the main tabs it starts, on [tab] when given. */
    fun signInTeacher(mobile: String = "13800000002", password: String = "sk123456", tab: Int? = null): TeacherMainActivity {
        val login = start<TeacherLoginActivity>()
        login.click(R.id.checkboxForAgreement)
        login.signIn(mobile, password)
        waitFor("teacher main") { login.isFinishing }
        return opened<TeacherMainActivity>().apply { tab?.let { showTab(it) } }
    }

    fun TeacherLoginActivity.signIn(mobile: String, password: String) {
        type(R.id.editTextForMobile, mobile)
        type(R.id.editTextForPassword, password)
        click(R.id.actionTeacherLogin)
    }

    /** Taps the middle of a body cell of the table, as a finger does. */
    fun tapCell(table: SmartTable<*>, col: Int, row: Int) {
        table.measure(0, 0) // the columns as the table now draws them
        val widths = SmartTable::class.java.getDeclaredField("widths").apply { isAccessible = true }.get(table) as IntArray
        val x = widths.take(col).sum() + widths[col] / 2f
        val y = table.resources.displayMetrics.density * 36 * (row + 2.5f)
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            table.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x - table.scrollX, y, 0))
        }
    }

    /** Drags [layout] down as a finger does; Robolectric draws no frames, so the spinner's animation is ended as its last frame would. */
    fun pullToRefresh(layout: SwipeRefreshLayout) {
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, y: Int) = layout.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100f, y.toFloat(), 0))
        send(MotionEvent.ACTION_DOWN, 50)
        for (y in 100..1500 step 100) send(MotionEvent.ACTION_MOVE, y)
        send(MotionEvent.ACTION_UP, 1500)
        val spinner = (0 until layout.childCount).map { layout.getChildAt(it) }.single { it.animation != null }
        View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
    }

    /** Taps the avatar, hands the system picker's result (a [width]x[height] picture) and then the cropper's back. */
    fun Activity.pickAvatar(width: Int, height: Int) {
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        click(R.id.actionChangeAvatar)
        idle()
        val pick = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val picture = File(cacheDir, "picked.png")
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", picture)
        shadowOf(this).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val crop = shadowOf(this).nextStartedActivityForResult.intent
        val cropper = shadowOf(Robolectric.buildActivity(UCropActivity::class.java, crop).setup().get())
        shadowOf(this).receiveResult(crop, cropper.resultCode, cropper.resultIntent)
    }
}
