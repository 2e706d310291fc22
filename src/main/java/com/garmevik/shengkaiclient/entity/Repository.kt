/*
 * Holds one lazily built repository of each kind; the first access runs its constructor, which
 * creates its table.
 */
package com.garmevik.shengkaiclient.entity

private const val TAG = "Repository"

val USER_INFO_REPOSITORY: UserInfoRepository by lazy {
    UserInfoRepository()
}

val COURSE_CATALOG_REPOSITORY: CourseCatalogRepository by lazy {
    CourseCatalogRepository()
}
