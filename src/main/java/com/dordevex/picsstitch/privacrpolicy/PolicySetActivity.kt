/*
 * Shows the policy agreement dialog as soon as the activity is created and routes the user's
 * choice. Agreeing records acceptance through PolicyPrefs and finishes the activity. Disagreeing
 * opens a notice dialog whose button shows the same agreement dialog instance again, so the user
 * moves between the two until agreeing.
 */
package com.dordevex.picsstitch.privacrpolicy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import policy.callback.Callback
import policy.prefs.PolicyPrefs
import app.util.StatusBarUtils

class PolicySetActivity : AppCompatActivity() {
    companion object {
        fun launch(context: Context) {
            val intent = Intent(context, PolicySetActivity::class.java)
            // NEW_TASK lets callers start this activity from a Context that is not an activity,
            // such as the application context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        StatusBarUtils.setStatusBarMode(this, true, true)
        showPolicyDialogs()
    }

    fun showPolicyDialogs() {
        // 初始化协议弹窗
        val agreementDialog = PrivacyPolicyDialog()
        val agreementDisagreeDialog = PrivacyPolicyDisagreeDialog()

        agreementDialog.show(supportFragmentManager, "agree")

        // Listeners are attached after show() is called. This works because each dialog reads its
        // listener field only when a button is clicked.
        agreementDialog.setAgreeListener(object : Callback {
            override fun call() {
                PolicyPrefs.markPolicyAccepted()
                finish()
            }

        })

        agreementDialog.setDisagreeListener(object : Callback {
            override fun call() {
                agreementDisagreeDialog.show(supportFragmentManager, "cancel")
            }

        })

        agreementDisagreeDialog.setCallback(object : Callback {
            override fun call() {
                //返回到上一页
                agreementDialog.show(supportFragmentManager, "ok")
            }
        })
    }
}
