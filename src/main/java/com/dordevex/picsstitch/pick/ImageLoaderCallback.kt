/*
 * LoaderManager callbacks that create an ImageLoader for any loader id and pass each non-null
 * result list to the supplied lambda. A null result is ignored, and reset needs no cleanup because
 * this class keeps no data.
 */
package com.dordevex.picsstitch.pick

import android.content.Context
import android.os.Bundle
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import pick.directory.DirectoryEntity

class ImageLoaderCallback(
  private val context: Context,
  private val callback: (List<DirectoryEntity>) -> Unit,
) :
  LoaderManager.LoaderCallbacks<List<DirectoryEntity>> {


  override fun onLoadFinished(
    loader: Loader<List<DirectoryEntity>>,
    data: List<DirectoryEntity>?,
  ) {
    data?.apply {
      callback.invoke(this)
    }
  }


  override fun onCreateLoader(id: Int, args: Bundle?): Loader<List<DirectoryEntity>> {
    return ImageLoader(context)
  }

  override fun onLoaderReset(loader: Loader<List<DirectoryEntity>>) {

  }

}
