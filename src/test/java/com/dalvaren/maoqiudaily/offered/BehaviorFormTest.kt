/*
 * Starts BehaviorFormActivity through its intent factory, fills its four fields, saves, and checks
 * the stored record and the activity's result. resolveActivity first shows the intent points at an
 * activity the package declares.
 */
package com.dalvaren.maoqiudaily.offered

import android.app.Activity
import android.view.View
import android.widget.EditText
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.ui.daily.BehaviorFormActivity
import com.dalvaren.maoqiudaily.util.PetProfileStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** ui.daily.BehaviorFormActivity, started through its offered intent(...). */
class BehaviorFormTest : AppTestBase() {

    @Test
    fun savesBehaviorRecordAndFinishes() {
        val babyId = PetProfileStore.getCurrentProfile()!!.id
        val intent = BehaviorFormActivity.intent(app, babyId)
        assertNotNull(app.packageManager.resolveActivity(intent, 0))
        val activity = launch(BehaviorFormActivity::class.java, intent).get()
        activity.findViewById<EditText>(R.id.et_behavior_type).setText("吠叫")
        activity.findViewById<EditText>(R.id.et_behavior_scene).setText("门铃")
        activity.findViewById<EditText>(R.id.et_behavior_handle).setText("转移注意")
        activity.findViewById<EditText>(R.id.et_behavior_trend).setText("减轻")
        activity.findViewById<View>(R.id.btn_behavior_save).performClick()
        idle(400)

        // single fails if no BEHAVIOR record, or more than one, was stored.
        val saved = PetProfileStore.getRecords(babyId).single { it.category == "BEHAVIOR" }
        assertEquals("吠叫", saved.title)
        // The type becomes the title, scene and handling are joined with " · " as content, and the
        // trend becomes the only tag.
        assertEquals("门铃 · 转移注意", saved.content)
        assertEquals(listOf("减轻"), saved.tags)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
