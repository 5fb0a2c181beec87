/*
 * Shows one of five patient record lists in a paged list, chosen by the integer "type" extra
 * together with "patientId". onCreate sets the toolbar title and starts the matching Api request.
 * The request's callback refills one of three backing lists and tells the PageRecyclerView to
 * redraw. The count and binder lambdas registered afterward read the same lists, keyed by the same
 * type. Type 5 is a local two-entry menu that reopens this activity with type 3 or 4. Tapping a
 * row downloads and opens a file behind a loading dialog, and a relogin message closes the screen.
 */
package com.hospital.common.activity.record

import android.content.Intent
import android.os.Bundle
import android.widget.TextView

import com.blankj.rxbus.RxBus
import com.gyf.barlibrary.ImmersionBar
import com.hospital.common.R
import com.hospital.common.common.BaseActivity
import com.hospital.common.common.DownloadManager
import com.hospital.common.common.Msg
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.entry.CheckRecord
import com.hospital.common.entry.CheckReport
import com.hospital.common.entry.InspectionRecord
import com.hospital.common.http.Api

import io.reactivex.android.schedulers.AndroidSchedulers

import cn.org.bjca.sdk.core.utils.DialogUtils

class PatientCaseListActivity : BaseActivity() {

    /**
     * Defaults to 0 when the extra is absent; being lazy, the intent is read on first use inside
     * onCreate.
     */
    private val patientId by lazy {
        intent.getIntExtra("patientId",0)
    }

    /**
     * A missing or unknown type reaches the else branches: the title is left unchanged, no request
     * is made, and the list reports zero rows.
     */
    private val type by lazy {
        intent.getIntExtra("type",0)
    }

    /**
     * Shared by types 1, 2 and 5; types 3 and 4 each fill their own list, so only one of the three
     * lists is ever populated per instance.
     */
    private val patientCaseList = mutableListOf<CheckReport>()
    private val checkRecordList = mutableListOf<CheckRecord>()
    private val inspectionRecordList = mutableListOf<InspectionRecord>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_page_common)

        findViewById<TextView>(R.id.toolbarBack).setOnClickListener {
            finish()
        }

        // Events are delivered on the main thread, so finish() is called from the UI thread when a
        // relogin message arrives.
        RxBus.getDefault().subscribe(this, AndroidSchedulers.mainThread(), object : RxBus.Callback<Msg>() {
            override fun onEvent(msg: Msg) {
                if (msg.what == Msg.MSG_RELOGIN) finish()
            }
        })

        ImmersionBar.with(this)
            .navigationBarColor(R.color.colorWhite)
            .keyboardEnable(true)
            .init()

        // type: 1 病历, 2 影像资料, 3 检查, 4 检验, 5 报告
        when (type) {
            1 -> {
                findViewById<TextView>(R.id.toolbarTitle).text = "病历"
                // The callback clears before adding, so a repeated callback replaces rows instead
                // of duplicating them; a null result becomes an empty list.
                Api.getPatientCaseList(patientId) {
                    patientCaseList.clear()
                    patientCaseList.addAll(it ?: mutableListOf())
                    findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyDataSetChanged()
                }
            }
            2 -> {
                findViewById<TextView>(R.id.toolbarTitle).text = "影像资料"
                Api.getCheckImageList(patientId) {
                    patientCaseList.clear()
                    patientCaseList.addAll(it ?: mutableListOf())
                    findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyDataSetChanged()
                }
            }
            3 -> {
                findViewById<TextView>(R.id.toolbarTitle).text = "检查"
                // Two chained requests: the getHId result is cast to a map and its "h_id" value is
                // turned into a string, which then keys the record request. A missing key yields
                // the string "null".
                Api.getHId({
                    Api.getCheckRecordList((it as Map<*, *>)["h_id"].toString(), patientId) {
                        checkRecordList.clear()
                        checkRecordList.addAll(it?.data ?: mutableListOf())
                        findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyDataSetChanged()
                    }
                })
            }
            4 -> {
                findViewById<TextView>(R.id.toolbarTitle).text = "检验"
                Api.getHId({
                    Api.getInspectionRecordList((it as Map<*, *>)["h_id"].toString(), patientId) {
                        inspectionRecordList.clear()
                        inspectionRecordList.addAll(it?.data ?: mutableListOf())
                        findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyDataSetChanged()
                    }
                })
            }
            5 -> {
                findViewById<TextView>(R.id.toolbarTitle).text = "报告"
                // Type 5 makes no network call. The click handler below routes these two rows by
                // checkReport.id to open type 3 or type 4.
                patientCaseList.add(
                    CheckReport(
                        "检查",
                        "",
                        "",
                        0,
                        1
                    )
                )
                patientCaseList.add(
                    CheckReport(
                        "检验",
                        "",
                        "",
                        0,
                        2
                    )
                )
            }
            else -> {
            }
        }

        // The count and binder lambdas capture the lists themselves, so rows added later by the
        // Api callbacks appear once notifyDataSetChanged runs.
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).addItem(
            "",
            R.layout.item_simple_list_title,
            {
                // Must use the same type-to-list mapping as the binder below, or position would
                // index past the end of the list it reads.
                when (type) {
                    1,2 -> {
                        patientCaseList.size
                    }
                    3 -> {
                        checkRecordList.size
                    }
                    4 -> {
                        inspectionRecordList.size
                    }
                    5 -> {
                        patientCaseList.size
                    }
                    else -> {
                        0
                    }
                }
            },
            1,
            { view, position, viewType ->
                when (type) {
                    1,2 -> {
                        // Types 1 and 2 label rows with title, while type 5 uses name.
                        val checkReport = patientCaseList[position]
                        view.findViewById<TextView>(R.id.categoryName).text = checkReport.title

                        view.setOnClickListener {
                            // The dialog is closed only from the download callback, so it stays up
                            // until downloadAndOpen reports back.
                            DialogUtils.showLoading(this@PatientCaseListActivity)
                            DownloadManager.downloadAndOpen(this@PatientCaseListActivity, checkReport.file_url) {
                                DialogUtils.closeLoading()
                            }
                        }
                    }
                    3 -> {
                        val checkRecord = checkRecordList[position]
                        view.findViewById<TextView>(R.id.categoryName).text = checkRecord.name

                        view.setOnClickListener {
                            // Only record types 1 and 2 react to a tap; any other value leaves the
                            // row inert.
                            when(checkRecord.type){
                                1,2->{
                                    DialogUtils.showLoading(this@PatientCaseListActivity)
                                    // The file URL is fetched per record before downloading; a
                                    // null detail falls back to an empty URL instead of skipping
                                    // the download.
                                    Api.getCheckRecordDetail(checkRecord.h_id.toString(), patientId, checkRecord.report_no) {
                                        DownloadManager.downloadAndOpen(this@PatientCaseListActivity, it?.file_url ?: "") {
                                            DialogUtils.closeLoading()
                                        }
                                    }
                                }
                            }

                        }
                    }
                    4 -> {
                        val inspectionRecord = inspectionRecordList[position]
                        view.findViewById<TextView>(R.id.categoryName).text = inspectionRecord.name

                        view.setOnClickListener {
                            when(inspectionRecord.type){
                                1,2->{
                                    DialogUtils.showLoading(this@PatientCaseListActivity)
                                    // Mirrors the check-record path, using the inspection detail
                                    // endpoint.
                                    Api.getInspectionRecordDetail(inspectionRecord.h_id.toString(), patientId, inspectionRecord.report_no) {
                                        DownloadManager.downloadAndOpen(this@PatientCaseListActivity, it?.file_url ?: "") {
                                            DialogUtils.closeLoading()
                                        }
                                    }
                                }
                            }

                        }
                    }
                    5 -> {
                        val checkReport = patientCaseList[position]
                        // Reads name, unlike the title used by types 1 and 2.
                        view.findViewById<TextView>(R.id.categoryName).text = checkReport.name

                        view.setOnClickListener {
                            when (checkReport.id) {
                                1 -> {
                                    // Starts a new instance of this same activity with the same
                                    // patientId and type 3. This menu instance stays on the back
                                    // stack, so back returns to it.
                                    startActivity(Intent(this@PatientCaseListActivity, PatientCaseListActivity::class.java).apply {
                                        putExtra("patientId",patientId)
                                        putExtra("type",3)
                                    })
                                }
                                2 -> {
                                    // Same as above, but with type 4 for the inspection list.
                                    startActivity(Intent(this@PatientCaseListActivity, PatientCaseListActivity::class.java).apply {
                                        putExtra("patientId",patientId)
                                        putExtra("type",4)
                                    })
                                }
                            }
                        }
                    }
                    else -> {
                    }
                }

            }
        )
        // Called last, after the row layout and its lambdas have been registered with addItem.
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).initPage()

    }

    override fun onDestroy() {
        // The ImmersionBar instance is released before the base class tears down the activity.
        ImmersionBar.with(this).destroy()
        super.onDestroy()
    }
}
