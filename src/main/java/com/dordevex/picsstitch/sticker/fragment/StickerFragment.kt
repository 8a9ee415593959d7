/*
 * Shows four sticker drawables in a horizontal list. A tap on one logs an analytics event with the
 * item's position, decodes that drawable and hands the bitmap to the activity-scoped view model.
 * onViewCreated calls setupRecycler, so the view inflated by onCreateView must exist and an
 * activity must be attached before the list and view model are wired.
 */
package com.dordevex.picsstitch.sticker.fragment

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.AnalyticsHelper
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.stitch.adapter.BackgroundListAdapter
import com.dordevex.picsstitch.stitch.viewmodel.PicsStitchViewModel

class StickerFragment : Fragment() {
    companion object Factory {
        fun newInstance() = StickerFragment()
    }

    private val stickerResIds = listOf(
        R.drawable.sticker_1,
        R.drawable.sticker_2,
        R.drawable.sticker_3,
        R.drawable.sticker_4,
    )

    /**
     * Null when no activity was attached at setup. In that case taps still log the event but set
     * no bitmap.
     */
    private var viewModel: PicsStitchViewModel? = null

    private fun setupRecycler() {
        // Scoped to the activity, whose resultBitmap observer puts the chosen sticker on the
        // sticker layer.
        this.viewModel = activity?.let { ViewModelProvider(it).get(PicsStitchViewModel::class.java) }

        // The background list's adapter is reused here, fed with drawable resource ids instead of
        // backgrounds.
        val stickerListAdapter = BackgroundListAdapter()
        requireView().findViewById<RecyclerView>(R.id.recycler_stickers).run {
            this.adapter = stickerListAdapter
            this.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        }
        stickerListAdapter.setNewData(stickerResIds)
        stickerListAdapter.setOnItemClickListener { adapter, _, position ->
            val drawableId = adapter.getItem(position)
            // Only an Int item goes on to decoding, so a position without an Int does nothing.
            if (drawableId is Int) {
                val bundle = Bundle()
                // The event records the list position, not the resource id, so position 0 stands
                // for sticker_1.
                bundle.putString("贴纸", position.toString())
                AnalyticsHelper.logEvent("选择贴纸", bundle)
                // The decoded bitmap reaches the sticker layer through the view model's
                // resultBitmap.
                viewModel?.setResultBitmap(BitmapFactory.decodeResource(resources, drawableId))
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_sticker, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
    }
}
