// Stands in for JShare's ShareParams: what one share carries.
package cn.jiguang.share.android.api

import android.graphics.Bitmap

class ShareParams {
    var shareType = 0
    var title: String? = null
    var text: String? = null
    var url: String? = null
    var imageData: Bitmap? = null
}
