package com.dalvaren.maoqiudaily.ui.widget

import android.widget.ImageView
import androidx.annotation.DrawableRes
import coil.Coil
import coil.request.ImageRequest
import coil.transform.CircleCropTransformation
import coil.util.CoilUtils

/**
 * 宠物图片加载（Coil）：本地资源直接显示，远程/文件地址圆形裁剪加载。
 */
object PetImageLoader {

    /** 显示本地 drawable；先取消该 ImageView 上未完成的 Coil 请求，免得旧图晚到覆盖。 */
    fun loadLocal(imageView: ImageView, @DrawableRes drawableRes: Int) {
        CoilUtils.clear(imageView)
        imageView.setImageResource(drawableRes)
    }

    /** 圆形加载 url（网络地址或本地文件）；加载中与失败时显示 placeholderRes。 */
    fun loadCircle(imageView: ImageView, url: String, @DrawableRes placeholderRes: Int) {
        val request = ImageRequest.Builder(imageView.context)
            .data(url)
            .target(imageView)
            .crossfade(true)
            .placeholder(placeholderRes)
            .error(placeholderRes)
            .transformations(CircleCropTransformation())
            .build()
        Coil.imageLoader(imageView.context).enqueue(request)
    }
}
