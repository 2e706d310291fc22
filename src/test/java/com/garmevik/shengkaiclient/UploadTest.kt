/*
 * Tests the upload tab end to end. After sign-in the stored course catalogs feed three linked
 * pickers. A video is picked through the system content picker, compressed and uploaded, and a
 * course is saved on the server as unaudited. openUploadTab must run first, since it sets main,
 * which the lazy loops list reads. A broken video ends in a compression failure with nothing
 * saved, and an empty title is refused before any dialog.
 */
package com.garmevik.shengkaiclient

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.doAfterTextChanged
import com.garmevik.shengkaiclient.entity.COURSE_CATALOG_REPOSITORY
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity
import com.garmevik.shengkaiclient.teacher.ui.upload.UploadFragment
import com.weigan.loopview.LoopView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.ApiServer
import java.io.File

class UploadTest : AppTest() {

    @get:Rule
    val temp = TemporaryFolder()

    private lateinit var main: TeacherMainActivity
    private val loops by lazy { listOf(R.id.loopView1, R.id.loopView2, R.id.loopView3).map { main.findViewById<LoopView>(it) } }

    /** Signs in as 王老师, waits for the stored catalogs and opens the 上传 tab. */
    private fun openUploadTab(): UploadFragment {
        main = signInTeacher()
        // The tab builds its pickers from the locally stored catalogs, so the test waits until all
        // 11 are stored.
        waitFor("stored catalogs") { COURSE_CATALOG_REPOSITORY.queryAll().size == 11 }
        main.showTab(2)
        waitFor("catalog pickers") { main.findViewById<View>(R.id.loopView1) != null && items(0).isNotEmpty() }
        return main.supportFragmentManager.findFragmentByTag("2") as UploadFragment
    }

    @Suppress("UNCHECKED_CAST")
    private fun items(level: Int) = LoopView::class.java.getDeclaredField("items").let { it.isAccessible = true; it.get(loops[level]) as List<String> }

    /** Drags a picker up by [rows] rows (down when negative). */
    private fun drag(level: Int, rows: Int) = loops[level].run {
        // An upward drag starts near the bottom edge and moves up by rows times 36 dp, so at
        // density 1 a three-row drag moves 108 px; 36 dp is taken as one picker row.
        val from = if (rows > 0) height - 10f else 10f
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to from - rows * 36 * resources.displayMetrics.density, MotionEvent.ACTION_UP to 0f)
            .forEach { (action, y) -> dispatchTouchEvent(MotionEvent.obtain(t, t, action, width / 2f, y, 0)) }
    }

    /** Types title and points, taps 选择视频 and hands the system picker's result (the file's uri) back. */
    private fun fillAndPick(video: File) {
        main.type(R.id.editTextForVideoTitle, "认识钟表")
        main.type(R.id.editTextForKnowledgePoint, "整点、半点")
        // The permission is granted first, so the click goes straight to the picker instead of
        // asking for it.
        shadowOf(main.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        main.click(R.id.actionSelectVideo)
        idle()
        // The picker is never really started: its intent is taken from the shadow and answered
        // with the video file's uri, as if the user had chosen it.
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "video/mp4", picker.action to picker.type)
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        idle()
    }

    @Test
    fun uploadsPickedVideoAsUnauditedCourse() {
        openUploadTab()
        val video = File(temp.root, "clock.mp4")
        // The ffmpeg command line makes a one-second 160x120 test pattern, so ffmpeg must be on
        // the PATH; exit code 0 means the file was written.
        assertEquals(0, ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=160x120:rate=10", video.path)
            .inheritIO().start().waitFor())
        fillAndPick(video)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.videoPreviewContainer).visibility)

        val buttonTexts = mutableSetOf<String>()
        // The button text passes through its progress states, so each value is collected to check
        // the 100% state after it is gone.
        main.findViewById<TextView>(R.id.actionUploadVideo).doAfterTextChanged { buttonTexts += it.toString() }
        main.click(R.id.actionUploadVideo)
        confirm()
        waitFor("course saved", 60) { dialog().isShowing && dialogText().contains("成功") }
        assertEquals("课程上传成功，管理员审核通过后将在首页显示。", dialogText())
        assertTrue(buttonTexts.contains("已上传 100%"))
        assertEquals("", main.text(R.id.editTextForVideoTitle))
        assertTrue(shadowOf(main.application).broadcastIntents.any { it.action == "com.garmevik.shengkaiclient.course_uploaded" })

        val course = serverRow("courses", "认识钟表", "Title")
        assertEquals("cat-math-p1 整点、半点 false", course.run { "${getString("CatalogID")} ${getString("KnowledgePoints")} ${getBoolean("IsAudit")}" })
        // The server holds the compressed video: an mp4 that is not the picked file's bytes.
        val stored = ApiServer.vodBytes(course.getString("VideoId") + ".mp4")!!
        // Bytes 4 to 7 of an MP4 file hold the ftyp box type.
        assertEquals("ftyp", String(stored, 4, 4))
        assertFalse(stored.contentEquals(video.readBytes()))

        main.showTab(0)
        waitFor("new course on home") { main.window.decorView.withText("认识钟表") != null }
    }

    @Test
    fun refusesEmptyTitleAndReportsVideoThatCannotBeCompressed() {
        openUploadTab()
        fillAndPick(temp.newFile("broken.mp4").apply { writeText("not a video") })
        val title = main.findViewById<EditText>(R.id.editTextForVideoTitle)
        title.setText("")
        // The shown-dialog count is taken before the click, so an unchanged count proves the empty
        // title stopped the upload before its confirm dialog.
        val dialogs = ShadowDialog.getShownDialogs().size
        main.click(R.id.actionUploadVideo)
        assertEquals("此项不能为空！", title.error)
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)

        title.setText("认识钟表")
        main.click(R.id.actionUploadVideo)
        confirm()
        waitFor("compression failure", 30) { dialogText().startsWith("视频压缩失败：") }
        // The dialog ends with the compressor's own error for a file that holds only text.
        assertTrue(dialogText().endsWith("Invalid data found when processing input"))
        assertTrue(main.findViewById<View>(R.id.actionUploadVideo).isEnabled)
        assertFalse(ApiServer.stateJson().contains("认识钟表"))
    }

    @Test
    fun catalogPickersFollowTheLevelsOfTheStoredCatalogs() {
        val upload = openUploadTab()
        assertEquals(listOf(listOf("数学", "语文", "经济", "理财"), listOf("小学数学", "初中数学"), listOf("一年级", "二年级")), (0..2).map { items(it) })
        // Each level starts on its first entry, so the deepest level's pick decides the selected
        // id.
        assertEquals("cat-math-p1", upload.getSelectedCatalogId())

        drag(0, 3) // 理财 has no sub-levels: it is the selected catalog itself
        // Three rows up moves the first picker from its first entry to its fourth. That entry has
        // no sub-levels, so the other pickers are empty and getOrElse gives an empty string for
        // them.
        assertEquals(listOf("理财", "", ""), (0..2).map { items(it).getOrElse(loops[it].selectedItem) { "" } })
        assertEquals("cat-finance", upload.getSelectedCatalogId())

        drag(0, -3)
        drag(1, 1)
        // Three rows back returns to the first entry, and one row up in level two picks its second
        // entry. Level three then refills with that entry's children and starts on the first.
        assertEquals(listOf("数学", "初中数学", "七年级"), (0..2).map { items(it)[loops[it].selectedItem] })
        assertEquals("cat-math-j1", upload.getSelectedCatalogId())
    }
}
