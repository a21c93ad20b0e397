/*
 * Shows the current pet's photos as a three-column grid and lets the user add photos from the
 * gallery or the camera. renderContent filters the base class's realPhotos to the profile's id,
 * puts the newest first, and switches the grid, the add button and the shared empty-state view.
 * Adding a photo goes through a bottom sheet, then through the camera permission request or the
 * content picker. Each path ends in savePhotoUri, which copies the image, stores a PetPhoto
 * through PetGateway and renders the page again. The three result launchers are registered as
 * fields so that they exist before the fragment starts, as the Activity Result API requires.
 */
package com.dalvaren.maoqiudaily.ui.daily

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.PetPhoto
import com.dalvaren.maoqiudaily.ui.profile.PetProfileWizardActivity
import com.dalvaren.maoqiudaily.ui.widget.PetEmptyStateView
import com.dalvaren.maoqiudaily.ui.widget.PetPageFragment
import com.dalvaren.maoqiudaily.util.PetGateway
import com.dalvaren.maoqiudaily.util.PetPhotoStorage
import com.dalvaren.maoqiudaily.util.PetProfileStore
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.UUID

class DiaryFragment : PetPageFragment() {

    private val adapter = PhotoGridAdapter()
    /**
     * Holds the output Uri between launching the camera and receiving its result. TakePicture
     * returns only a success flag, so the Uri has to be kept here.
     */
    private var pendingCameraUri: Uri? = null

    private val pickGallery =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) savePhotoUri(uri)
        }

    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            val uri = pendingCameraUri
            // The Uri is cleared before the result is checked. A cancelled shot then leaves no
            // stale Uri for the next attempt.
            pendingCameraUri = null
            if (ok && uri != null) savePhotoUri(uri)
        }

    private val cameraPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) launchCamera()
            else Toast.makeText(requireContext(), R.string.yy_album_camera_denied, Toast.LENGTH_SHORT).show()
        }

    override fun layoutRes(): Int = R.layout.fragment_diary

    override fun renderContent(view: View) {
        // With no profile the id becomes an empty string, and every check below treats that as "no
        // pet".
        val babyId = profile?.id.orEmpty()
        val rv = view.findViewById<RecyclerView>(R.id.rv_pet_photos)
        val fab = view.findViewById<FloatingActionButton>(R.id.fab_add_photo)

        // The layout manager and adapter are attached only on the first render. Later renders just
        // submit new items.
        if (rv.layoutManager == null) {
            rv.layoutManager = GridLayoutManager(requireContext(), 3)
            rv.adapter = adapter
        }

        // Photos with a blank url are dropped because the grid would have nothing to load for
        // them.
        val items = if (babyId.isBlank()) {
            emptyList()
        } else {
            realPhotos
                .filter { it.babyId == babyId && it.url.isNotBlank() }
                .sortedByDescending { it.timestamp }
        }
        adapter.submit(items)

        fab.visibility = if (babyId.isBlank()) View.GONE else View.VISIBLE
        fab.setOnClickListener {
            // The listener repeats the visibility rule, so it does nothing if babyId was blank
            // when this render ran.
            if (babyId.isBlank()) return@setOnClickListener
            showAddPhotoSheet()
        }

        // Album-empty means a pet exists but has no photos. In that case the grid is hidden and
        // the empty view is reused for the album message.
        val showAlbumEmpty = babyId.isNotBlank() && items.isEmpty()
        rv.visibility = if (showAlbumEmpty) View.GONE else View.VISIBLE

        // The first argument is true only when there is no profile. In that case the action opens
        // the profile wizard.
        setEmptyState(
            profile == null,
            R.drawable.img_empty_tab,
            R.string.yy_diary_flow_empty,
            R.string.yy_diary_flow_hint,
            R.string.pet_bar_create
        ) {
            startActivity(Intent(requireContext(), PetProfileWizardActivity::class.java))
        }

        val emptyView = view.findViewById<View>(R.id.empty_state)
        // This runs after setEmptyState, so these changes take effect for a pet with no photos.
        // When a pet has photos, the view is hidden.
        if (profile != null && showAlbumEmpty) {
            emptyView.visibility = View.VISIBLE
            (emptyView as? PetEmptyStateView)?.let { empty ->
                empty.bind(
                    R.drawable.img_empty_tab,
                    R.string.yy_album_empty_title,
                    R.string.yy_album_empty_hint,
                    R.string.yy_album_add_photo
                )
                empty.setOnActionClick { showAddPhotoSheet() }
            }
        } else if (profile != null) {
            emptyView.visibility = View.GONE
        }
    }

    private fun showAddPhotoSheet() {
        val sheet = BottomSheetDialog(requireContext())
        // The view is inflated without a parent because the dialog supplies its own container
        // through setContentView.
        val content = layoutInflater.inflate(R.layout.sheet_photo_source, null, false)
        content.findViewById<View>(R.id.btn_photo_camera).setOnClickListener {
            sheet.dismiss()
            // The camera opens only from the permission callback, so a denial shows a toast
            // instead.
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
        content.findViewById<View>(R.id.btn_photo_gallery).setOnClickListener {
            sheet.dismiss()
            pickGallery.launch("image/*")
        }
        sheet.setContentView(content)
        sheet.show()
    }

    private fun launchCamera() {
        // The second element of the returned pair is the Uri that the camera writes to.
        val pair = PetPhotoStorage.newCameraOutput(requireContext())
        pendingCameraUri = pair.second
        takePicture.launch(pair.second)
    }

    private fun savePhotoUri(source: Uri) {
        val babyId = profile?.id.orEmpty()
        if (babyId.isBlank()) return
        // When persistFromUri returns null, the original source Uri string is stored instead.
        val url = PetPhotoStorage.persistFromUri(requireContext(), source)
            ?: source.toString()
        // A random UUID gives each photo its own id. The current time becomes the timestamp the
        // grid sorts by, so a new photo appears first.
        val photo = PetPhoto(
            UUID.randomUUID().toString(),
            babyId,
            url,
            0,
            0,
            0,
            System.currentTimeMillis(),
            "",
            "album"
        )
        // The trailing lambda shows a toast and renders the page again, so the new photo shows up
        // in the grid.
        PetGateway.persist(
            block = { PetProfileStore.addPhoto(photo) }
        ) {
            Toast.makeText(requireContext(), R.string.yy_album_saved, Toast.LENGTH_SHORT).show()
            reloadAndRender()
        }
    }
}
