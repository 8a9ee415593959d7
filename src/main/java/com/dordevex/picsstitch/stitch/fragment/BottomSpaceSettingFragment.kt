/*
 * Two sliders, each running from 0 to 100, set the inner spacing and the outer padding on the
 * activity-scoped PicsStitchViewModel. Every progress change calls the view model with the raw
 * progress and logs an analytics event with that value, since fromUser is not checked. A single
 * drag can therefore log many events.
 */
package com.dordevex.picsstitch.stitch.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import app.util.AnalyticsHelper
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.stitch.viewmodel.PicsStitchViewModel

class BottomSpaceSettingFragment : Fragment() {
    companion object Factory {
        fun newInstance() = BottomSpaceSettingFragment()
    }

    private var viewModel: PicsStitchViewModel? = null
    private fun setupSeekBars() {
        // max is set before the listener is attached, so any progress change caused by setting max
        // is not passed to the view model.
        requireView().findViewById<SeekBar>(R.id.seek_bar_one).run { max = 100 }
        requireView().findViewById<SeekBar>(R.id.seek_bar_one).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // seek_bar_one drives setSpacing with the progress unscaled; for example, a thumb
                // at 40 of 100 sends 40.
                viewModel?.setSpacing(progress)
                val bundle = Bundle()
                bundle.putString("图片内间距", progress.toString())
                AnalyticsHelper.logEvent("修改图片内间距", bundle)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        requireView().findViewById<SeekBar>(R.id.seek_bar_two).run { max = 100 }
        requireView().findViewById<SeekBar>(R.id.seek_bar_two).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // seek_bar_two drives outerPadding.
                viewModel?.setOuterPadding(progress)
                val bundle = Bundle()
                bundle.putString("图片外间距", progress.toString())
                AnalyticsHelper.logEvent("修改图片外间距", bundle)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    private fun initViewModel() {
        viewModel = activity?.let { ViewModelProvider(it).get(PicsStitchViewModel::class.java) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_space_setting, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listeners read viewModel only when they fire, so setting it after them still reaches
        // them; any change fired before this line only logs analytics.
        setupSeekBars()
        initViewModel()
    }

    override fun onDestroyView() {

        super.onDestroyView()
    }
}
