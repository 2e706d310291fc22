/*
 * Gives teacher-side fragments a shared skeleton: onCreateView hands view creation to setRootView,
 * and onViewCreated then passes that root to initView and afterwards calls initData, so subclasses
 * have their views bound before any data loads. The context and the teacher info are both resolved
 * lazily on first access and kept from then on.
 */
package com.garmevik.shengkaiclient.teacher.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.garmevik.shengkaiclient.entity.UserInfoEntity
import com.garmevik.shengkaiclient.teacher.TeacherMainActivity

abstract class BaseFragment : Fragment() {
    /**
     * 上下文，公共方法获取
     */
    val mContext: Context by lazy {
        // Resolved once on first access and cached. With no activity, requireContext is used;
        // otherwise the host activity is cast to TeacherMainActivity.
        if (activity == null)
            requireContext()
        else
            activity!! as TeacherMainActivity
    }

    /**
     * 老师信息
     */
    val teacherInfo: UserInfoEntity by lazy {
        // Read from the shared value once, on first access, and kept for the fragment's lifetime.
        com.garmevik.shengkaiclient.util.teacherInfo
    }

    /**
     * 保证onCreateView线程安全
     * @param inflater LayoutInflater
     * @param container ViewGroup?
     * @param savedInstanceState Bundle?
     *
     */
    @Synchronized
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Subclasses build the root here, and it must be non-null.
        return setRootView(inflater, container, savedInstanceState)
    }

    /**
     * 初始化视图+初始化数据
     * @param view View
     * @param savedInstanceState Bundle?
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        // Runs after initView, so it can use views bound there.
        initData()
    }

    abstract fun setRootView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    abstract fun initView(root: View)

    /**
     * Does nothing by default; override it to load data.
     */
    open fun initData() { }
}
