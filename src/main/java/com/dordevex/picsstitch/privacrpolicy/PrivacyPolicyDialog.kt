/*
 * Shows a non-cancelable agreement dialog whose text turns the agreement and policy titles into
 * clickable links, and reports the user's choice through two Callback fields. onCreateView
 * inflates the layout without a title bar. onViewCreated then calls setupContent, which searches
 * the label string for each title in Chinese and English with findMatches, puts a PolicySpan for
 * the matching address on every hit, sizes the window and wires the two buttons. Each button
 * dismisses the dialog and then calls its listener.
 */
package com.dordevex.picsstitch.privacrpolicy

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import policy.callback.Callback
import app.util.AppUtils
import com.blankj.utilcode.util.ScreenUtils
import ui.span.PolicySpan
import com.dordevex.picsstitch.R
import java.util.regex.Matcher
import java.util.regex.Pattern

class PrivacyPolicyDialog : DialogFragment() {

    private val userAgreementUrl = "https://policy.example/user.html"
    private val privacyPolicyUrl = "https://policy.example/private.html"

    /**
     * Both stay null until the setters run; a null listener is skipped by the safe call, so its
     * button only dismisses.
     */
    private var agreeListener: Callback? = null
    private var disagreeListener: Callback? = null

    /**
     * 查找匹配项并返回 Pair<起点索引, 终点索引>。
     */
    fun findMatches(text: String, pattern: String): List<Pair<Int, Int>> {
        // The pattern is compiled as a regex, so the titles passed by setupContent match literally
        // only because they contain no regex metacharacters.
        val regex = Pattern.compile(pattern)
        val matcher: Matcher = regex.matcher(text)
        val matches = mutableListOf<Pair<Int, Int>>()
        // Collects every non-overlapping hit with an exclusive end: text "ab ab" and pattern "ab"
        // give [(0,2),(3,5)]; no hit gives an empty list.
        while (matcher.find()) {
            matches.add(Pair(matcher.start(), matcher.end()))
        }
        return matches
    }

    /**
     * 设置协议文本内容，包括中文和英文
     */
    fun setupContent(view: View) {
        val str = AppUtils.getString(R.string.privacy_policy_label)
        val targetUserAgreementZh = "《小麻雀拼图用户协议》"
        val targetUserAgreementEn = "《Little Sparrow Puzzle User Agreement》"
        val targetPrivacyPolicyZh = "《小麻雀拼图隐私政策》"
        val targetPrivacyPolicyEn = "《Little Sparrow Puzzle Privacy Policy》"
        // Searching for both languages lets one path handle whichever translation the label string
        // holds. A title absent from the string yields an empty list, and its loop adds no span.
        val userAgreementMatchesZh = findMatches(str, targetUserAgreementZh)
        val userAgreementMatchesEn = findMatches(str, targetUserAgreementEn)
        val privacyPolicyMatchesZh = findMatches(str, targetPrivacyPolicyZh)
        val privacyPolicyMatchesEn = findMatches(str, targetPrivacyPolicyEn)

        val spanTarget = SpannableString(str)
        val tvContent = view.findViewById<TextView>(R.id.tv_dialog_privacy_content)
        for (match in userAgreementMatchesZh) {
            // Each span covers exactly the bounds from findMatches. INCLUSIVE_INCLUSIVE only
            // matters if text is later inserted at a span edge, and spanTarget is not edited after
            // this.
            spanTarget.setSpan(
                PolicySpan(tvContent.context, userAgreementUrl),
                match.first,
                match.second,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        for (match in userAgreementMatchesEn) {
            spanTarget.setSpan(
                PolicySpan(tvContent.context, userAgreementUrl),
                match.first,
                match.second,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        for (match in privacyPolicyMatchesZh) {
            spanTarget.setSpan(
                PolicySpan(tvContent.context, privacyPolicyUrl),
                match.first,
                match.second,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }
        for (match in privacyPolicyMatchesEn) {
            spanTarget.setSpan(
                PolicySpan(tvContent.context, privacyPolicyUrl),
                match.first,
                match.second,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            )
        }

        tvContent.text = spanTarget
        // Without LinkMovementMethod the TextView does not pass touches to the spans, so the
        // titles would not react to taps.
        tvContent.movementMethod = LinkMovementMethod.getInstance()

        view.findViewById<TextView>(R.id.tv_dialog_privacy_agree).setOnClickListener {
            // dismissAllowingStateLoss does not throw if the host's state has already been saved,
            // so the button works even after the activity has been stopped.
            dismissAllowingStateLoss()
            agreeListener?.call()
        }
        view.findViewById<TextView>(R.id.tv_dialog_privacy_disagree).setOnClickListener {
            dismissAllowingStateLoss()
            disagreeListener?.call()
        }
        //设置背景和大小
        val window = dialog?.window
        window?.setBackgroundDrawableResource(R.color.transparent)
        val attributes = window?.attributes
        // Width is 85% of the screen width, truncated; for example, a 1080 px screen gives 918 px.
        attributes?.width = (0.85 * ScreenUtils.getScreenWidth()).toInt()
        window?.attributes = attributes
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // 去除对话框的默认标题栏
        // requestFeature must run before the dialog gets its content, and onCreateView still comes
        // before that.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.dialog_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupContent(view)
        // With cancelable off, back presses and taps outside do not close the dialog, so the two
        // buttons are the only way out.
        isCancelable = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setAgreeListener(listener: Callback) {
        this.agreeListener = listener
    }

    fun setDisagreeListener(listener: Callback) {
        this.disagreeListener = listener
    }
}
