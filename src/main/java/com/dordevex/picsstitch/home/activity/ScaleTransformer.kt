/*
 * Page transformer that shrinks and fades ViewPager pages as they move away from the centre; it
 * holds no state, so one shared instance is exposed.
 */
package com.dordevex.picsstitch.home.activity

import android.view.View
import androidx.viewpager.widget.ViewPager

class ScaleTransformer private constructor() : ViewPager.PageTransformer {

  companion object {

    val instance = ScaleTransformer()
  }

  override fun transformPage(
    page: View,
    position: Float,
  ) {
    val pageWidth = page.width
    when {
      position < -1 || position > 1.0f -> {
        page.alpha = 0.5f
        page.scaleX = 0.7f
        page.scaleY = 0.7f

      }

      // Inside [-1, 1] the scale falls linearly to 0.7 at the edges. Alpha drops from 1 at the
      // centre to 0.5 at |position| 0.3 and stays there; for example, position 0.2 gives scale
      // 0.94 and alpha about 0.67.
      position <= 1.0f -> {
        val scaleFactor = Math.max(0.7f, 1 - Math.abs(position))

        if (position < 0.0) {
          page.scaleX = 1 + 0.3f * position
          page.scaleY = 1 + 0.3f * position
        } else {
          page.scaleX = 1 - 0.3f * position
          page.scaleY = 1 - 0.3f * position
        }

        page.alpha = (0.5f + (((scaleFactor - 0.7f)) / 0.3f) * (1 - 0.5f))
      }
    }
  }
}
