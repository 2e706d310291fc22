/*
 * Hosts the teacher's four-tab bottom navigation. tabConfigs gives each tab its label, icon and
 * fragment class, and onCreate builds one tab per entry in list order, tagged by its index. The
 * Back key is intercepted to ask for confirmation before finishing.
 */
package com.garmevik.shengkaiclient.teacher

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.teacher.ui.home.HomeFragment
import com.garmevik.shengkaiclient.teacher.ui.my.MyFragment
import com.garmevik.shengkaiclient.teacher.ui.upload.UploadFragment
import com.garmevik.shengkaiclient.teacher.ui.users.UsersFragment
import com.garmevik.shengkaiclient.util.confirm

import kotlinx.android.synthetic.main.activity_teacher_main.*

class TeacherMainActivity : AppCompatActivity() {

    // Each Triple is (label, icon resource, fragment class); list order is tab order, and the
    // index becomes each tab's tag, so reordering changes the tags.
    private val tabConfigs = listOf(
        Triple("课程", R.drawable.ic_home, HomeFragment::class.java),
        Triple("用户", R.drawable.ic_users, UsersFragment::class.java),
        Triple("上传", R.drawable.ic_upload, UploadFragment::class.java),
        Triple("我的", R.drawable.ic_my, MyFragment::class.java)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teacher_main)

        // setup runs before any addTab, and the tab fragments are placed into the view with id
        // android.R.id.tabcontent.
        container.setup(this, supportFragmentManager, android.R.id.tabcontent)
        tabConfigs.indices.forEach {
            container.addTab(
                container.newTabSpec(it.toString()).apply {
                    setIndicator(provideTabView(it))
                }, tabConfigs[it].third, null
            )
        }
    }


    private fun provideTabView(index: Int): View {
        // The tab view is inflated without a parent because the tab host attaches it as the
        // indicator.
        val view = layoutInflater.inflate(R.layout.view_bottom_tab_item, null)
        view.findViewById<ImageView>(R.id.bottomTabItemIcon)
            .setImageDrawable(ContextCompat.getDrawable(this, tabConfigs[index].second))
        view.findViewById<TextView>(R.id.bottomTabItemText).text = tabConfigs[index].first
        return view
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Back is always consumed here, whatever the choice; the activity finishes only from the
        // confirm callback.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirm(message = "确定要退出吗？") {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
