/*
 * Opens the patient records screen for patient 1 with a "type" extra. Types 1 to 4 each list the
 * patient's records of one kind; a tap downloads that record's PDF into DownloadManager's folder
 * and opens it through X5's file chooser. Type 5 lists the two report kinds and starts this screen
 * again with type 3 or 4. Msg 3 on the RxBus closes the screen.
 */
package com.hospital.common.activity.record

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.blankj.rxbus.RxBus
import com.hospital.common.R
import com.hospital.common.activity.ca.CaTestBase
import com.hospital.common.common.DownloadManager
import com.hospital.common.common.Msg
import java.io.File
import com.hospital.common.customview.PageRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class PatientCaseListActivityTest : CaTestBase() {
    /**
     * Every screen here is for patient 1; only the type varies.
     */
    private fun open(type: Int) = open(PatientCaseListActivity::class.java, "patientId" to 1, "type" to type)

    /**
     * Lays the list out on each poll so its children exist, and gives null while there are none so
     * the wait keeps going; each row is read as a TextView.
     */
    private fun rows(screen: PatientCaseListActivity) = until {
        val list = screen.findViewById<PageRecyclerView>(R.id.pageRecyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        (0 until list.childCount).map { list.getChildAt(it) as TextView }.takeIf { it.isNotEmpty() }
    }

    /** The user opens the file "just once" from X5's chooser. */
    private fun chooseOnce(dialog: android.app.Dialog) {
        // Depth-first search of the view tree for the text 仅此一次; a view that is neither a TextView
        // nor a group gives null.
        fun find(v: View): View? = if ((v as? TextView)?.text == "仅此一次") v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Fails if the chooser has no such option.
        find(dialog.window!!.decorView)!!.performClick()
    }

    @Test
    fun eachTypeListsThePatientsRecordsAndATapOpensItsFile() {
        // DownloadManager fixes its folder on the JVM's first run; this run's storage is made the one it holds.
        val folder = DownloadManager::class.java.getDeclaredField("path").apply { isAccessible = true }.get(null) as String
        ShadowEnvironment.setExternalStorageDirectory(File(folder).parentFile!!.toPath())
        // Each entry gives the type, the toolbar title, the single row shown, and the file the tap
        // should download.
        for ((type, title, row, file) in listOf(
            listOf(1, "病历", "Outpatient record 2024-01-02", "case-1.pdf"),
            listOf(2, "影像资料", "Chest X-ray", "imaging-2.pdf"),
            listOf(3, "检查", "Zhang Wei", "check-C-1001.pdf"),
            listOf(4, "检验", "Zhang Wei", "inspection-I-2001.pdf")
        )) {
            // Casts the entry's type to Int, so `open` receives an Int.
            type as Int
            val screen = open(type)
            assertEquals(title, screen.findViewById<TextView>(R.id.toolbarTitle).text)
            val rows = rows(screen)
            assertEquals(listOf(row), rows.map { it.text.toString() })
            rows[0].performClick()
            // The loading shows until the file (for 3 and 4, the report's detail first) is fetched and opened.
            val loading = ShadowDialog.getLatestDialog()
            // Waits for a dialog whose class is in X5's com.tencent.smtt package, its file
            // chooser.
            chooseOnce(until { ShadowDialog.getLatestDialog().takeIf { it.javaClass.name.startsWith("com.tencent.smtt") } })
            until { loading.takeUnless { it.isShowing } }
            // The file's PDF header shows that a real PDF was downloaded, not an empty or error
            // body.
            assertTrue(File(folder, file as String).readText().startsWith("%PDF-1.4"))
        }
    }

    @Test
    fun reportsOpenTheCheckOrInspectionListAndMsg3Closes() {
        val screen = open(5)
        val rows = rows(screen)
        // The report kinds, in order: checks (type 3), then inspections (type 4).
        assertEquals(listOf("检查", "检验"), rows.map { it.text.toString() })
        for ((i, type) in listOf(3, 4).withIndex()) {
            rows[i].performClick()
            // `started()` is the intent the tap started.
            val next = started()
            // The new screen gets the chosen type and the same patient.
            assertEquals(type to 1, next.getIntExtra("type", 0) to next.getIntExtra("patientId", 0))
        }
        RxBus.getDefault().post(Msg(3))
        idle()
        assertTrue(screen.isFinishing)
    }
}
