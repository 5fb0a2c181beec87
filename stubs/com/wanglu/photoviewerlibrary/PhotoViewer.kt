// Stands in for the PhotoViewer library: a full-screen dialog paging through the images, each drawn by
// the caller's ShowImageViewInterface; a tap closes it.
package com.wanglu.photoviewerlibrary

import android.app.Dialog
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

object PhotoViewer {
    interface ShowImageViewInterface {
        fun show(iv: ImageView, url: String)
    }

    private var urls: List<String> = emptyList()
    private var page = 0
    private var showImage: ShowImageViewInterface? = null

    /**
     * The view is ignored here, while the library opens the image with an animation from it.
     */
    fun setClickSingleImg(url: String, view: View): PhotoViewer = setData(arrayListOf(url)).setCurrentPage(0)

    fun setData(list: ArrayList<String>): PhotoViewer = apply { urls = list; page = 0 }

    fun setCurrentPage(i: Int): PhotoViewer = apply { page = i }

    /** The thumbnails the real viewer zooms out of; this one opens without the animation. */
    fun setImgContainer(container: RecyclerView): PhotoViewer = this

    fun setShowImageViewInterface(i: ShowImageViewInterface): PhotoViewer = apply { showImage = i }

    fun start(activity: AppCompatActivity) {
        val dialog = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        val shown = urls
        val show = showImage
        val pager = ViewPager(activity)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = shown.size
            override fun isViewFromObject(view: View, o: Any) = view === o
            override fun instantiateItem(container: ViewGroup, position: Int): Any = ImageView(activity).also {
                it.setOnClickListener { dialog.dismiss() }
                container.addView(it)
                show?.show(it, shown[position])
            }

            override fun destroyItem(container: ViewGroup, position: Int, o: Any) = container.removeView(o as View)
        }
        pager.currentItem = page
        dialog.setContentView(pager)
        dialog.show()
    }
}
