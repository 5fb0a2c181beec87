// Stand-in for the kotlinx synthetic properties of layout activity_friend_detail (on an Activity).
package kotlinx.android.synthetic.main.activity_friend_detail

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.hospital.common.R

/**
 * Every access looks the view up again with findViewById; real synthetic properties keep a
 * per-activity cache.
 */
val Activity.toolbarBack: View get() = findViewById(R.id.toolbarBack)
val Activity.toolbarTitle: TextView get() = findViewById(R.id.toolbarTitle)
val Activity.addFriend: TextView get() = findViewById(R.id.addFriend)
val Activity.divider: View get() = findViewById(R.id.divider)
val Activity.sendMsg: View get() = findViewById(R.id.sendMsg)
val Activity.avChat: View get() = findViewById(R.id.avChat)
val Activity.friendHeadImage: ImageView get() = findViewById(R.id.friendHeadImage)
val Activity.friendName: TextView get() = findViewById(R.id.friendName)
val Activity.friendContent: TextView get() = findViewById(R.id.friendContent)
val Activity.friendRequestLayout: View get() = findViewById(R.id.friendRequestLayout)
val Activity.friendName1: TextView get() = findViewById(R.id.friendName1)
val Activity.goToCircle: View get() = findViewById(R.id.goToCircle)
