/*
 * Checks the memo flow end to end in one test. AddRecordSheet, shown on MainActivity, rejects
 * blank input and saves trimmed text to PetMemoStore. A RecordAdapter in a RecyclerView built here
 * then lists the store's records and deletes through its callback. The RecyclerView has no window,
 * so layOut measures and lays it out by hand after each change before childCount is read.
 */
package com.dalvaren.maoqiudaily.offered

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dalvaren.maoqiudaily.AppTestBase
import com.dalvaren.maoqiudaily.R
import com.dalvaren.maoqiudaily.data.RecordItem
import com.dalvaren.maoqiudaily.ui.common.RecordAdapter
import com.dalvaren.maoqiudaily.ui.main.MainActivity
import com.dalvaren.maoqiudaily.ui.record.AddRecordSheet
import com.dalvaren.maoqiudaily.util.PetMemoStore
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** ui.record.AddRecordSheet saving memo records, and ui.common.RecordAdapter listing them. */
class AddRecordSheetTest : AppTestBase() {

    @Test
    fun sheetRejectsBlankThenSavesAndAdapterListsAndDeletes() {
        val host = launch(MainActivity::class.java).get()
        idle()
        AddRecordSheet.show(host.supportFragmentManager)
        idle()
        val sheet = host.supportFragmentManager.findFragmentByTag("AddRecordSheet") as BottomSheetDialogFragment
        val view = sheet.requireView()
        val input = view.findViewById<EditText>(R.id.et_record_content)

        input.setText("   ")
        view.findViewById<View>(R.id.btn_save_record).performClick()
        idle()
        // Whitespace-only input counts as blank: an error on the field and nothing stored.
        assertEquals(app.getString(R.string.records_empty_input_error), input.error)
        assertTrue(PetMemoStore.getRecords().isEmpty())

        input.setText(" 今天学会了坐下 ")
        view.findViewById<View>(R.id.btn_save_record).performClick()
        idle()
        // The saved content is trimmed of its outer spaces.
        assertEquals(listOf("今天学会了坐下"), PetMemoStore.getRecords().map { it.content })
        assertEquals(app.getString(R.string.records_saved), ShadowToast.getTextOfLatestToast())
        // A successful save also dismisses the sheet.
        assertNull(host.supportFragmentManager.findFragmentByTag("AddRecordSheet"))

        // The list a caller shows: newest first, with its time and a delete button that reaches the store.
        val list = RecyclerView(host).apply { layoutManager = LinearLayoutManager(host) }
        // lateinit lets the delete callback refer to the adapter it is passed to, so it can
        // resubmit the store's records after each delete.
        lateinit var adapter: RecordAdapter
        adapter = RecordAdapter { item: RecordItem ->
            PetMemoStore.deleteRecord(item.id)
            adapter.submit(PetMemoStore.getRecords())
        }
        list.adapter = adapter
        // A record dated one day back, so the list holds both a today and a yesterday label.
        PetMemoStore.addRecord("昨天散步", Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1) }.timeInMillis)
        adapter.submit(PetMemoStore.getRecords())
        layOut(list)
        // Records come newest first: the one saved today sits above yesterday's.
        assertEquals(2, list.childCount)
        val first = list.getChildAt(0)
        assertEquals("今天学会了坐下", first.findViewById<TextView>(R.id.tv_record_content).text)
        assertTrue(first.findViewById<TextView>(R.id.tv_record_time).text.startsWith("今儿 "))
        assertTrue(list.getChildAt(1).findViewById<TextView>(R.id.tv_record_time).text.startsWith("昨儿 "))

        first.findViewById<View>(R.id.iv_record_delete).performClick()
        layOut(list)
        // The tap removed the record from the store, and the resubmit dropped its row.
        assertEquals(listOf("昨天散步"), PetMemoStore.getRecords().map { it.content })
        assertEquals(1, list.childCount)

        // Without a delete callback the rows offer no delete button.
        list.adapter = RecordAdapter().apply { submit(PetMemoStore.getRecords()) }
        layOut(list)
        assertEquals(View.GONE, list.getChildAt(0).findViewById<View>(R.id.iv_record_delete).visibility)
    }

    private fun layOut(list: RecyclerView) {
        // A fixed exact size of 1080 by 1920 gives room for both rows to be laid out as children.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
    }
}
