package com.dordevex.picsstitch.stitch.adapter

import app.model.event.ChangeShapeEvent
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dordevex.picsstitch.R

class ShapeListAdapter : BaseQuickAdapter<ChangeShapeEvent, BaseViewHolder>(
    R.layout.item_shapes
) {
    /**
     * imgResource is the background's resource id. A null item or null imgResource leaves the
     * background unchanged.
     */
    override fun convert(helper: BaseViewHolder?, item: ChangeShapeEvent?) {
        item?.let { event ->
            event.imgResource?.let { imgResource ->
                helper?.setBackgroundRes(R.id.img_ratio_resource, imgResource)
            }
        }
    }
}
