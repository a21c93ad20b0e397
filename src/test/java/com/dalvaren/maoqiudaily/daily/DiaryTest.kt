/*
 * Drives the Diary tab of MainActivity under Robolectric. Each test opens the add-photo sheet
 * through pick and answers the request the app started with a result. assertSaved then checks that
 * the pet's photo list grew by one and that its newest entry is a file under files/photos holding
 * exactly the bytes of shot. It also checks that the grid shows the new count. The starting count
 * is read in openDiary, so the checks hold however many photos the pet already had.
 */
package com.dalvaren.maoqiudaily.daily

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.util.PetProfileStore
import java.io.ByteArrayInputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Diary tab in MainActivity: a photo from the gallery and one from the camera, kept under files/photos. */
class DiaryTest : AppTestBase() {

    private lateinit var main: MainActivity
    private lateinit var babyId: String
    /**
     * Photo count of the current pet before the test acts; assertSaved expects exactly one more.
     */
    private var before = 0
    /**
     * The saved copy must equal these bytes byte for byte, whichever route brought them in.
     */
    private val shot = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3, 0xFF.toByte(), 0xD9.toByte())

    @Before
    fun openDiary() {
        main = launch(MainActivity::class.java).get()
        main.findViewById<View>(R.id.tab_diary).performClick()
        idle()
        babyId = PetProfileStore.getCurrentProfile()!!.id
        before = PetProfileStore.getPhotos(babyId).size
    }

    private fun page(): View = main.supportFragmentManager.findFragmentByTag("tag_diary")!!.requireView()

    /** Opens the add-photo sheet, picks [source] and returns the request the app started for its result. */
    private fun pick(source: Int): Intent {
        page().findViewById<View>(R.id.fab_add_photo).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(source).performClick()
        idle()
        // Returns the Intent of the activity started for a result, so the test can check its
        // action and later answer that same request with receiveResult.
        return shadowOf(main).nextStartedActivityForResult.intent
    }

    /** The newest photo is a file:// copy under files/photos holding [shot], and the grid lists it. */
    private fun assertSaved() {
        idle(400)
        val photos = PetProfileStore.getPhotos(babyId)
        assertEquals(before + 1, photos.size)
        // photos.first() is taken as the newest entry; its url must parse to a Uri with a file
        // path, or path!! fails.
        val file = File(Uri.parse(photos.first().url).path!!)
        assertEquals(File(app.filesDir, "photos"), file.parentFile)
        assertArrayEquals(shot, file.readBytes())
        assertEquals(before + 1, page().findViewById<RecyclerView>(R.id.rv_pet_photos).adapter!!.itemCount)
    }

    @Test
    fun photoFromGalleryIsCopiedAndListed() {
        val picked = Uri.parse("content://media/external/images/media/7")
        // Serves shot for the picked content Uri, so the app has bytes to read when it copies the
        // pick.
        shadowOf(app.contentResolver).registerInputStream(picked, ByteArrayInputStream(shot))
        val request = pick(R.id.btn_photo_gallery)
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        assertSaved()
    }

    @Test
    fun photoFromCameraIsTakenThroughFileProviderAndListed() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val request = pick(R.id.btn_photo_camera)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val output = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.dalvaren.maoqiudaily.fileprovider", output.authority)
        // The camera writes its shot into the Uri it was given.
        app.contentResolver.openOutputStream(output)!!.use { it.write(shot) }
        // The result carries no data Intent, so the saved bytes can only come from the output Uri
        // the app handed to the camera.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null)
        assertSaved()
    }
}
