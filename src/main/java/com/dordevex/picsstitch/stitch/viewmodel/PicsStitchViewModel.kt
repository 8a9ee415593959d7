package com.dordevex.picsstitch.stitch.viewmodel

import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.stitch.template.TemplateLoader
import app.model.event.ModelEntity
import com.dordevex.picsstitch.R

class PicsStitchViewModel(val localModelList: List<ModelEntity>, val selectedId: Int) : ViewModel() {

    private val selectedModel = MutableLiveData<ModelEntity>()
    private val columnCount = MutableLiveData<Int>()
    private val backgroundColor = MutableLiveData<Int>()
    private val spacing = MutableLiveData<Int>()
    private val cornerRadius = MutableLiveData<Int>()
    private val resultBitmap = MutableLiveData<Bitmap?>()

    fun getColumnCount(): LiveData<Int> {
        return columnCount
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
    fun getCornerRadius(): LiveData<Int> {
        return cornerRadius
    }
    fun getResultBitmap(): LiveData<Bitmap?>{
        return resultBitmap
    }
    /**
     * postValue works from any thread; the value is applied later on the main thread, and only the
     * last of rapid posts is delivered.
     */
    fun setColumnCount(count: Int){
        columnCount.postValue(count)
    }
    fun setBackgroundColor(color: Int){
        backgroundColor.postValue(color)
    } 
    fun setSpacing(value: Int){
        spacing.postValue(value)
    }

    /**
     * With duplicate ids the last match wins; no match leaves the selection unchanged.
     */
    fun selectModel(id: Int){
        localModelList.forEach {
            if (it.id == id){
                selectedModel.postValue(it)
            }
        }
    }
    fun setCornerRadius(radius: Int){
        cornerRadius.postValue(radius)
    }
    /**
     * Assigns directly, so call on the main thread; observers see it at once.
     */
    fun setResultBitmap(bitmap: Bitmap?){
        resultBitmap.value = bitmap
    }
    /**
     * If no entry matches selectedId, selectedModel stays without a value.
     */
    init {
        val modelEntity = TemplateLoader.findLayoutById(localModelList, selectedId)
        modelEntity?.apply {
            selectedModel.value = this
        }
        columnCount.value = 1
        spacing.value = 0
        cornerRadius.value = 0
        backgroundColor.value = R.color.white
        resultBitmap.value = null
    }

}
