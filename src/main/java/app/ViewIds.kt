package app

import com.dordevex.picsstitch.R

/**
 * Ids of the views that the home, debug and export screens look up.
 */
object ViewIds {
    val selectMultiple = R.id.select_multiple
    val selectLong = R.id.select_long
    val settings = R.id.settings
    val debug = R.id.debug
    val tvGoExport = R.id.tv_go_export
    val ivPreview = R.id.iv_preview
    val ivShareWechat = R.id.iv_share_wechat
    val ivShareTimeline = R.id.iv_share_timeline
    val ivShareQq = R.id.iv_share_qq
    val ivShareMore = R.id.iv_share_more
}
