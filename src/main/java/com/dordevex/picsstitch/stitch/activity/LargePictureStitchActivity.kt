/*
 * Shows the picture paths passed in the intent as a vertical list that can be reordered and
 * trimmed. A tap on the toolbar's save text draws the pictures into one tall bitmap, saves it to
 * the album and opens the export screen. The adapter's data list is the only order the save reads,
 * so drags through the ItemTouchHelper callback and deletions both change what is stitched. The
 * save label reads saving while the work runs, then saved or back to save. onResume resets it to
 * save.
 */
package com.dordevex.picsstitch.stitch.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.util.AppUtils
import app.util.StatusBarUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.UriUtils
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.export.ExportActivity
import com.dordevex.picsstitch.stitch.adapter.LargePictureStitchAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Stitches the picked pictures one under another into one long picture.
 */
class LargePictureStitchActivity : AppCompatActivity() {

    companion object {
        /**
         * A null context does nothing. The extra key is the one MainStitchActivity reads.
         */
        fun start(context: Context?, picsList: ArrayList<String>) {
            context?.run {
                startActivity(
                    Intent(context, LargePictureStitchActivity::class.java).apply {
                        putStringArrayListExtra("pictures_list", picsList)
                    }
                )
            }
        }
    }

    /**
     * Null until initPicturesView runs in onCreate. The drag callback and stitchAndExport both
     * read its data list.
     */
    private var picturesAdapter: LargePictureStitchAdapter? = null

    private var rightToolbarText: TextView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_large_picture_stitch)
        initToolbar()
        initPicturesView()
    }

    override fun onResume() {
        super.onResume()
        // Coming back, for example from the export screen, turns a saved label back into the save
        // offer.
        rightToolbarText?.text = AppUtils.getString(R.string.save_album)
    }

    private fun initToolbar() {
        StatusBarUtils.setStatusBarMode(this, false, true)
        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.findViewById<TextView>(R.id.tv_toolbar_left).text = AppUtils.getString(R.string.stitch)
        toolbar.setNavigationOnClickListener { finish() }

        //保存
        rightToolbarText = findViewById<TextView>(R.id.tv_toolbar_right).apply {
            text = AppUtils.getString(R.string.save_album)
            setOnClickListener {
                rightToolbarText?.text = AppUtils.getString(R.string.saving)
                // launch on Dispatchers.Main posts the block instead of running it at once, so the
                // saving text set above can show before stitchAndExport does its decoding and
                // drawing on the main thread.
                CoroutineScope(Dispatchers.Main).launch {
                    val saved = stitchAndExport()
                    // A null path, when no picture could be read or the album save failed,
                    // restores the save label.
                    rightToolbarText?.text = AppUtils.getString(if (saved != null) R.string.save_successfully else R.string.save_album)
                }
            }
        }
    }

    private fun initPicturesView() {
        // Rows move only by the drag that the adapter starts from the move handle.
        val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                picturesAdapter?.apply {
                    // Removing and then inserting at the target shifts the rows in between by one.
                    // For example, moving 0 to 2 in [a, b, c] gives [b, c, a].
                    data.add(to, data.removeAt(from))
                    notifyItemMoved(from, to)
                }
                return true
            }

            // The swipe flags passed above are 0, so no swipe reaches this.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            }

            override fun isLongPressDragEnabled() = false
        })
        picturesAdapter = LargePictureStitchAdapter(itemTouchHelper).apply {
            // A missing extra gives an empty list, and a save on it returns null without
            // stitching.
            setNewData(intent.getStringArrayListExtra("pictures_list") ?: arrayListOf())
            setOnItemChildClickListener { adapter, view, position ->
                if (view.id == R.id.tv_delete) {
                    // Removing from the adapter's data means the deleted picture is left out of
                    // the next stitch.
                    adapter.remove(position)
                }
            }
        }
        findViewById<RecyclerView>(R.id.recycler_pictures).apply {
            layoutManager = LinearLayoutManager(this@LargePictureStitchActivity)
            adapter = picturesAdapter
            itemTouchHelper.attachToRecyclerView(this)
        }
    }

    /**
     * Draws the pictures in their current order one under another, each scaled to the width of the
     * widest, saves the result to the album and opens the export screen with its file. Returns the
     * file's path, or null when nothing was saved.
     */
    private fun stitchAndExport(): String? {
        // Each path is parsed as a uri and turned into a file. Paths that give no file or no
        // bitmap are dropped silently, so the result can hold fewer pictures than the list shows.
        val bitmaps = picturesAdapter?.data.orEmpty().mapNotNull { path ->
            UriUtils.uri2File(Uri.parse(path))?.let { ImageUtils.getBitmap(it) }
        }
        if (bitmaps.isEmpty()) return null
        val width = bitmaps.maxOf { it.width }
        // Integer math keeps each picture's proportions at the common width. With widths 100 and
        // 50 and heights 200 and 30, the width is 100, the heights are 200 and 60, and the result
        // is 100 by 260.
        val heights = bitmaps.map { it.height * width / it.width }
        val result = Bitmap.createBitmap(width, heights.sum(), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        var top = 0
        bitmaps.forEachIndexed { index, bitmap ->
            canvas.drawBitmap(bitmap, null, Rect(0, top, width, top + heights[index]), null)
            top += heights[index]
        }
        // The export screen opens only when the album save returned a file, and it gets that
        // file's path.
        return ImageUtils.save2Album(result, Bitmap.CompressFormat.PNG, 100)?.path?.also { path ->
            ExportActivity.launch(this, path)
        }
    }
}
