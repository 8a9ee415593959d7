/*
 * Background loader that queries MediaStore for images of ten MIME types, newest first, and groups
 * them into directories. parseCursor builds the list and loadInBackground runs the query on the
 * worker thread. The lifecycle overrides manage the cached result: it stays null until a load
 * completes and is cleared on cancel or reset, so the next onStartLoading forces a fresh load.
 */
package com.dordevex.picsstitch.pick

import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import androidx.core.os.OperationCanceledException
import androidx.loader.content.AsyncTaskLoader
import pick.directory.DirectoryEntity
import pick.directory.ImageEntity
import com.dordevex.picsstitch.R

class ImageLoader(context: Context) : AsyncTaskLoader<List<DirectoryEntity>>(context) {

  /**
   * The last parsed directory list; null means no result is cached.
   */
  private var result: MutableList<DirectoryEntity>? = null

  private var baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
  private var projection = arrayOf(
    MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
    MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_ADDED,
    MediaStore.Images.Media.SIZE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT
  )
  /**
   * Ten "=?" placeholders joined by or, one for each entry in selectionArgs; adding a type needs a
   * new placeholder and a new argument together.
   */
  private var selection =
    (MediaStore.Images.Media.MIME_TYPE + "=? or "
            + MediaStore.Images.Media.MIME_TYPE + "=? or "
            + MediaStore.Images.Media.MIME_TYPE + "=? or "
            + MediaStore.Images.Media.MIME_TYPE + "=? or "
            + MediaStore.Images.Media.MIME_TYPE + "=? or "
            + MediaStore.Images.Media.MIME_TYPE + "=? or "
            + MediaStore.Images.Media.MIME_TYPE + "=? or "
            + MediaStore.Images.Media.MIME_TYPE + "=? or "
            + MediaStore.Images.Media.MIME_TYPE + "=? or "
            + MediaStore.Images.Media.MIME_TYPE + "=?")
  private var selectionArgs = arrayOf(
    "image/jpeg", "image/png", "image/jpg", "image/webp", "image/cod", "image/svg",
    "image/tif", "image/tiff", "image/ico", "image/bmp"
  )
  /**
   * Newest images come first, so each directory also lists its images in that order.
   */
  private var sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC"

  /**
   * Builds the directory list, whose index 0 is always the all-images entry that receives every
   * row. Each row also goes into its bucket directory, matched by equality against a new
   * DirectoryEntity with the same name and id, or else appended as a new one. A null cursor gives
   * a list holding only the all-images entry.
   */
  private fun parseCursor(data: Cursor?): MutableList<DirectoryEntity> {

    val directories = mutableListOf<DirectoryEntity>()

    val undefined = DirectoryEntity(name = context.getString(R.string.all_directory))
    directories.add(undefined)

    data?.apply {
      while (moveToNext()) {
        val id = getLong(getColumnIndex(MediaStore.Images.Media._ID))
        val bucketId = getInt(getColumnIndex(MediaStore.Images.Media.BUCKET_ID))
        val size = getLong(getColumnIndex(MediaStore.Images.Media.SIZE))
        val width = getInt(getColumnIndex(MediaStore.Images.Media.WIDTH))
        val height = getInt(getColumnIndex(MediaStore.Images.Media.HEIGHT))

        // Rows with zero size are skipped before they reach any directory.
        if (size < 1)
          continue

        val bucketDisplayName =
          getString(getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))

        val contentUri = ContentUris.withAppendedId(
          MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          id
        )

        // Separate ImageEntity objects are created for the all-images entry and for the bucket
        // entry, so the two lists share no instances.
        undefined.addImage(
          ImageEntity(
            id = id,
            uri = contentUri,
            width = width,
            height = height
          )
        )

        val newDirectory = DirectoryEntity(name = bucketDisplayName, id = bucketId)
        if (directories.contains(newDirectory)) {
          val index = directories.indexOf(newDirectory)
          val directory = directories[index]
          directory.addImage(
            ImageEntity(
              id = id,
              uri = contentUri,
              width = width,
              height = height
            )
          )
        } else {
          newDirectory.addImage(
            ImageEntity(
              id = id,
              uri = contentUri,
              width = width,
              height = height
            )
          )
          // A new bucket named Camera goes to index 1, right after the all-images entry; other
          // buckets are appended in the order first seen.
          if ("Camera" == newDirectory.getName())
            directories.add(1, newDirectory)
          else
            directories.add(newDirectory)
        }
      }
    }

    return directories
  }

  override fun loadInBackground(): List<DirectoryEntity>? {
    synchronized(this) {
      // Checked under the loader's lock; throwing here lets the loader framework drop this load
      // without delivering a result.
      if (isLoadInBackgroundCanceled) {
        throw OperationCanceledException()
      }
    }

    val cursor = context.contentResolver.query(
      baseUri,
      projection,
      selection,
      selectionArgs,
      sortOrder
    )

    result = parseCursor(cursor)
    // Closed only after parsing has copied everything it needs out of the rows.
    cursor?.close()
    return result
  }

  override fun cancelLoadInBackground() {
    super.cancelLoadInBackground()
    // Dropping the cached list makes a later start reload.
    result?.clear()
    result = null
  }

  /**
   * Handles a request to reset the Loader.
   */
  override fun onReset() {
    super.onReset()

    // Ensure the loader is stopped
    onStopLoading()

    // With result null, the next onStartLoading calls forceLoad.
    result?.clear()
    result = null
  }

  /**
   * Handles a request to start the Loader.
   */
  override fun onStartLoading() {
    super.onStartLoading()
    // Reloads when a content change was flagged or nothing is cached yet; otherwise no new load
    // starts.
    if (takeContentChanged() || result == null) {
      forceLoad()
    }
  }

  /**
   * Handles a request to stop the Loader.
   */
  override fun onStopLoading() {
    super.onStopLoading()
    cancelLoad()
  }
}
