/*
 * Builds a white elevated card that lists one catalog's courses: an optional catalog title row,
 * one inflated row per course, and a "more" row when the catalog is set and the list holds at
 * least 100 courses. All rows go into one inner vertical layout. Assigning courseCatalogResponse
 * detaches that layout, empties it and queues the title. Assigning courseList then appends the
 * course rows and attaches the layout to the card. Tapping a course row opens CourseDetailActivity
 * with the course's ID in the "ID" extra.
 */
package com.garmevik.shengkaiclient.view

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.entity.CourseCatalogEntity
import com.garmevik.shengkaiclient.model.TeacherCourseResponse
import com.garmevik.shengkaiclient.teacher.CourseDetailActivity
import com.garmevik.shengkaiclient.util.DensityUtils
import com.garmevik.shengkaiclient.util.formatTime
import com.garmevik.shengkaiclient.util.load
import com.garmevik.shengkaiclient.util.toast

class TeacherCourseCardView(context: Context) : CardView(context) {

    /**
     * Shared between both setters: it collects the title, course rows and more row, and becomes
     * the card's only child when addListView runs.
     */
    private val contentLinearLayout = LinearLayout(context)

    /**
     * Set this before courseList. The setter detaches every child, including contentLinearLayout,
     * which it empties and which is only attached again when courseList is assigned.
     */
    var courseCatalogResponse: CourseCatalogEntity? = null
        set(value) {
            field = value
            removeAllViews()
            contentLinearLayout.removeAllViews()
            addTitleView()
        }
    /**
     * Each assignment runs addListView, which appends rows to whatever the inner layout already
     * holds rather than replacing them.
     */
    var courseList = mutableListOf<TeacherCourseResponse>()
        set(value) {
            field = value
            addListView()
        }

    init {
        radius = 0f
        // The elevation is given in dp and converted to pixels, so the shadow looks the same on
        // every screen density.
        cardElevation = DensityUtils.dp2px(4).toFloat()
        setCardBackgroundColor(Color.WHITE)

        // 内部竖向布局，用于添加内部子 View
        run {
            contentLinearLayout.orientation = LinearLayout.VERTICAL
            contentLinearLayout.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        // 外边距
        run {
            // 16 dp left and right and 10 dp top and bottom, converted to pixels;
            // MarginLayoutParams is used so that updateMargin can later cast and edit them.
            val x = DensityUtils.dp2px(16)
            val y = DensityUtils.dp2px(10)
            val params = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(x, y, x, y)
            layoutParams = params
        }
    }

    /*
       传递参数 -1 表示不修改
    */
    fun updateMargin(
        left: Int = -1,
        top: Int = -1,
        right: Int = -1,
        bottom: Int = -1
    ) {
        // The cast only holds while layoutParams is still a MarginLayoutParams. Values are raw
        // pixels, not dp. For example, updateMargin(top = 0) keeps the left, right and bottom
        // margins and sets only the top to 0. Because -1 means "keep", a margin of -1 cannot be
        // set.
        val params = layoutParams as MarginLayoutParams
        params.setMargins(
            if (left == -1) params.leftMargin else left,
            if (top == -1) params.topMargin else top,
            if (right == -1) params.rightMargin else right,
            if (bottom == -1) params.bottomMargin else bottom
        )
    }


    private fun addTitleView() {
        // Without a catalog no title row is added, but addListView still adds the course rows.
        if (this.courseCatalogResponse == null)
            return

        val view = LayoutInflater.from(context)
            .inflate(R.layout.view_course_catalog, null, false)
        val courseCatalogName: TextView = view.findViewById(R.id.courseCatalogName)
        courseCatalogName.text = courseCatalogResponse?.name

        contentLinearLayout.addView(view)
    }

    private fun addListView() {
        this.courseList.forEach {
            val view = LayoutInflater.from(context)
                .inflate(R.layout.view_course_item, null, false)
            val imageView: ImageView = view.findViewById(R.id.CourseItem_VideoImage)
            val titleView: TextView = view.findViewById(R.id.CourseItem_VideoTitle)
            val catalogView: TextView = view.findViewById(R.id.CourseItem_VideoCatalog)
            val updateAtView: TextView = view.findViewById(R.id.CourseItem_VideoUpdateAt)
            val noAuditView: TextView = view.findViewById(R.id.CourseItem_NoAudit)

            // 点击打开课程详情
            view.setOnClickListener { _ ->
                val bundle = Bundle()
                // The listener captures this iteration's course, so each row opens its own course
                // ID.
                bundle.putString("ID", it.ID)
                val intent = Intent(context, CourseDetailActivity::class.java)
                intent.putExtras(bundle)
                context.startActivity(intent)
            }
            imageView.load(it.VideoPoster)
            titleView.text = it.Title
            // The "no audit" label is shown only for courses whose IsAudit is false.
            noAuditView.visibility = if (it.IsAudit) GONE else VISIBLE
            catalogView.text = it.KnowledgePoints
            updateAtView.text = it.CreateTime.formatTime()

            contentLinearLayout.addView(view)
        }
        // The more row is appended before the inner layout is attached, so it always sits below
        // the last course.
        addMoreView()
        addView(contentLinearLayout)
    }

    private fun addMoreView() {
        // A list of 99 courses shows no more row; a list of 100 shows it, as long as a catalog is
        // set.
        if (this.courseCatalogResponse == null || this.courseList.isNullOrEmpty() || this.courseList.size < 100)
            return

        val view = LayoutInflater.from(context)
            .inflate(R.layout.view_course_more, null, false)
        view.setOnClickListener {
            "更多：${courseCatalogResponse?.name}".toast()
        }
        contentLinearLayout.addView(view)
    }

}
