/*
 * Checks the shareable outputs at the text and pixel level: PetReportExporter's health and growth
 * text and its share intent, PetMoodCardRenderer's card, and PetCollageRenderer's templates.
 * Records and photos are built by local helpers. Rendering uses Robolectric's native graphics
 * mode, so getPixel reads pixels that were really drawn.
 */
package com.dalvaren.maoqiudaily.offered

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.data.CareSchedule
import com.dalvaren.maoqiudaily.data.PetRecord
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.util.PetCollageRenderer
import com.dalvaren.maoqiudaily.util.PetMoodCardRenderer
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.dalvaren.maoqiudaily.util.PetReportExporter
import java.io.File
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** What the app offers to share: the text reports, the mood card and the photo collage. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareOutputTest : AppTestBase() {

    /**
     * Milliseconds in a day, used for schedule start times.
     */
    private val day = 86_400_000L

    /**
     * Subtracts n calendar days from now, so record times follow local calendar days.
     */
    private fun daysAgo(n: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -n) }.timeInMillis

    /**
     * Every record has the id r plus its age, pet b1 and type DIARY; only the time and the metrics
     * differ.
     */
    private fun record(daysAgo: Int, metrics: Map<String, Float> = emptyMap()) = PetRecord(
        "r$daysAgo", "b1", "DIARY", "DIARY", daysAgo(daysAgo),
        "t", "c", "NORMAL", emptyList(), emptyList(), "", metrics, false,
    )

    @Test
    fun reportsCountStreakOverdueAndWeightThenShare() {
        val profile = PetProfileStore.getCurrentProfile()!!
        // Days 0, 1 and 2 form the longest run, so the streak is 3; day 5 stands apart.
        val records = listOf(record(0), record(1), record(2), record(5))
        // s1 started 40 days ago on a 30-day interval and is not done, so it counts as overdue; s2
        // has the same dates but is done, and s3 starts today.
        val schedules = listOf(
            CareSchedule("s1", "b1", "VACCINE", "疫苗", System.currentTimeMillis() - 40 * day, 30, false),
            CareSchedule("s2", "b1", "VACCINE", "驱虫", System.currentTimeMillis() - 40 * day, 30, true),
            CareSchedule("s3", "b1", "VACCINE", "洗澡", System.currentTimeMillis(), 30, false),
        )
        val health = PetReportExporter.buildHealthSummary(profile, records, schedules, 2, 1)
        assertTrue(health, health.contains("档案：${profile.name}\n"))
        assertTrue(health, health.contains("最长连续：3 天\n"))
        assertTrue(health, health.contains("护理计划：3 项，逾期 1 项\n"))

        val weights = listOf(record(40, mapOf("weight" to 3f)), record(10, mapOf("weight" to 5f)),
            record(0, mapOf("weight" to 5.5f)))
        // The 40-day-old weight lies outside the window, so the change is 5.5 − 5.0 = 0.50 kg; a
        // null profile prints a dash.
        val growth = PetReportExporter.buildGrowthReport(null, weights, 4, 1)
        assertTrue(growth, growth.contains("档案：—\n"))
        assertTrue(growth, growth.contains("近30日体重变化：0.50 kg\n"))

        val host = launch(MainActivity::class.java).get()
        PetReportExporter.shareText(host, "健康小结", health)
        val chooser = shadowOf(host).nextStartedActivity
        // shareText wraps an ACTION_SEND plain-text intent that carries the report in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(health, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun moodCardDrawsTitleAndOneRowPerSticker() {
        val accent = Color.parseColor("#FF795D")
        val card = PetMoodCardRenderer.render(listOf("周一 😀 开心"), "汤圆")
        assertEquals(900, card.width)
        assertEquals(900, card.height)
        // Something non-white is drawn in the title band.
        assertTrue(hasColor(card, 48, 40, 400, 90) { it != Color.WHITE })
        // The first row's outline is drawn in the accent colour; no second row is drawn.
        assertEquals(accent, card.getPixel(900 - 48, 176))
        // Rows are 88 px apart starting at y 176, and they are sampled at x 852, which is 48 px
        // from the right edge.
        assertEquals(Color.WHITE, card.getPixel(900 - 48, 176 + 88))
        // Twelve stickers: the card grows so the last row is drawn.
        val tall = PetMoodCardRenderer.render(List(12) { "贴纸 $it" }, "汤圆")
        // The twelfth row sits at 176 + 11 × 88 = 1144, past the default 900 px height.
        assertEquals(accent, tall.getPixel(900 - 48, 176 + 11 * 88))
    }

    @Test
    fun collageDrawsPhotosIntoTemplateAndSkipsUnreadable() {
        val red = photo("red.png", Color.RED)
        val blue = photo("blue.png", Color.BLUE)
        val missing = Uri.fromFile(File(app.cacheDir, "missing.png"))

        val grid = PetCollageRenderer.render(app, listOf(red, missing, blue), PetCollageRenderer.Template.GRID, watermark = "2025.01.01")!!
        assertEquals(1080, grid.width)
        // x 180, 540 and 900 are the centres of three equal columns across 1080 px.
        assertEquals(Color.RED, grid.getPixel(180, 180))
        // The unreadable photo is dropped, so blue takes the second cell.
        assertEquals(Color.BLUE, grid.getPixel(540, 180))
        // Only two photos remain, so the third cell stays white.
        assertEquals(Color.WHITE, grid.getPixel(900, 180))
        // The watermark text marks the bottom-right corner.
        assertTrue(hasColor(grid, 800, 1000, 1060, 1060) { it != Color.WHITE })

        val split = PetCollageRenderer.render(app, listOf(red, blue), PetCollageRenderer.Template.SPLIT)!!
        assertEquals(Color.RED, split.getPixel(540, 270))
        // Split puts the first photo at the top and the second one lower left.
        assertEquals(Color.BLUE, split.getPixel(270, 800))

        // Film: the fourth photo fits above the watermark, with white below it.
        val green = photo("green.png", Color.GREEN)
        val film = PetCollageRenderer.render(app, listOf(red, blue, red, green), PetCollageRenderer.Template.FILM)!!
        assertEquals(Color.GREEN, film.getPixel(540, 770))
        assertEquals(Color.WHITE, film.getPixel(100, 1040))

        // No photos, or none readable, gives null rather than a blank bitmap.
        assertNull(PetCollageRenderer.render(app, emptyList(), PetCollageRenderer.Template.FILM))
        assertNull(PetCollageRenderer.render(app, listOf(missing), PetCollageRenderer.Template.FILM))
    }

    private fun photo(name: String, color: Int): Uri {
        val file = File(app.cacheDir, name)
        // A 40×30 solid-colour PNG in the cache dir, so every sampled pixel of its cell is that
        // colour after scaling.
        val bmp = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Uri.fromFile(file)
    }

    private fun hasColor(b: Bitmap, l: Int, t: Int, r: Int, btm: Int, test: (Int) -> Boolean): Boolean =
        (l until r).any { x -> (t until btm).any { y -> test(b.getPixel(x, y)) } }
}
