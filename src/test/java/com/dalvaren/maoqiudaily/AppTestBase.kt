package com.dalvaren.maoqiudaily

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.dalvaren.maoqiudaily.net.http.NetworkManager
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.backend.BackendStub

/**
 * Robolectric creates App from the manifest before each test; this starts the backend stand-in on
 * 127.0.0.1 and points the app's base-URL setting at it (NetworkManager keeps its first init, so it
 * is reset and initialised again with the setting).
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {

    protected lateinit var backend: BackendStub

    protected val app: App get() = RuntimeEnvironment.getApplication() as App

    @Before
    fun startBackend() {
        backend = BackendStub.start()
        System.setProperty("maoqiu.api.base", backend.baseUrl)
        NetworkManager.resetForTest()
        NetworkManager.init(app)
    }

    @After
    fun stopBackend() = backend.stop()

    /** Runs what the main looper has due, after moving its clock on by [millis]. */
    protected fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Lets background work (network, Coil) finish and post back, until [done] or a timeout. */
    protected fun waitUntil(timeoutMillis: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle(20)
        }
    }

    protected fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): ActivityController<T> =
        Robolectric.buildActivity(type, intent).setup().visible()
}
