/*
 * Adapter for selected images that loads each item's content URI through Glide into the holder's
 * image view, center-cropped, without animation and with a loading placeholder. Unlike the grid
 * adapter it has no checkbox. A null item, a null URI or a null request manager skips the load.
 */
package com.dordevex.picsstitch.pick

import android.widget.ImageView
import com.bumptech.glide.RequestManager
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dordevex.picsstitch.R
import pick.directory.ImageEntity

class ImageSelectedAdapter(private val requestManager: RequestManager?) :
  BaseQuickAdapter<ImageEntity, BaseViewHolder>(R.layout.item_image) {

  override fun convert(helper: BaseViewHolder?, item: ImageEntity?) {
    helper?.apply {
      val image = getView<ImageView>(R.id.image)
      val defaultRequestOptions = RequestOptions()
      // the options object is configured in place
      defaultRequestOptions.centerCrop().dontAnimate().placeholder(R.mipmap.img_loading)

      item?.getUri()?.let { uri ->
        requestManager?.applyDefaultRequestOptions(defaultRequestOptions)
          ?.load(uri)
          ?.into(image)
      }
    }
  }

}
