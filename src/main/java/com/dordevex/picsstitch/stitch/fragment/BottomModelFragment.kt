/*
 * Lists the stitch templates that fit the current pictures and sends the tapped template's modelId
 * to the activity-scoped PicsStitchViewModel. The picture ids and count come in through the
 * arguments set by newInstance. onViewCreated reads them, builds the list with
 * TemplateLoader.createModelItems, and only then gets the view model. Tapping an item that has a
 * modelId logs an analytics event and calls selectModel.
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
import app.model.event.ChangeModelEvent
import app.stitch.template.TemplateLoader
import app.util.AnalyticsHelper
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.stitch.adapter.ModelListAdapter
import com.dordevex.picsstitch.stitch.viewmodel.PicsStitchViewModel

class BottomModelFragment : Fragment() {
    companion object Factory {
        fun newInstance(ids: ArrayList<Int>, picsSize: Int): BottomModelFragment =
            BottomModelFragment().apply {
                arguments = Bundle().apply {
                    putIntegerArrayList("pics_list", ids)
                    putInt("pics_size", picsSize)
                }
            }
    }

    private val modelIds = mutableListOf<Int>()
    private var picsSize = -1

    private var viewModel: PicsStitchViewModel? = null
    private var recyclerView: RecyclerView? = null

    private fun readArguments() {
        // 获取照片列表信息
        // Runs again when the view is recreated on the same instance, so the list is refilled.
        arguments?.getIntegerArrayList("pics_list")?.let {
            this.modelIds.clear()
            this.modelIds.addAll(it)
        }
        // getInt gives a non-null Int, 0 when the key is missing, so this always assigns whenever
        // arguments exist; -1 remains only when there are no arguments at all.
        arguments?.getInt("pics_size")?.let {
            this.picsSize = it
        }
    }

    private fun setupRecycler(view: View) {
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_selections)
        val modelListAdapter = ModelListAdapter().apply {
            TemplateLoader.createModelItems(picsSize, modelIds).let {
                setNewData(it)
            }
        }
        recyclerView?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.adapter = modelListAdapter
        modelListAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position)
            if (item is ChangeModelEvent) {
                // A null modelId ignores the click; the same id goes to analytics as text and to
                // selectModel.
                item.modelId?.let { modelId ->
                    val bundle = Bundle()
                    bundle.putString("图片模板", modelId.toString())
                    AnalyticsHelper.logEvent("修改图片模板", bundle)

                    viewModel?.selectModel(modelId)
                }
            }
        }
    }

    private fun initViewModel() {
        viewModel = activity?.let { ViewModelProvider(it).get(PicsStitchViewModel::class.java) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_shapes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must run before setupRecycler, since the model items are built from picsSize and
        // modelIds.
        readArguments()
        setupRecycler(view)
        // The view model is set after the click handler is installed; the handler reads the field
        // only when a click happens, so it sees the value set here.
        initViewModel()
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }
}
