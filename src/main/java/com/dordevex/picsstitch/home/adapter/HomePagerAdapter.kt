/*
 * Pager adapter that repeats a list of drawable ids without end. It reports Int.MAX_VALUE pages
 * and builds each page as a stretched ImageView for the item at position modulo the list size.
 * Each page view is its own key object, so destroyItem just removes it.
 */
package com.dordevex.picsstitch.home.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter

class HomePagerAdapter : PagerAdapter() {

  private lateinit var mList: List<Int>

  fun getListSize(): Int {
    return mList.size
  }

  /**
   * Copies the ids into a fresh list, so later changes to the caller's list are not seen. It must
   * be called with a non-empty list before any page is created, since mList is lateinit and the
   * modulo divides by its size.
   */
  fun setItems(list: List<Int>) {
    val newList: MutableList<Int> = mutableListOf()
    this.mList = newList
    newList.addAll(list)
    notifyDataSetChanged()
  }

  override fun getCount(): Int {
    return Int.MAX_VALUE
  }

  override fun isViewFromObject(view: View, `object`: Any): Boolean {
    return view == `object`
  }

  override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
    container.removeView(`object` as View)
  }

  override fun instantiateItem(container: ViewGroup, position: Int): Any {
    val pos = position % mList.size
    return ImageView(container.context).apply {
      scaleType = ImageView.ScaleType.FIT_XY
      setImageResource(mList[pos])
      container.addView(this)
    }
  }

}
