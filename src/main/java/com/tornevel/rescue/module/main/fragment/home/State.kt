package com.tornevel.rescue.module.main.fragment.home

/**
 * AppBarLayout滑动状态
 */
enum class State {
    EXPANDED,//展开状态
    COLLAPSED,//折叠状态
    /**
     * Any offset strictly between expanded and collapsed.
     */
    IDLE // 过程状态
}
