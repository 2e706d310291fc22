/*
 * Shows the student's main screen as a tab host with one tab per fragment class. The fragments,
 * tabImages and tabTexts arrays are read by the same index, so they must keep the same order and
 * length. The back key asks for confirmation before closing.
 */
package com.garmevik.shengkaiclient.student

import android.os.Bundle
import android.view.KeyEvent
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.util.confirm

import kotlinx.android.synthetic.main.activity_student_main.*
import kotlinx.android.synthetic.main.view_bottom_tab_item.view.*

class StudentMainActivity : AppCompatActivity() {

    private val fragments = arrayOf(
            StudentCourseFragment::class.java,
            StudentMyFragment::class.java
    )
    private val tabImages = arrayOf(
            R.drawable.ic_home,
            R.drawable.ic_my
    )

    private val tabTexts = arrayOf("课程", "我的")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_student_main)

        // setup must run before any addTab. android.R.id.tabcontent is the frame the selected
        // fragment is placed in.
        container.setup(this, supportFragmentManager, android.R.id.tabcontent)

        for (i in fragments.iterator().withIndex()) {
            // Each tab's tag is its index as a string, "0" or "1".
            val tabSpec = container.newTabSpec("${i.index}")
            tabSpec.setIndicator(provideTabView(i.index))
            container.addTab(tabSpec, fragments[i.index], null)
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirm(message = "确定要退出吗？") {
                finish()
            }
            // The back key is consumed so the activity only closes once the exit is confirmed
            return true
        }

        return super.onKeyDown(keyCode, event)
    }

    private fun provideTabView(index: Int): View {
        // Builds one indicator from the shared item layout, filled with the icon and label at the
        // same index.
        val tabItemView = layoutInflater.inflate(R.layout.view_bottom_tab_item, null)
        tabItemView.bottomTabItemIcon.setImageDrawable(ContextCompat.getDrawable(this, tabImages[index]))
        tabItemView.bottomTabItemText.text = tabTexts[index]
        return tabItemView
    }
}
