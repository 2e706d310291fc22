/*
 * Shows a course's comments as a list: setCourseId stores the id, fetches the comments and hands a
 * non-empty result to the inner adapter, which copies it and redraws every row. Each row's holder
 * fills in the author, text, date and a nested list of replies. It also wires reply and delete
 * buttons whose confirm actions show a toast and call setCourseId again with the stored id to
 * reload the list. The stored course id is state shared between the view and its holders, so
 * setCourseId must run before any button action reloads.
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

import androidx.recyclerview.widget.RecyclerView

import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.model.CourseCommentResponse
import com.garmevik.shengkaiclient.util.DensityUtils
import com.garmevik.shengkaiclient.util.apiGetCourseComments
import com.garmevik.shengkaiclient.util.loadAvatar
import com.garmevik.shengkaiclient.util.showAlertDialog
import com.garmevik.shengkaiclient.util.showTextAreaDialog
import com.garmevik.shengkaiclient.util.toast

class CourseCommentRecyclerView : RecyclerView {
  /**
   * Kept so holders can reload the same course after a reply or delete; it stays empty until
   * setCourseId runs.
   */
  private var mCourseId: String = ""

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

  constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
    layoutManager = FullyLinearLayoutManager(context)
    adapter = CommentItemRecyclerViewAdapter(context)
  }

  /**
   * The result arrives through a callback. A null or empty list goes to fallback with the call's
   * error or, when there is none, a new exception with a no-comments message, and the adapter is
   * left unchanged in that case.
   */
  fun setCourseId(courseId: String, fallback: ((Exception?) -> Unit)? = null) {
    mCourseId = courseId
    apiGetCourseComments(courseId) { commentList, e ->
      if (commentList == null || commentList.isEmpty())
        fallback?.invoke(e ?: Exception("暂无留言"))
      else {
        (adapter as CommentItemRecyclerViewAdapter?)?.setCommentList(commentList)
      }
    }
  }

  private inner class CommentItemRecyclerViewAdapter(val context: Context) : RecyclerView.Adapter<CommentItemRecyclerViewHolder>() {
    /**
     * The adapter's own copy of the comments; setCommentList replaces its contents in place rather
     * than keeping the caller's list.
     */
    private val mCommentList: MutableList<CourseCommentResponse> = mutableListOf()
    private var mLayoutInflater = LayoutInflater.from(context)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentItemRecyclerViewHolder {
      return CommentItemRecyclerViewHolder(mLayoutInflater.inflate(R.layout.view_course_comment_item, parent, false))
    }

    override fun getItemCount(): Int {
      return mCommentList.size
    }

    /**
     * A null argument just clears the list, and notifyDataSetChanged then redraws every row
     * without diffing.
     */
    fun setCommentList(comments: List<CourseCommentResponse>? = null) {
      mCommentList.clear()
      comments?.let {
        mCommentList.addAll(it)
      }
      notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: CommentItemRecyclerViewHolder, position: Int) {
      holder.bind(mCommentList[position])
    }
  }

  inner class CommentItemRecyclerViewHolder(val rootView: View) :
    RecyclerView.ViewHolder(rootView) {
    val avatar: ImageView = rootView.findViewById(R.id.CourseCommentItem_StudentAvatar)
    val name: TextView = rootView.findViewById(R.id.CourseCommentItem_StudentName)
    val comment: TextView = rootView.findViewById(R.id.CourseCommentItem_StudentComment)
    val date: TextView = rootView.findViewById(R.id.CourseCommentItem_Date)
    val replyBtn: TextView = rootView.findViewById(R.id.CourseCommentItem_Reply)
    val deleteBtn: TextView = rootView.findViewById(R.id.CourseCommentItem_Delete)
    val replyContainer: LinearLayout = rootView.findViewById(R.id.CourseCommentItem_ReplyCommentContainer)
    fun bind(comment: CourseCommentResponse) {
      // A holder hidden by a delete may be reused for another comment.
      rootView.visibility = View.VISIBLE
      // A null or empty avatar skips loading, leaving whatever image the reused view already
      // shows.
      comment.UserAvatar?.let {
        if (it.isNotEmpty()) {
          avatar.loadAvatar(comment.UserAvatar)
        }
      }
      this.name.text = comment.UserName
      this.comment.text = comment.Comment
      // Keeps only the text before the first space, so a date-time value shows just its date part;
      // a null date shows dashes.
      this.date.text = comment.Date?.split(" ")?.get(0) ?: "----"


      // 回复此条评论
      replyBtn.setOnClickListener {
        showTextAreaDialog(context, "回复 ${comment.UserName} 的留言") { dialog, input ->
          toast("回复 ${comment.Id} 内容：$input")
          // Reloads without a fallback, so a failed or empty reload shows nothing to the user.
          setCourseId(mCourseId)
          invalidate()
        }
      }
      // 删除此条评论
      deleteBtn.setOnClickListener {
        showAlertDialog(context, "确认要删除这条留言吗？") { _ ->
          toast("删除留言 ${comment.Id} 成功！")
          setCourseId(mCourseId)
          invalidate()
          // Hides this row at once while the reload is still in flight.
          rootView.visibility = View.GONE
        }
      }

      replyContainer.apply {
        removeAllViews()

        if (comment.Comments.isEmpty()) {
          visibility = View.GONE
          // Because apply is inline, this return leaves bind itself, not only the apply block.
          return
        }
        visibility = View.VISIBLE

        // Each reply adds two children, its text and a delete label, so three replies give six
        // views in the container.
        for (item in comment.Comments) {
          val view = TextView(this@CourseCommentRecyclerView.context).apply {
            text = "${item.UserName}: ${item.Comment}"
            textSize = 12f
            setTextColor(Color.parseColor("#4A4A4A"))
            layoutParams = LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.WRAP_CONTENT
            )
          }

          val cancel = TextView(this@CourseCommentRecyclerView.context).apply {
            text = "删除"
            textSize = 12f
            gravity = Gravity.END
            setTextColor(Color.parseColor("#006EEE"))
            layoutParams = ViewGroup.MarginLayoutParams(
              LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
              )
            ).apply {
              topMargin = DensityUtils.dp2px(10)
              bottomMargin = DensityUtils.dp2px(10)
            }
            // Only shows a toast with the reply id.
            setOnClickListener {
              toast("删除回复 ${item.Id}")
            }
          }

          addView(view)
          addView(cancel)
        }
      }

    }
  }
}
