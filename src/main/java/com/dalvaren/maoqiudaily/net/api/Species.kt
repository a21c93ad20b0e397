/*
 * Plain string keys for cat, dog and the all-species filter.
 */
package com.dalvaren.maoqiudaily.net.api

/**
 * 物种字符串常量。
 */
object Species {
    const val CAT = "cat"
    const val DOG = "dog"

    /**
     * "全部"筛选值。
     */
    const val ALL = "all"
}
