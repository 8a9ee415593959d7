package ui.span

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import app.util.AppUtils
import com.blankj.utilcode.util.ColorUtils
import com.dordevex.picsstitch.R

/**
 * A clickable text span that opens `url` with the clicked view's context. It is drawn in a colour
 * resource with no underline.
 */
class PolicySpan(context: Context, private val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        AppUtils.openUrl(widget.context, url)
    }

    override fun updateDrawState(ds: TextPaint) {
        // Calling `super` first keeps the base link styling, which the next lines then override.
        super.updateDrawState(ds)
        ds.isUnderlineText = false
        ds.color = ColorUtils.getColor(R.color.color_576b95)
    }

}
