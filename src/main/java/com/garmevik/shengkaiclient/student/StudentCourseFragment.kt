/*
 * Shows a student's course screen: a banner slider on top and a two-column grid of courses grouped
 * under tabs, one tab per entry in the course reply. Every load goes through a Handler message.
 * onViewCreated and pull-to-refresh post it, and the handler shows the spinner and calls init,
 * which sends the banner and course requests. The course reply fills courseList and rebuilds the
 * tabs. Selecting a tab swaps in an adapter for the list at the same index, so tab positions and
 * courseList indices must stay aligned. A banner reply restarts a timer that steps the slider
 * until the fragment pauses or the slider is hidden.
 */
package com.garmevik.shengkaiclient.student

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.garmevik.shengkaiclient.R
import com.garmevik.shengkaiclient.util.AppBannerResponse
import com.garmevik.shengkaiclient.util.StudentCourseItem
import com.garmevik.shengkaiclient.util.apiGetAppBanners
import com.garmevik.shengkaiclient.util.apiGetStudentCourses
import com.garmevik.shengkaiclient.util.load
import com.garmevik.shengkaiclient.view.SwipeRefreshLayout2

// Handler message that triggers a reload of banners and courses
private const val MSG_LOAD_COURSE_LIST = 0x1000

class StudentCourseFragment : Fragment() {
    /**
     * Built during fragment construction, so it posts to that thread's looper. Returning true
     * marks the message as handled; any other message is passed on.
     */
    private val mHandler = Handler {
        when (it.what) {
            MSG_LOAD_COURSE_LIST -> {
                // The initial load from onViewCreated also goes through here, so the spinner shows
                // on first display as well as on pull-to-refresh.
                // A load still queued when the student leaves the tab finds no view: it is dropped.
                (view ?: return@Handler true).findViewById<SwipeRefreshLayout2>(R.id.swipeRefreshLayout).isRefreshing =
                    true
                init();
                true
            }
            else -> false
        }
    }

    /**
     * Shows one tab's courses. It is inner so its holders can reach the fragment's context.
     */
    inner class TeacherCourseAdapter(private val courseList: List<StudentCourseItem>) :
        RecyclerView.Adapter<TeacherCourseViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TeacherCourseViewHolder =
            TeacherCourseViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.view_student_course_item, parent, false
                )
            )

        override fun onBindViewHolder(holder: TeacherCourseViewHolder, position: Int) =
            holder.bind(courseList[position])

        override fun getItemCount(): Int = courseList.size
    }

    inner class TeacherCourseViewHolder(private val rootView: View) :
        RecyclerView.ViewHolder(rootView) {
        @SuppressLint("SetTextI18n")
        internal fun bind(courseItem: StudentCourseItem) {
            // Opens the detail screen with the course ID under the "ID" extra. When the fragment
            // has no context, such as when it is detached, the click does nothing.
            rootView.setOnClickListener {
                context?.let {
                    val bundle = Bundle()
                    bundle.putString("ID", courseItem.ID);
                    it.startActivity(
                        Intent(
                            it,
                            StudentCourseDetailActivity::class.java
                        ).also { i -> i.putExtras(bundle) }
                    )
                }
            }
            load(rootView.findViewById<ImageView>(R.id.courseImage), courseItem.VideoPoster)
            rootView.findViewById<TextView>(R.id.courseTitle).text = courseItem.Title
            rootView.findViewById<TextView>(R.id.courseDate).text = courseItem.CreateTime
        }
    }

    /**
     * One list per tab, in tab order: entry i feeds the tab at position i.
     */
    private var courseList: MutableList<List<StudentCourseItem>> = mutableListOf()
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_student_course, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The grid shows two courses per row.
        requireView().findViewById<RecyclerView>(R.id.teacherCourseList).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.teacherCourseList).layoutManager =
            GridLayoutManager(requireContext(), 2)

        // Keeps up to 10 banner pages on each side of the current one bound, so their images are
        // loaded before the slider reaches them.
        requireView().findViewById<ViewPager2>(R.id.bannerSliderViewPager).offscreenPageLimit = 10;
        requireView().findViewById<TabLayout>(R.id.teacherNameTab)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // TabLayout selects the first tab added to an empty layout. Each rebuild in
                    // init therefore renders tab 0 here without a tap.
                    tab?.position?.let { renderCourseList(it) }
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) = Unit
                override fun onTabReselected(tab: TabLayout.Tab?) = Unit

            })
        requireView().findViewById<SwipeRefreshLayout2>(R.id.swipeRefreshLayout)
            .setOnRefreshListener {
                // Queued with a short delay instead of running inside the refresh callback.
                mHandler.sendEmptyMessageDelayed(MSG_LOAD_COURSE_LIST, 10)
            }
        mHandler.sendEmptyMessage(MSG_LOAD_COURSE_LIST)
    }

    /**
     * Sends both requests and then turns the spinner off at once, not from either reply callback.
     */
    private fun init() {
        apiGetAppBanners { data, error ->
            // A reply that arrives after the student has left this tab finds no view: it is dropped.
            view ?: return@apiGetAppBanners
            if (error == null && data != null) {
                // Starting at -1 makes the first tick land on page 0. With 3 banners the ticks
                // show pages 0, 1, 2, 0, and so on.
                bannerCur = -1
                bannerMax = data.size
                // Cancelling first restarts the 24-hour countdown from full, whether or not a
                // timer was already running.
                bannerTimer.cancel()
                bannerTimer.start()
                requireView().findViewById<ViewPager2>(R.id.bannerSliderViewPager).visibility = View.VISIBLE
                requireView().findViewById<ViewPager2>(R.id.bannerSliderViewPager).adapter =
                    AppBannerViewAdapter(data)
            } else {
                // Once the slider is hidden, the next tick cancels the timer; a later successful
                // load shows it again.
                requireView().findViewById<ViewPager2>(R.id.bannerSliderViewPager).visibility =
                    View.GONE
            }
        }
        apiGetStudentCourses { data, error ->
            view ?: return@apiGetStudentCourses
            data?.let {
                // Cleared together with the tabs so that stale lists never sit under new tab
                // positions.
                courseList.clear()
                requireView().findViewById<TabLayout>(R.id.teacherNameTab).removeAllTabs()
                // Each entry gives a tab label and its course list.
                data.forEach { (name, list) ->
                    courseList.add(list)
                    requireView().findViewById<TabLayout>(R.id.teacherNameTab).addTab(
                        requireView().findViewById<TabLayout>(R.id.teacherNameTab).newTab()
                            .setText(name)
                    )
                }
            }
        }
        requireView().findViewById<SwipeRefreshLayout2>(R.id.swipeRefreshLayout).isRefreshing = false
    }

    /**
     * The position must be within courseList. This holds because tabs and lists are rebuilt
     * together.
     */
    private fun renderCourseList(position: Int) {
        requireView().findViewById<RecyclerView>(R.id.teacherCourseList).adapter =
            TeacherCourseAdapter(courseList[position])
    }

    inner class AppBannerViewHolder(private val rootView: View) :
        RecyclerView.ViewHolder(rootView) {
        @SuppressLint("SetTextI18n")
        internal fun bind(imageUrl: String) {
            load(rootView.findViewById<ImageView>(R.id.bannerImageView), imageUrl)
        }
    }

    /**
     * One slider page per banner, each showing that banner's image.
     */
    inner class AppBannerViewAdapter(private val imageList: List<AppBannerResponse>) :
        RecyclerView.Adapter<AppBannerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppBannerViewHolder =
            AppBannerViewHolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.view_banner_image, parent, false
                )
            )

        override fun onBindViewHolder(holder: AppBannerViewHolder, position: Int) =
            holder.bind(imageList[position].ImageUrl)

        override fun getItemCount(): Int = imageList.size
    }

    /**
     * Banner count from the last successful banner reply. Below 2, the timer stops on its next
     * tick.
     */
    private var bannerMax = 0
    /**
     * Index of the page shown last. It runs from -1 up to bannerMax - 1.
     */
    private var bannerCur = -1

    // Advances the banner slider every 5 seconds while it is visible
    private val bannerTimer = object : CountDownTimer(24L * 3600L * 1000L, 5000) {
        // Scrolling only happens while the slider is visible and there are at least two pages to
        // cycle. Otherwise the timer stops itself.
        override fun onTick(millisUntilFinished: Long) {
            val bannerSliderViewPager =
                requireView().findViewById<ViewPager2>(R.id.bannerSliderViewPager)
            if (bannerSliderViewPager.visibility == View.VISIBLE && bannerMax >= 2) {
                bannerCur++
                if (bannerCur >= bannerMax) bannerCur = 0
                requireView().findViewById<ViewPager2>(R.id.bannerSliderViewPager)
                    .setCurrentItem(bannerCur, true)
            } else {
                this.cancel()
            }
        }

        // After 24 hours the ticks simply stop until the next banner reply restarts the timer.
        override fun onFinish() = Unit

    }

    /**
     * Stops the slider when the fragment pauses. Only a later successful banner reply, from a
     * refresh or a new view, starts it again.
     */
    override fun onPause() {
        super.onPause()
        bannerTimer.cancel()
    }
}
