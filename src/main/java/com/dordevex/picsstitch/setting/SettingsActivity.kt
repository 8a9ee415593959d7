/*
 * Shows the settings screen, where five rows share one click handler. One row clears the app's
 * external files directory. The others open a feedback page, the app's store listing, the privacy
 * policy or the user agreement through AppUtils.openUrl. onCreate registers the activity as
 * listener for each row and then sets up the toolbar, whose navigation button finishes the
 * activity.
 */
package com.dordevex.picsstitch.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.util.AppUtils
import app.util.StatusBarUtils
import base.common.android.util.CacheUtils
import com.blankj.utilcode.util.ToastUtils
import com.dordevex.picsstitch.R

class SettingsActivity : AppCompatActivity(), View.OnClickListener {
    companion object {
        /**
         * A null context starts nothing. Unlike PolicySetActivity.launch, no NEW_TASK flag is
         * added.
         */
        fun launch(context: Context?) {
            context?.apply {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // Every row passes this activity as its listener, so onClick must branch on the view id
        // for each row registered here.
        findViewById<RelativeLayout>(R.id.cache_clean).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.feedback).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.give_praise).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.privacy_policy).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.user_agreement).setOnClickListener(this)

        initToolbar()
    }

    /**
     * 初始化toolbar
     */
    fun initToolbar() {
        StatusBarUtils.setStatusBarMode(this, false, true)
        findViewById<Toolbar>(R.id.tool_bar).setNavigationOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        // The title goes into a TextView inside the toolbar, found by id from the toolbar view.
        findViewById<Toolbar>(R.id.tool_bar).findViewById<TextView>(R.id.tv_toolbar_left).text =
            AppUtils.getString(R.string.settings)
    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, so nothing happens.
        val vId = v?.id
        if (vId == R.id.cache_clean) {
            val cleanResult: Boolean
            // Clearing is tried only when external storage is ready. Otherwise cleanResult is
            // false, and as with a failed clear no toast is shown; only success shows one.
            if (CacheUtils.isExternalStorageReady()) {
                // 读取外部私有目录下File类型对象
                cleanResult = CacheUtils.clearCache(
                    getExternalFilesDir("")?.absolutePath
                )
            } else {
                cleanResult = false
            }
            if (cleanResult) {
                ToastUtils.showShort("缓存已清理")
            }
        } else if (vId == R.id.feedback) {
            AppUtils.openUrl(
                this@SettingsActivity,
                "https://www.wjx.cn/jq/00000000.aspx"
            )
        } else if (vId == R.id.give_praise) {
            // The market: scheme asks the system for an app-store page for this package id.
            AppUtils.openUrl(
                this@SettingsActivity,
                "market://details?id=com.dordevex.picsstitch"
            )
        } else if (vId == R.id.privacy_policy) {
            AppUtils.openUrl(
                this@SettingsActivity,
                "https://policy.example/private.html"
            )
        } else if (vId == R.id.user_agreement) {
            AppUtils.openUrl(
                this@SettingsActivity,
                "https://policy.example/user.html"
            )
        }
    }

}
