/*
 * Binds each drawable resource id in the list to the img_bg image of one item_bg row; a null id
 * leaves that row's image unchanged.
 */
package com.dordevex.picsstitch.stitch.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.dordevex.picsstitch.R

class BackgroundListAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_bg) {
    override fun convert(helper: BaseViewHolder?, item: Int?) {
        item?.let { item ->
            helper?.setImageResource(R.id.img_bg, item)
        }
    }
}
