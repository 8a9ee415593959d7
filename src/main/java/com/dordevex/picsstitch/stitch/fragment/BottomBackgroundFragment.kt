/*
 * Shows a horizontal list of background drawables in a bottom panel and passes the tapped one to
 * the activity-scoped PicsStitchViewModel. setupRecycler runs from onViewCreated because it needs
 * the view to exist for requireView. It gets the view model, fills the adapter from TemplateLoader
 * and installs a click handler. That handler logs an analytics event with the tapped position,
 * then calls setBackgroundColor with the drawable id.
 */
package com.dordevex.picsstitch.stitch.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.stitch.template.TemplateLoader
import app.util.AnalyticsHelper
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.stitch.adapter.BackgroundListAdapter
import com.dordevex.picsstitch.stitch.viewmodel.PicsStitchViewModel

class BottomBackgroundFragment : Fragment() {
    companion object Factory {
        fun newInstance(): BottomBackgroundFragment {
            return BottomBackgroundFragment()
        }
    }

    private var viewModel: PicsStitchViewModel? = null
    private fun setupRecycler() {
        // Scoped to the activity so that sibling panels share one PicsStitchViewModel; with no
        // activity it stays null, and clicks then only log analytics.
        this.viewModel = activity?.let { ViewModelProvider(it).get(PicsStitchViewModel::class.java) }

        val backgroundListAdapter = BackgroundListAdapter()
        requireView().findViewById<RecyclerView>(R.id.recycler_bgs).run {
            this.adapter = backgroundListAdapter
        }
        requireView().findViewById<RecyclerView>(R.id.recycler_bgs).run {
            this.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        }
        backgroundListAdapter.setNewData(
            TemplateLoader.getBackgroundResIds()
        )
        backgroundListAdapter.setOnItemClickListener { adapter, _, position ->
            val drawableId = adapter.getItem(position)
            // Only an Int item is acted on, and its drawable id goes to setBackgroundColor
            // unchanged.
            if (drawableId is Int) {
                val bundle = Bundle()
                bundle.putString("背景", position.toString())
                AnalyticsHelper.logEvent("选择背景", bundle)
                viewModel?.setBackgroundColor(drawableId)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_background_setting, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler()
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }
}
