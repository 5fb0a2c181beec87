// Stand-in for the kotlinx synthetic properties of layout activity_video_live (on its Activity).
package kotlinx.android.synthetic.main.activity_video_live

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.hospital.common.R
import com.netease.LSMediaCapture.NeteaseView

/**
 * Every access calls findViewById again, while real synthetic properties cache views per activity.
 */
val Activity.mainLayout: RelativeLayout get() = findViewById(R.id.mainLayout)
val Activity.chatListRecyclerView: RecyclerView get() = findViewById(R.id.chatListRecyclerView)
val Activity.liveNum: TextView get() = findViewById(R.id.liveNum)
val Activity.liveDuringTime: TextView get() = findViewById(R.id.liveDuringTime)
val Activity.close: View get() = findViewById(R.id.close)
val Activity.anchorHeadImage: ImageView get() = findViewById(R.id.anchorHeadImage)
val Activity.anchorName: TextView get() = findViewById(R.id.anchorName)
val Activity.neteaseView: NeteaseView get() = findViewById(R.id.neteaseView)
