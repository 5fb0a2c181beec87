/*
 * Holds an image url, an optional Bitmap thumbnail, an untyped imageRes and an integer type.
 */
package com.hospital.common.entry

import android.graphics.Bitmap

data class ImageItem(val url:String,val thumbnail:Bitmap?,val imageRes:Any,val type:Int)
