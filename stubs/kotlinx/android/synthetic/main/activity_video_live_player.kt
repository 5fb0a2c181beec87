// Stand-in for the kotlinx synthetic properties of layout activity_video_live_player (on its Activity).
package kotlinx.android.synthetic.main.activity_video_live_player

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.hospital.common.R
import com.hospital.common.customview.PageRecyclerView

/**
 * Each property runs findViewById on every access, whereas real synthetic properties cache the
 * found view per activity.
 */
val Activity.mainLayout: RelativeLayout get() = findViewById(R.id.mainLayout)
val Activity.bottomLayout: View get() = findViewById(R.id.bottomLayout)
val Activity.close: View get() = findViewById(R.id.close)
val Activity.anchorHeadImage: ImageView get() = findViewById(R.id.anchorHeadImage)
val Activity.anchorName: TextView get() = findViewById(R.id.anchorName)
val Activity.liveNum: TextView get() = findViewById(R.id.liveNum)
val Activity.liveDuringTime: TextView get() = findViewById(R.id.liveDuringTime)
val Activity.inputText: EditText get() = findViewById(R.id.inputText)
val Activity.chatListRecyclerView: RecyclerView get() = findViewById(R.id.chatListRecyclerView)
val Activity.giftRecyclerView: PageRecyclerView get() = findViewById(R.id.giftRecyclerView)
val Activity.surfaceView: SurfaceView get() = findViewById(R.id.surfaceView)
