/*
 * Builds a PicsStitchViewModel from the given model list and picsSize when ViewModelProvider asks
 * for one.
 */
package com.dordevex.picsstitch.stitch.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.model.event.ModelEntity

class PicsStitchViewModelFactory(val modelList: List<ModelEntity>, val picsSize: Int) :
    ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is not checked, and every call returns a new PicsStitchViewModel cast to T.
        return PicsStitchViewModel(localModelList = modelList, picsSize = picsSize) as T
    }
}
