/*
 * The app's start on its host (`mvn -B test -Pstart`). Robolectric stands in for the phone: it
 * creates App from the manifest and launches the manifest's launcher activity; this run does what
 * the user and the system would do: agrees in the privacy dialog, goes through onboarding, waits out
 * the countdown into MainActivity, opens each of the five tabs and writes a PNG of each to
 * target/screens/. The backend stand-in (stubs/backend) runs on 127.0.0.1 and the app's base-URL
 * setting points at it.
 */
package start

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import com.dalvaren.maoqiudaily.R
import java.io.File
import java.time.Duration
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stub.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppStart {

    companion object {
        private lateinit var backend: BackendStub

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            backend = BackendStub.start()
            System.setProperty("maoqiu.api.base", backend.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = backend.stop()
    }

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun launch(intent: Intent) =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().visible()

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val splash = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).get()

        val privacy = ShadowDialog.getLatestDialog()
        privacy.findViewById<CheckBox>(R.id.cb_agree).performClick()
        privacy.findViewById<Button>(R.id.btn_agree).performClick()
        idle()

        val forResult = shadowOf(splash).nextStartedActivityForResult
        val onboarding = launch(forResult.intent).get()
        while (!onboarding.isFinishing) {
            onboarding.findViewById<View>(R.id.btn_onboarding_next).performClick()
            idle()
        }
        shadowOf(splash).receiveResult(forResult.intent, shadowOf(onboarding).resultCode, shadowOf(onboarding).resultIntent)

        idle(millis = 4000)
        val main = launch(shadowOf(splash).nextStartedActivity).get()
        idle()

        val screens = File("target/screens").apply { mkdirs() }
        val tabs = listOf("today" to R.id.tab_today, "checkin" to R.id.tab_checkin, "track" to R.id.tab_track,
            "diary" to R.id.tab_diary, "mine" to R.id.tab_mine)
        for ((name, id) in tabs) {
            main.findViewById<View>(id).performClick()
            // Images load on background threads (Coil) and post back to the main looper.
            repeat(30) { Thread.sleep(50); idle(millis = 50) }
            val root = main.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(screens, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: target/screens/$name.png")
        }
    }
}
