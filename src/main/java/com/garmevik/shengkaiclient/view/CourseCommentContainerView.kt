/*
 * A vertical list that fetches a course's comments, inflates one item view per top-level comment,
 * and lists each comment's replies beneath it, each reply with its own delete link. setCourseId
 * stores the course id and starts the fetch; its callback either renders the list or hands an
 * exception to the optional fallback. The reply and delete actions call the save or delete API
 * and, in that API's callback, call setCourseId again with the stored id, so the whole list is
 * rebuilt rather than patched in place.
 */
package com.garmevik.shengkaiclient.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.entity.UserInfoEntity
import com.garmevik.shengkaiclient.model.CourseCommentResponse
import com.garmevik.shengkaiclient.util.DensityUtils
import com.garmevik.shengkaiclient.util.apiDeleteComment
import com.garmevik.shengkaiclient.util.apiGetCourseComments
import com.garmevik.shengkaiclient.util.apiSaveComment
import com.garmevik.shengkaiclient.util.confirm
import com.garmevik.shengkaiclient.util.getTeacherInfo
import com.garmevik.shengkaiclient.util.loadAvatar
import com.garmevik.shengkaiclient.util.showTextAreaDialog
import com.garmevik.shengkaiclient.util.toast

class CourseCommentContainerView : LinearLayout {

    private lateinit var mLayoutInflater: LayoutInflater
    /**
     * Empty until setCourseId runs; the reply and delete callbacks reuse it to reload the same
     * course.
     */
    private var mCourseId: String = ""
    /**
     * Set once in the constructor; its id is passed to apiSaveComment when replying.
     */
    private lateinit var teacherInfo: UserInfoEntity

    /**
     * Inner, so bind can use the outer view's context, teacherInfo and mCourseId, and can call
     * setCourseId.
     */
    private inner class CommentItemViewHolder(val rootView: View) {

        val avatar: ImageView = rootView.findViewById(R.id.CourseCommentItem_StudentAvatar)
        val name: TextView = rootView.findViewById(R.id.CourseCommentItem_StudentName)
        val comment: TextView = rootView.findViewById(R.id.CourseCommentItem_StudentComment)
        val date: TextView = rootView.findViewById(R.id.CourseCommentItem_Date)
        val replyBtn: TextView = rootView.findViewById(R.id.CourseCommentItem_Reply)
        val deleteBtn: TextView = rootView.findViewById(R.id.CourseCommentItem_Delete)
        val replyContainer: LinearLayout = rootView.findViewById(R.id.CourseCommentItem_ReplyCommentContainer)

        fun bind(comment: CourseCommentResponse) {
            // With a null or empty avatar, the ImageView keeps whatever the item layout gives it.
            if (!comment.UserAvatar.isNullOrEmpty()) {
                loadAvatar(avatar, comment.UserAvatar)
            }
            name.text = comment.UserName
            this.comment.text = comment.Comment
            // Keeps only the text before the first space, so "A B" shows "A"; a null Date shows
            // "----".
            date.text = comment.Date?.split(" ")?.get(0) ?: "----"

            // The reply is saved with this comment's Id, along with the teacher id and course id.
            replyBtn.setOnClickListener { _ ->
                showTextAreaDialog(context, "回复 ${comment.UserName} 的留言") { _, text ->
                    apiSaveComment(teacherInfo.id, mCourseId, comment.Id, text) { _, _ ->
                        toast("回复成功！")
                        setCourseId(mCourseId)
                    }
                }
            }

            deleteBtn.setOnClickListener {
                confirm(context, message = "确认要删除这条留言吗？删除后此留言的所有回复内容也会被删除！") { _ ->
                    apiDeleteComment(comment.Id) { _, _ ->
                        toast("删除留言成功！")
                        setCourseId(mCourseId)
                    }
                }
            }

            // Cleared before adding, so running bind again on the same view cannot duplicate the
            // replies.
            replyContainer.removeAllViews()
            if (comment.Comments.isEmpty()) {
                replyContainer.visibility = View.GONE
            } else {
                replyContainer.visibility = View.VISIBLE
                // Each reply adds two rows: its "name: text" line, then a right-aligned delete
                // link.
                comment.Comments.forEach { cmt ->
                    replyContainer.addView(TextView(context).apply {
                        text = "${cmt.UserName}: ${cmt.Comment}"
                        textSize = 12f
                        setTextColor(Color.parseColor("#4A4A4A"))
                        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                    })
                    replyContainer.addView(TextView(context).apply {
                        text = "删除"
                        textSize = 12f
                        gravity = Gravity.END
                        setTextColor(Color.parseColor("#006EEE"))
                        // Wrapped in MarginLayoutParams so the 10dp top and bottom margins,
                        // converted to pixels by DensityUtils, can be set.
                        layoutParams = ViewGroup.MarginLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)).apply {
                            topMargin = DensityUtils.dp2px(10)
                            bottomMargin = DensityUtils.dp2px(10)
                        }
                        setOnClickListener {
                            // Uses the same confirm-then-reload path as the top-level delete, but
                            // passes the reply's own Id.
                            confirm(context, message = "确认要删除这条留言吗？删除后此留言的所有回复内容也会被删除！") { _ ->
                                apiDeleteComment(cmt.Id) { _, _ ->
                                    toast("删除留言成功！")
                                    setCourseId(mCourseId)
                                }
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Delegates with null attrs, which then takes the default defStyleAttr of 0.
     */
    constructor(context: Context) : this(context, null)
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL
        mLayoutInflater = LayoutInflater.from(context)
        teacherInfo = getTeacherInfo()
    }

    fun setCourseId(courseId: String, fallback: ((Exception) -> Unit)? = null) {
        mCourseId = courseId
        // When the result is null or empty, `fallback` runs. It gets the request's exception, or a
        // new one when there was none. An empty list also clears the views shown; an error keeps them.
        apiGetCourseComments(courseId) { data, e ->
            if (data.isNullOrEmpty()) {
                if (data != null) removeAllViews()
                fallback?.invoke(e ?: Exception("暂无留言"))
                return@apiGetCourseComments
            }
            // A non-empty result replaces every shown item.
            renderCommentList(data)
        }
    }

    private fun renderCommentList(response: List<CourseCommentResponse>) {
        // Each item is inflated with a null parent, so addView gives it this LinearLayout's
        // default layout params.
        removeAllViews()
        response.forEach { courseComment ->
            mLayoutInflater.inflate(R.layout.view_course_comment_item, null, false).also { view ->
                CommentItemViewHolder(view).bind(courseComment)
                addView(view)
            }
        }
    }

}
