package com.dordevex.picsstitch.stitch.adapter

import app.model.event.ChangeModelEvent
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dordevex.picsstitch.R

class ModelListAdapter : BaseQuickAdapter<ChangeModelEvent, BaseViewHolder>(
    R.layout.item_models
) {

    /**
     * imgResource is the background's resource id. A null item or null imgResource leaves the
     * background unchanged.
     */
    override fun convert(helper: BaseViewHolder?, item: ChangeModelEvent?) {
        item?.let { event ->
            event.imgResource?.let { imgResource ->
                helper?.setBackgroundRes(R.id.img_model_resource, imgResource)
            }
        }
    }
}
