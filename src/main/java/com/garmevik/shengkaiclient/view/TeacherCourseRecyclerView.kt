/*
 * Shows courses as a vertical scrolling list with divider lines between rows. Callers pass data
 * through setCourseList. The adapter copies it into its own list and redraws every row. Each row
 * shows the poster, the title, the shortened knowledge points and the formatted creation time.
 * Tapping a row shows a toast with the course title.
 */
package com.garmevik.shengkaiclient.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.model.TeacherCourseResponse
import com.garmevik.shengkaiclient.util.cutString
import com.garmevik.shengkaiclient.util.formatTime
import com.garmevik.shengkaiclient.util.load
import com.garmevik.shengkaiclient.util.toast

class TeacherCourseRecyclerView(
    context: Context,
    val courseCatalogId: Long
) : RecyclerView(context) {

    init {
        // 课程列表
        layoutManager = LinearLayoutManager(context).apply {
            orientation = RecyclerView.VERTICAL
        }

        // This tells RecyclerView that adapter content changes do not change its own size, so it
        // can skip a full relayout on updates.
        setHasFixedSize(true)
        adapter = TeacherCourseRecyclerViewAdapter()
        addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        // Turns off the overscroll glow at the list edges.
        overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * The cast holds because init installs this adapter; it would fail if another adapter were set
     * on the view.
     */
    fun setCourseList(courseList: List<TeacherCourseResponse>) {
        (adapter as TeacherCourseRecyclerViewAdapter).setCourseList(courseList)
    }

    inner class TeacherCourseRecyclerViewAdapter :
        RecyclerView.Adapter<TeacherCourseRecyclerViewHolder>() {

        /**
         * This is a private copy, so later changes to the caller's list stay hidden until
         * setCourseList is called again.
         */
        private val courseList = mutableListOf<TeacherCourseResponse>()

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): TeacherCourseRecyclerViewHolder {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.view_course_item, parent, false)
            return TeacherCourseRecyclerViewHolder(view)
        }

        fun setCourseList(courseList: List<TeacherCourseResponse>) {
            this.courseList.clear()
            this.courseList.addAll(courseList)
            // Every visible row is rebound, and no item animations run.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = courseList.size


        override fun onBindViewHolder(
            holder: TeacherCourseRecyclerViewHolder,
            position: Int
        ) {
            val course = courseList[position]

            // The listener is replaced on every bind, so a recycled holder toasts the title of the
            // course it now shows.
            holder.rootView.setOnClickListener {
                "点击：${course.Title}".toast()
            }
            holder.imageView.load(course.VideoPoster)
            holder.courseTitle.text = course.Title
            holder.courseCatalogName.text = course.KnowledgePoints.cutString()
            holder.courseUpdateTime.text = course.CreateTime.formatTime()
        }

    }

    /**
     * Views are looked up once when the holder is created, so binding a recycled row needs no
     * findViewById calls.
     */
    inner class TeacherCourseRecyclerViewHolder(val rootView: View) :
        RecyclerView.ViewHolder(rootView) {
        internal val imageView: ImageView = rootView.findViewById(R.id.CourseItem_VideoImage)
        internal val courseTitle: TextView = rootView.findViewById(R.id.CourseItem_VideoTitle)
        internal val courseCatalogName: TextView = rootView.findViewById(R.id.CourseItem_VideoCatalog)
        internal val courseUpdateTime: TextView = rootView.findViewById(R.id.CourseItem_VideoUpdateAt)
    }
}
