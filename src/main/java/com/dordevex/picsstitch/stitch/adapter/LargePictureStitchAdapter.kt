/*
 * Shows each picture, given as a URI string, in a row whose image is as wide as the screen less
 * 120dp and as tall as the picture's own aspect ratio needs, and wires up the row's delete button
 * and drag handle. Taps on the delete button go to the adapter's child click listener. Pressing
 * the handle vibrates and starts a drag on the ItemTouchHelper passed in, which does the
 * reordering.
 */
package com.dordevex.picsstitch.stitch.adapter

import android.net.Uri
import android.view.MotionEvent
import android.widget.ImageView
import androidx.recyclerview.widget.ItemTouchHelper
import app.util.AppUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.SizeUtils
import com.blankj.utilcode.util.UriUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dordevex.picsstitch.R

class LargePictureStitchAdapter(
    private val itemTouchHelper: ItemTouchHelper,
) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_large_picture_stitch) {
    override fun convert(helper: BaseViewHolder?, item: String?) {
        item?.let { item ->
            helper?.getView<ImageView>(R.id.img_pic)?.let { imageView ->
                val width = ScreenUtils.getScreenWidth() - SizeUtils.dp2px(120F)
                val uri = Uri.parse(item)
                // A URI that maps to no file, or a file that decodes to a null bitmap, ends this
                // step early, so Glide never loads that row's image.
                val file = UriUtils.uri2File(uri) ?: return@let
                val bitmap = ImageUtils.getBitmap(file) ?: return@let
                // Keep the picture's aspect ratio at the given width
                val height = (bitmap.height * (width / bitmap.width.toFloat())).toInt()
                imageView.adjustViewBounds = true
                val requestBuilder = Glide.with(mContext)
                    .asBitmap()
                    .override(width, height)
                    .placeholder(R.drawable.save_succeed)
                requestBuilder.load(item)
                requestBuilder.dontAnimate().into(imageView)
            }
        }
        helper?.addOnClickListener(R.id.tv_delete)
        helper?.getView<ImageView>(R.id.tv_move)?.apply {
            setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    AppUtils.vibrate(mContext, 30L)
                    itemTouchHelper.startDrag(helper)
                }
                // Returning false leaves the touch event unconsumed, so it still reaches the
                // view's other handlers after the drag starts.
                false
            }
        }
    }
}
