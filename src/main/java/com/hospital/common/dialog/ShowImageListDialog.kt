/*
 * Shows a list of images full screen, one per page in a ViewPager. Each page is a zoomable
 * PhotoView that Glide fills, with a "current/total" title and a row of dots in a
 * PageRecyclerView. When type is 1, the subtitle deletes the showing image from the caller's list
 * in place and keeps it in deleteImageItem. Closing by back button, cancel or deleting the last
 * image hands those deletions to callback with 0 first. index follows the current page, and each
 * change to it is followed by updateImageList.
 */
package com.hospital.common.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.github.chrisbanes.photoview.PhotoView
import com.hospital.common.R
import com.hospital.common.customview.PageRecyclerView
import com.hospital.common.entry.ImageItem
import com.wanglu.photoviewerlibrary.ViewPagerFixed

class ShowImageListDialog(
    context: Context,
    private val type: Int,
    private val listImageItem: MutableList<ImageItem>,
    private var index: Int,
    var callback: (type: Int, listImageItem: List<ImageItem>) -> Unit
) : Dialog(
    context, R.style.FullScreenDialog
) {
    /**
     * Images removed by the delete action, in removal order.
     */
    private val deleteImageItem: MutableList<ImageItem> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_show_image_list)
        // The window is stretched to the whole screen, and the translucent flags let the content
        // draw behind the status and navigation bars.
        window?.apply {
            attributes = attributes?.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
            addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS or
                        WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
            )
        }

        // Cancelling also reports deletions, so the caller gets them however the dialog closes.
        setOnCancelListener {
            callback.invoke(0, deleteImageItem)
        }
        findViewById<TextView>(R.id.toolbarBack).setOnClickListener {
            this@ShowImageListDialog.dismiss()
            callback.invoke(0, deleteImageItem)
        }

        // The delete action is offered only for type 1.
        if (type != 1) findViewById<TextView>(R.id.toolbarSubtitle).visibility = View.GONE
        else findViewById<TextView>(R.id.toolbarSubtitle).visibility = View.VISIBLE
        findViewById<TextView>(R.id.toolbarSubtitle).setOnClickListener {
            // Removes the page the pager is showing. For example, on the last of 3 images (index
            // 2) the list drops to 2, index is clamped to 1 and the title reads "2/2".
            deleteImageItem.add(listImageItem.removeAt(findViewById<ViewPagerFixed>(R.id.viewPager).currentItem))
            if (!listImageItem.isEmpty()) {
                if (index >= listImageItem.size) index = listImageItem.size - 1
                // Because getItemPosition returns POSITION_NONE, this rebuilds every page, so the
                // removed image disappears.
                findViewById<ViewPagerFixed>(R.id.viewPager).adapter?.notifyDataSetChanged()
                findViewById<ViewPagerFixed>(R.id.viewPager).currentItem = index
                // Refreshes the title and dots for the shorter list.
                updateImageList()
            } else {
                this@ShowImageListDialog.dismiss()
                callback.invoke(0, deleteImageItem)
            }
        }

        // The count lambda reads listImageItem each time, so the dots follow deletions. A dot is
        // selected when its position equals the pager's current item.
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).addItem("",
            R.layout.item_dot,
            { listImageItem.size },
            1,
            { view, position, _ ->
                view.findViewById<ImageView>(R.id.dot).isSelected =
                    position == findViewById<ViewPagerFixed>(R.id.viewPager).currentItem
            })
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).initPage(1, RecyclerView.HORIZONTAL)


        updateImageList()

        findViewById<ViewPagerFixed>(R.id.viewPager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(p0: Int) {
            }

            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {
            }

            // Keeps index in step with swipes before the title and dots are redrawn.
            override fun onPageSelected(p0: Int) {
                index = p0
                updateImageList()
            }
        })
        // The adapter reads listImageItem directly, so removals change its count.
        findViewById<ViewPagerFixed>(R.id.viewPager).adapter = object : PagerAdapter() {
            override fun getCount(): Int {
                return listImageItem.size
            }

            override fun isViewFromObject(p0: View, p1: Any): Boolean {
                return p0 == p1
            }

            // Each page is a new black-backed PhotoView that Glide loads imageRes into and that is
            // attached to the container.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                return PhotoView(context).apply {
                    setBackgroundColor(Color.BLACK)
                    Glide.with(context).load(listImageItem[position].imageRes)
                        .into(this)
                    container.addView(this)
                }
            }

            override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
                container.removeView(`object` as View)
            }

            // Tells the pager that no old page is still valid, forcing recreation on
            // notifyDataSetChanged.
            override fun getItemPosition(`object`: Any): Int {
                return PagerAdapter.POSITION_NONE
            }
        }
        findViewById<ViewPagerFixed>(R.id.viewPager).currentItem = index
    }

    /**
     * The title is 1-based: index 1 of 3 images shows "2/3". The dots are hidden when there is at
     * most one image.
     */
    private fun updateImageList() {
        findViewById<TextView>(R.id.toolbarTitle).text = "${index + 1}/${listImageItem.size}"
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).notifyDataSetChanged()
        findViewById<PageRecyclerView>(R.id.pageRecyclerView).visibility =
            if (listImageItem.size > 1) View.VISIBLE else View.GONE
    }
}
