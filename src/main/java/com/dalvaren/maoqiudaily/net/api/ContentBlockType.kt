/*
 * Plain strings rather than an enum, so an unknown type value still parses.
 */
package com.dalvaren.maoqiudaily.net.api

/** 详情块的 type 取值常量。 */
object ContentBlockType {
    const val HEADING = "heading"
    const val PARAGRAPH = "paragraph"
    const val IMAGE = "image"
}
