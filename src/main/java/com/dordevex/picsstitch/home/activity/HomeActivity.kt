/*
 * Home screen that opens the policy screen on first launch and wires the multiple-image,
 * long-image and settings entries. It also runs an endless background carousel: initViewPager
 * gives the fixed drawable list to HomePagerAdapter, parks the pager deep in its virtual range and
 * applies ScaleTransformer, and once the window is attached the handler moves it forward. Back
 * presses go through isDoubleBackPress, which keeps lastBackPressTime between calls, so only a
 * second press within two seconds exits.
 */
package com.dordevex.picsstitch.home.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import app.ViewIds
import app.util.StatusBarUtils
import com.blankj.utilcode.util.ToastUtils
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.debug.DebugActivity
import com.dordevex.picsstitch.home.adapter.HomePagerAdapter
import com.dordevex.picsstitch.pick.PickImageActivity
import com.dordevex.picsstitch.privacrpolicy.PolicySetActivity
import com.dordevex.picsstitch.setting.SettingsActivity
import policy.prefs.PolicyPrefs

class HomeActivity : AppCompatActivity() {

  private lateinit var mViewPager: ViewPager
  private lateinit var mHomePagerAdapter: HomePagerAdapter

  private var lastBackPressTime: Long = 0
  private val backPressInterval: Long = 2000

  /**
   * Carousel images in display order; a pager index maps onto this list modulo its size.
   */
  private val backgroundResIds = mutableListOf<Int>().apply {
    add(R.drawable.back_home)
    add(R.drawable.back2)
    add(R.drawable.back3)
    add(R.drawable.back4)
  }

  /**
   * Returns true only when the last recorded press was under backPressInterval ms ago; otherwise
   * it records now and returns false. Because the field starts at 0, the first press always counts
   * as a first press, and a true result leaves the timestamp unchanged.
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

  private fun initViewPager() {
    mViewPager = findViewById(R.id.vp)
    val points = findViewById<LinearLayout>(R.id.points)
    mHomePagerAdapter = HomePagerAdapter()
    mHomePagerAdapter.setItems(backgroundResIds)
    mViewPager.adapter = mHomePagerAdapter
    // With four images this is 4*100-1 = 399, and 399 % 4 = 3, so the pager opens on the last
    // image with hundreds of pages on either side.
    mViewPager.setCurrentItem((mHomePagerAdapter.getListSize() * 100) - 1, false)
    mViewPager.setPageTransformer(false, ScaleTransformer.instance)
    mViewPager.offscreenPageLimit = 2

    findViewById<Button>(ViewIds.debug).apply {
      visibility = View.GONE
      setOnClickListener {
        startActivity(Intent(this@HomeActivity, DebugActivity::class.java))
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_home)
    if (PolicyPrefs.isFirstLaunch()) {
      PolicySetActivity.launch(this)
    }
    findViewById<Button>(ViewIds.selectMultiple).setOnClickListener {
      PickImageActivity.launch(this, "multiple")
    }
    findViewById<ImageView>(ViewIds.selectLong).setOnClickListener {
      PickImageActivity.launch(this, "long")
    }
    findViewById<ImageView>(ViewIds.settings).setOnClickListener {
      SettingsActivity.launch(this)
    }
    StatusBarUtils.setStatusBarMode(this, false, true)
    initViewPager()
  }

  private val handler = Handler()
  /**
   * Moves one page forward without animation; from 399 it goes to 400, which is index 0 of the
   * list.
   */
  private val autoScrollRunnable = Runnable {
    mViewPager.setCurrentItem(mViewPager.currentItem + 1, false)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    // Posted once per attach, so the carousel advances a single page, and it is removed on detach
    // so it cannot touch the pager after the window is gone.
    handler.post(autoScrollRunnable)
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    handler.removeCallbacks(autoScrollRunnable)
  }
}
