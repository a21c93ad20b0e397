package com.dalvaren.maoqiudaily.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

/**
 * Renders the "一周心情" sticker board into a shareable Bitmap card.
 *
 * The card shows a title with the pet's name and up to 12 stickers,
 * each drawn as one row inside a rounded outline.
 */
object PetMoodCardRenderer {

    fun render(
        stickers: List<String>,
        petName: String,
        accent: Int = Color.parseColor("#FF795D")
    ): Bitmap {
        // The card is 900 wide and at least 900 tall; it grows so that every drawn row fits with a
        // 48px margin below the last one.
        val width = 900
        val height = maxOf(900, 140 + stickers.take(12).size * 88 - 16 + 48)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        // Title
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent
            textSize = 48f
        }
        val title = "「$petName」的一周心情"
        canvas.drawText(title, 48f, 80f, titlePaint)

        val radius = 24f

        val cellPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accent
            style = Paint.Style.STROKE
            strokeWidth = 4f
        }
        val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.DKGRAY
            textSize = 36f
        }

        // One row per sticker, stacked downwards
        var top = 140f
        // Each row is 72px tall with a 16px gap, so row tops step by 88px starting at 140. Only
        // the first 12 stickers are drawn.
        stickers.take(12).forEach { sticker ->
            canvas.drawRoundRect(
                RectF(48f, top, width - 48f, top + 72f),
                radius, radius, cellPaint
            )
            // A baseline at top+48 puts the 36px text inside the 72px row. The text starts 24px in
            // from the box edge.
            canvas.drawText(sticker, 72f, top + 48f, emojiPaint)
            top += 88f
        }

        return bitmap
    }
}
