/*
 * Grid adapter for the image picker. For each ImageEntity, the holder sets its checkbox from the
 * entity's checked state and loads its content URI through Glide, center-cropped with a loading
 * placeholder. A null item leaves the box unchecked and loads nothing.
 */
package com.dordevex.picsstitch.pick

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dordevex.picsstitch.R
import pick.directory.ImageEntity

class ImageGridAdapter(private val requestManager: RequestManager?) :
  BaseQuickAdapter<ImageEntity, ImageGridAdapter.ImageGridViewHolder>(R.layout.item_grid_image) {

  override fun convert(helper: ImageGridViewHolder?, item: ImageEntity?) {
    helper?.bind(item, requestManager)
  }


  class ImageGridViewHolder(view: View) : BaseViewHolder(view) {

    private val imageView = view.findViewById<ImageView>(R.id.image)
    /**
     * Typed as nullable, so every checkbox call is skipped when the layout gives no such view.
     */
    private val checkBox = view.findViewById<CheckBox?>(R.id.checkbox)
    private val rootView: View = view

    fun bind(item: ImageEntity?, requestManager: RequestManager?) {
      checkBox?.isChecked = item?.isChecked() ?: false
      // Registers the checkbox as a child-click target, so taps on it reach the adapter's
      // child-click listener.
      addOnClickListener(R.id.checkbox)

      item?.getUri()?.let { uri ->
        val requestOptions = RequestOptions().centerCrop().dontAnimate().placeholder(R.mipmap.img_loading)
        // Sets these options as the request manager's defaults and then loads; a null manager
        // skips loading.
        requestManager?.applyDefaultRequestOptions(requestOptions)
          ?.load(uri)
          ?.into(imageView)
      }
    }


  }
}
