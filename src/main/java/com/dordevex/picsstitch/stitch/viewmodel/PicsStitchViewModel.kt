/*
 * Keeps the stitch screen's settings as LiveData: chosen layout model, ratio type, background,
 * spacing, outer padding and rendered bitmap. The UI reads them through read-only getters and
 * changes them through setters. The constructor picks a starting layout for picsSize and sets the
 * defaults.
 */
package com.dordevex.picsstitch.stitch.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.stitch.template.TemplateLoader
import app.model.event.ModelEntity
import com.dordevex.picsstitch.R

class PicsStitchViewModel(val localModelList: List<ModelEntity>, val picsSize: Int) : ViewModel() {

    private val selectedModel = MutableLiveData<ModelEntity>()
    private val ratioType = MutableLiveData<Int>()
    private val backgroundColor = MutableLiveData<Int>()
    private val spacing = MutableLiveData<Int>()
    private val outerPadding = MutableLiveData<Int>()
    private val resultBitmap = MutableLiveData<Bitmap?>()

    fun getRatioType(): LiveData<Int> {
        return ratioType
    }
    fun getBackgroundColor(): LiveData<Int> {
        return backgroundColor
    }

    fun getSpacing(): LiveData<Int> {
        return spacing
    }
    fun getSelectedModel(): LiveData<ModelEntity> {
        return selectedModel
    }
    fun getOuterPadding(): LiveData<Int> {
        return outerPadding
    }
    fun getResultBitmap(): LiveData<Bitmap?>{
        return resultBitmap
    }
    /**
     * This setter and the other postValue setters may be called from any thread. The value arrives
     * later on the main thread, and if several are posted before it runs, only the last reaches
     * observers.
     */
    fun setRatioType(type: Int){
        ratioType.postValue(type)
    }
    fun setBackgroundColor(color: Int){
        backgroundColor.postValue(color)
    } 
    fun setSpacing(value: Int){
        spacing.postValue(value)
    }

    /**
     * Scans every entry. With no matching id the selection is left unchanged. With duplicate ids
     * each match is posted, so the last one wins.
     */
    fun selectModel(id: Int){
        localModelList.forEach {
            if (it.id == id){
                selectedModel.postValue(it)
            }
        }
    }
    fun setOuterPadding(padding: Int){
        outerPadding.postValue(padding)
    }
    /**
     * Uses setValue, unlike the other setters, so it must run on the main thread and observers get
     * the bitmap at once.
     */
    fun setResultBitmap(bitmap: Bitmap?){
        resultBitmap.value = bitmap
    }
    /**
     * If no entry matches picsSize, selectedModel stays without a value.
     */
    init {
        val modelEntity = TemplateLoader.findLayoutBySlots(localModelList, picsSize)
        modelEntity?.apply {
            selectedModel.value = this
        }
        ratioType.value = 1
        spacing.value = 0
        outerPadding.value = 0
        // Stores a color resource id, not a resolved color value.
        backgroundColor.value = R.color.white
        resultBitmap.value = null
    }

}
