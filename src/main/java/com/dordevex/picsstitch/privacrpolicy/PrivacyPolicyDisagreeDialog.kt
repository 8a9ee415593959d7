/*
 * Shows a non-cancelable notice after the user declines the agreement, with one button that
 * dismisses it and then runs the Callback given to setCallback. Its window is made transparent and
 * 85% of the screen wide, matching the agreement dialog.
 */
package com.dordevex.picsstitch.privacrpolicy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import policy.callback.Callback
import com.blankj.utilcode.util.ScreenUtils
import com.dordevex.picsstitch.R

/**
 * 用户不同意《用户协议》的温馨提示弹窗
 */
class PrivacyPolicyDisagreeDialog : DialogFragment() {
    private var listener: Callback? = null

    /**
     * Read-only view of the listener given to setCallback. It is null until that call, so before
     * it the button only dismisses.
     */
    val callback: Callback?
        get() = listener

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 去除对话框的默认标题栏
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_privacy_policy_disagree, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.tv_dialog_privacy_ok).setOnClickListener {
            dismissAllowingStateLoss()
            callback?.call()
        }
        // Back presses and taps outside cannot close this notice, so the button is the only way
        // out.
        isCancelable = false
        val window = dialog?.window
        window?.setBackgroundDrawableResource(R.color.transparent)
        val attributes = window?.attributes
        attributes?.width = (0.85 * ScreenUtils.getScreenWidth()).toInt()
        window?.attributes = attributes
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun setCallback(listener: Callback) {
        this.listener = listener
    }
}
