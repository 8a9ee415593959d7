/*
 * Offers four picture ratios in a horizontal list and sends the tapped one's type to the
 * activity-scoped PicsStitchViewModel through setRatioType. The items are a fixed list built in
 * setupRecycler, each pairing a type with an icon that ShapeListAdapter shows as the row
 * background. onViewCreated installs the list and click handler first and gets the view model
 * afterwards. The handler reads viewModel only when clicked.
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
import app.model.event.ChangeShapeEvent
import app.util.AnalyticsHelper
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.stitch.adapter.ShapeListAdapter
import com.dordevex.picsstitch.stitch.viewmodel.PicsStitchViewModel

class BottomShapeFragment : Fragment() {

    companion object Factory {
        fun newInstance(): BottomShapeFragment = BottomShapeFragment()
    }


    private var viewModel: PicsStitchViewModel? = null
    private var recyclerView: RecyclerView? = null

    private fun setupRecycler(view: View) {
        // This is the same recycler_selections id in the same fragment_shapes layout that the
        // template panel inflates.
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler_selections)
        val shapeListAdapter = ShapeListAdapter().apply {
            // List order is screen order. The first value of each event is later read back as type
            // and handed to ratioType, so here it equals the position, 0 to 3.
            val changeShapeEvents = listOf(
                ChangeShapeEvent(0, R.drawable.ic_one_to_one),
                ChangeShapeEvent(1, R.drawable.ic_three_to_four),
                ChangeShapeEvent(2, R.drawable.ic_four_to_three),
                ChangeShapeEvent(3, R.drawable.ic_sixteen_to_nine),
            )

            setNewData(changeShapeEvents)
        }
        recyclerView?.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerView?.adapter = shapeListAdapter
        shapeListAdapter.setOnItemClickListener { adapter, _, position ->
            val item = adapter.getItem(position)
            if (item is ChangeShapeEvent) {
                // A null type ignores the click. The same value goes to analytics and to
                // ratioType.
                item.type?.let { type ->
                    val bundle = Bundle()
                    bundle.putString("图片比例", type.toString())
                    AnalyticsHelper.logEvent("修改图片比例", bundle)

                    viewModel?.setRatioType(type)
                }
            }

        }
    }

    private fun initViewModel() {
        // Scoped to the activity so every bottom panel in it shares one view model; with no
        // activity it stays null, and clicks then only log analytics.
        viewModel = activity?.let { ViewModelProvider(it).get(PicsStitchViewModel::class.java) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_shapes, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecycler(view)
        initViewModel()
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }
}
