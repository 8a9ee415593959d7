/*
 * Drives the first-launch privacy flow of PolicySetActivity through three dialog fragments, found
 * by the tags agree, cancel and ok. The agreement text holds two PolicySpan links whose clicks
 * start view intents. Disagreeing replaces the agreement dialog with the cancel dialog, whose
 * button brings an agreement dialog back. Only agreeing finishes the screen and clears the
 * first-launch flag, after which the home screen starts nothing.
 */
package com.dordevex.picsstitch.privacrpolicy

import android.content.Intent
import android.text.Spanned
import android.text.TextPaint
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.home.activity.HomeActivity2
import com.dordevex.picsstitch.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import policy.prefs.PolicyPrefs
import ui.span.PolicySpan

@RunWith(RobolectricTestRunner::class)
class PolicyTest {

    @Test
    fun firstLaunchAgreementLinksItsTitlesDisagreeLeadsBackAndAgreeIsRemembered() {
        // The whole flow depends on this flag being set at the start.
        assertTrue(PolicyPrefs.isFirstLaunch())
        val activity = Robolectric.buildActivity(PolicySetActivity::class.java).setup().get()
        // Returns a dialog only when its fragment is attached and actually showing, so a dismissed
        // fragment that is still attached counts as gone.
        fun shown(tag: String): DialogFragment? =
            (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.takeIf { it.dialog?.isShowing == true }
        fun click(dialog: DialogFragment, id: Int) = dialog.requireView().findViewById<TextView>(id).performClick()
        waitFor { shown("agree") != null }

        val content = shown("agree")!!.requireView().findViewById<TextView>(R.id.tv_dialog_privacy_content)
        val text = content.text as Spanned
        // Sorted by start offset, so the user-agreement link comes first whatever order getSpans
        // returns.
        val links = text.getSpans(0, text.length, PolicySpan::class.java).sortedBy { text.getSpanStart(it) }
        assertEquals(
            listOf("《小麻雀拼图用户协议》", "《小麻雀拼图隐私政策》"),
            links.map { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) }
        )
        // updateDrawState writes the link color into the paint, which is compared here.
        assertEquals(0xFF576B95.toInt(), TextPaint().also { links[0].updateDrawState(it) }.color)
        for ((link, url) in links.zip(listOf("https://policy.example/user.html", "https://policy.example/private.html"))) {
            // Each link click should start exactly one view intent for its page, read back right
            // away.
            link.onClick(content)
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, opened.action to opened.dataString)
        }

        click(shown("agree")!!, R.id.tv_dialog_privacy_disagree)
        // The cancel dialog replaces the agreement dialog instead of stacking on top of it.
        waitFor { shown("cancel") is PrivacyPolicyDisagreeDialog && shown("agree") == null }
        click(shown("cancel")!!, R.id.tv_dialog_privacy_ok)
        waitFor { shown("ok") is PrivacyPolicyDialog }
        // Going back through the disagree path stores nothing.
        assertTrue(PolicyPrefs.isFirstLaunch())

        click(shown("ok")!!, R.id.tv_dialog_privacy_agree)
        assertTrue(activity.isFinishing)
        assertFalse(PolicyPrefs.isFirstLaunch())
        val home = Robolectric.buildActivity(HomeActivity2::class.java).setup().get()
        // Null shows that after agreeing, the home screen no longer redirects anywhere at start.
        assertNull(shadowOf(home).nextStartedActivity)
    }
}
