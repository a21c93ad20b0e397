/*
 * Composes up to nine photos from content URIs onto a white 1080×1080 bitmap in one of three
 * layouts and stamps a right-aligned label in the bottom-right corner. render loads and shrinks
 * each photo and drops any that fail. It passes the rest to the chosen layout function, then draws
 * the watermark last so it sits over the photos. It returns null when no URIs are given or none of
 * them decode.
 */
package com.dalvaren.maoqiudaily.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 手机端拍立得拼贴 — 多张照片按模版合成一张 + 日期水印。
 *
 * 纯本地渲染，拿到这张图直接保存或分享即可。
 */
object PetCollageRenderer {

    enum class Template { GRID, SPLIT, FILM }

    fun render(
        context: Context,
        uris: List<Uri>,
        template: Template,
        accentColor: Int = Color.parseColor("#FF795D"),
        watermark: String? = null,
    ): Bitmap? {
        if (uris.isEmpty()) return null
        val size = 1080
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(out)
        c.drawColor(Color.WHITE)

        // Only the first nine URIs are read, and failed loads are dropped, so a layout can receive
        // fewer images than URIs, with later images moving up into earlier slots.
        val bitmaps = uris.take(9).mapNotNull { loadScaled(context, it, 360) }
        if (bitmaps.isEmpty()) return null

        when (template) {
            Template.GRID -> drawGrid(c, bitmaps, size)
            Template.SPLIT -> drawSplit(c, bitmaps, size)
            Template.FILM -> drawFilm(c, bitmaps, size)
        }
        drawWatermark(c, size, watermark ?: dateLabel(), accentColor)
        return out
    }

    /**
     * runCatching turns exceptions into null, and the bare returns exit loadScaled itself with
     * null when the stream or the decode gives nothing. A 4000×3000 photo gets ratio 0.09 and
     * becomes 360×270; photos already within maxSide come back unscaled.
     */
    private fun loadScaled(context: Context, uri: Uri, maxSide: Int): Bitmap? = runCatching {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        val src = input.use { BitmapFactory.decodeStream(it) } ?: return null
        val ratio = maxSide.toFloat() / maxOf(src.width, src.height).coerceAtLeast(1)
        if (ratio >= 1f) src else Bitmap.createScaledBitmap(src, (src.width * ratio).toInt(), (src.height * ratio).toInt(), true)
    }.getOrNull()

    private fun drawGrid(c: Canvas, images: List<Bitmap>, size: Int) {
        val padding = 8
        // Each cell is 360 px and inset 8 px on every side; index 5 lands in column 2, row 1, and
        // is drawn at x 728..1072, y 368..712.
        val cell = (size / 3)
        images.forEachIndexed { i, bmp ->
            val col = i % 3
            val row = i / 3
            if (row >= 3) return@forEachIndexed
            val dst = RectF(
                (col * cell + padding).toFloat(), (row * cell + padding).toFloat(),
                (col * cell + cell - padding).toFloat(), (row * cell + cell - padding).toFloat(),
            )
            // A null source rect stretches the whole bitmap into dst, so the photo's aspect ratio
            // is not kept.
            c.drawBitmap(bmp, null, dst, null)
        }
    }

    private fun drawSplit(c: Canvas, images: List<Bitmap>, size: Int) {
        val pad = 8
        // topH and bottomH both work out to 532: the top photo spans y 8..532, and the bottom pair
        // spans y 540..1064, each 528 px wide at x 8 and 544.
        val topH = (size / 2) - pad
        val bottomH = size - topH - pad * 2
        // 上半：第一张
        images.getOrNull(0)?.let { c.drawBitmap(it, null, RectF(pad.toFloat(), pad.toFloat(), (size - pad).toFloat(), topH.toFloat()), null) }
        // 下半：2 张横排
        val bottomImages = images.drop(1).take(2)
        val w = (size - pad * 3) / 2
        bottomImages.forEachIndexed { i, bmp ->
            val left = pad + i * (w + pad)
            c.drawBitmap(bmp, null, RectF(left.toFloat(), (topH + pad).toFloat(),
                (left + w).toFloat(), (topH + bottomH).toFloat()), null)
        }
    }

    private fun drawFilm(c: Canvas, images: List<Bitmap>, size: Int) {
        // 胶片条：最多 4 张纵排
        val stripWidth = size
        // Slots are 240 px high, with a 12 px gap left below each photo, so four end at 988 px,
        // clear of the bottom margin and the watermark.
        val slotH = (stripWidth - 120) / 4
        // Only the first four images are drawn, inset 40 px from the left and right edges.
        var y = 40f
        images.take(4).forEach { bmp ->
            val dst = RectF(40f, y, (stripWidth - 40f), y + slotH - 12f)
            c.drawBitmap(bmp, null, dst, null)
            y += slotH
        }
    }

    private fun drawWatermark(c: Canvas, size: Int, text: String, color: Int) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = 36f
            textAlign = Paint.Align.RIGHT
        }
        val pad = 32f
        // With the 32 px pad, the text's right edge and its baseline both sit at 1048.
        c.drawText(text, size - pad, size - pad, p)
    }

    private fun dateLabel(): String {
        val sdf = SimpleDateFormat("yyyy.MM.dd", Locale.getDefault())
        return sdf.format(Date())
    }
}
