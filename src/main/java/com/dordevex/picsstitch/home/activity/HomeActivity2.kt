/*
 * Home screen with the same entry points as HomeActivity but no carousel. On first launch it opens
 * the policy screen, its three image views start picking in "multiple" or "long" mode or open
 * settings, and the hidden debug button opens DebugActivity. Back handling keeps the two-second
 * double-press rule through lastBackPressTime, which isDoubleBackPress shares between calls.
 */
package com.dordevex.picsstitch.home.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.ViewIds
import app.util.StatusBarUtils
import com.blankj.utilcode.util.ToastUtils
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.debug.DebugActivity
import com.dordevex.picsstitch.pick.PickImageActivity
import com.dordevex.picsstitch.privacrpolicy.PolicySetActivity
import com.dordevex.picsstitch.setting.SettingsActivity
import policy.prefs.PolicyPrefs

class HomeActivity2 : AppCompatActivity() {

  companion object Launcher {

    /**
     * Starts this screen from the given context; a null context does nothing.
     */
    fun launch(context: Context?) {
      context?.apply {
        val intent = Intent(this, HomeActivity2::class.java)
        startActivity(intent)
      }
    }
  }

  private var lastBackPressTime: Long = 0
  private val backPressInterval: Long = 2000

  /**
   * A first press, or one more than 2000 ms after the last recorded one, stores the time and
   * returns false so the hint is shown; a press within 2000 ms of it returns true.
   */
  private fun isDoubleBackPress(): Boolean {
    val currentTime = System.currentTimeMillis()
    if (currentTime - lastBackPressTime < backPressInterval) {
      return true
    }
    lastBackPressTime = currentTime
    return false
  }

  override fun onBackPressed() {
    if (!isDoubleBackPress()) {
      ToastUtils.showShort(getString(R.string.double_back))
    } else {
      System.exit(0)
      super.onBackPressed()
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_home2)
    // The policy screen is started after the layout is set, so it opens on top of this screen.
    if (PolicyPrefs.isFirstLaunch()) {
      PolicySetActivity.launch(this)
    }

    findViewById<ImageView>(ViewIds.selectMultiple).setOnClickListener {
      PickImageActivity.launch(this, "multiple")
    }

    findViewById<ImageView>(ViewIds.selectLong).setOnClickListener {
      PickImageActivity.launch(this, "long")
    }

    findViewById<ImageView>(ViewIds.settings).setOnClickListener {
      SettingsActivity.launch(this)
    }

    StatusBarUtils.setStatusBarMode(this, true, true)

    findViewById<Button>(ViewIds.debug).apply {
      visibility = View.GONE
      setOnClickListener {
        startActivity(Intent(this@HomeActivity2, DebugActivity::class.java))
      }
    }
  }
}
