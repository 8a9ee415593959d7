/*
 * Lets the user pick up to nine local images, browsing them by directory, and passes their URI
 * strings to a stitch screen chosen by the "type" extra. onCreate builds the views and adapters,
 * then asks for storage permission; once read access is granted, a loader fills the grid with the
 * first directory's images and fills the popup with all directories. Grid taps and checkbox clicks
 * flip an ImageEntity's checked flag and add it to, or remove it from, the horizontal strip, while
 * taps in the strip uncheck and remove it. Confirm hands the strip's URIs to the stitch screen,
 * and a single Glide RequestManager is paused during fast grid scrolls.
 */
package com.dordevex.picsstitch.pick

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.ListPopupWindow
import androidx.loader.app.LoaderManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.blankj.utilcode.util.SizeUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

import com.blankj.utilcode.util.ToastUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.pelrofen.android.permission.PermissionFragment
import com.dordevex.picsstitch.R
import app.util.AppUtils
import app.util.StatusBarUtils
import com.dordevex.picsstitch.stitch.activity.LargePictureStitchActivity
import com.dordevex.picsstitch.stitch.activity.MainStitchActivity

import java.util.ArrayList
import permission.util.PermissionCallback
import pick.directory.DirectoryAdapter
import pick.directory.DirectoryEntity
import pick.directory.ImageEntity

class PickImageActivity : AppCompatActivity() {

    /**
     * The adapters and popup are created in initView, so they are null until onCreate runs it,
     * which is why every use goes through ?.
     */
    private var gridAdapter: ImageGridAdapter? = null
    private var directoryAdapter: DirectoryAdapter? = null
    private var selectedAdapter: ImageSelectedAdapter? = null

    private var directoryPopup: ListPopupWindow? = null

    /**
     * This same list object is handed to DirectoryAdapter, so clearing and refilling it and then
     * notifying the adapter updates the popup. A popup position is also an index into this list.
     */
    private val directories: MutableList<DirectoryEntity> = mutableListOf()

    /**
     * Read only when confirm is tapped. Only "long" and "multiple" lead anywhere; null or any
     * other value makes confirm do nothing.
     */
    private var pickType: String? = null

    /**
     * Shared by all three adapters, so pausing or resuming it affects thumbnail loading in the
     * grid, the popup and the strip together.
     */
    private var requestManager: RequestManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pick_image)
        // initView runs first so the adapters exist by the time the loader callback writes into
        // them; otherwise the ?. calls would silently drop the data.
        initView()
        loadImages()
        pickType = intent.getStringExtra("type")
    }

    /**
     * 加载本地图片
     */
    private fun loadImages() {
        // Both storage permissions are requested, but only the read grant is checked. Without it
        // the activity closes instead of showing an empty grid.
        PermissionFragment.getOrCreate(this).setPendingRequest(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), object : PermissionCallback {
            override fun onPermissionResult(grantPermissions: ArrayList<String>, deniedPermissions: ArrayList<String>) {
                if (grantPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    //load图片
                    LoaderManager.getInstance(this@PickImageActivity).initLoader(0, null,
                        ImageLoaderCallback(this@PickImageActivity) { data ->
                            gridAdapter?.setNewData(data[0].getImages())
                            // The loader delivers every image at once, so load-more is marked
                            // finished straight away.
                            gridAdapter?.loadMoreEnd()
                            directories.clear()
                            directories.addAll(data)
                            directoryAdapter?.notifyDataSetChanged()
                        })
                } else {
                    finish()
                }
            }
        })
    }

    private fun initView() {
        StatusBarUtils.setStatusBarMode(this, false, true)

        findViewById<ImageView>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.confirm).setOnClickListener {
            // The strip's data is in selection order, which becomes the order of the URIs passed
            // on.
            val items = selectedAdapter?.data
            if (items != null) {
                if (items.size > 0) {
                    val result = arrayListOf<String>()
                    for (item in items) {
                        // Entries whose URI string AppUtils.isEmpty reports as empty are left out
                        // of the result.
                        if (!AppUtils.isEmpty(item.getUri().toString())) {
                            result.add(item.getUri().toString())
                        }
                    }
                    // When the type is null or unrecognised, nothing is started and the screen
                    // stays open.
                    val type = pickType
                    if (type != null) {
                        when(type) {
                            "long" -> LargePictureStitchActivity.start(this@PickImageActivity, result)
                            "multiple" -> MainStitchActivity.start(this@PickImageActivity, result)
                        }
                    }
                } else {
                    // Reached only when the strip holds no images.
                    ToastUtils.showShort(getString(R.string.atleast_one_picture))
                }
            }
        }

        requestManager = Glide.with(this)

        gridAdapter = ImageGridAdapter(requestManager)
        directoryAdapter = DirectoryAdapter(requestManager, directories)
        selectedAdapter = ImageSelectedAdapter(requestManager)

        // The grid adapter shows this view while its list is empty, for example before the loader
        // delivers.
        val emptyView = LayoutInflater.from(this).inflate(R.layout.layout_empty_view, null, false)
        gridAdapter?.emptyView = emptyView
        findViewById<RecyclerView>(R.id.recyclerViewGrid).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.recyclerViewGrid).adapter = gridAdapter
        findViewById<RecyclerView>(R.id.recyclerViewGrid).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                // The three columns share the leftover width as equal side gaps. With a width of
                // 1080 and SizeUtils.dp2px(105f) returning 315, space is (1080 - 945) / 6 = 22 on
                // each side of every cell.
                val space: Int = ((parent.right - parent.left) - SizeUtils.dp2px(105f) * 3) / 6
                outRect.right = space
                outRect.left = space
                outRect.bottom = 30
                // Only the first row (positions 0 to 2) gets a top gap of 30. Later rows rely on
                // the previous row's bottom gap of 30, so every row ends up 30 apart.
                if (parent.getChildLayoutPosition(view) < 3) {
                    outRect.top = 30
                } else {
                    outRect.top = 0
                }
            }
        })


        findViewById<RecyclerView>(R.id.recyclerViewHorizontal).layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewHorizontal).adapter = selectedAdapter

        // A modal drop-down anchored under the directory name, listing the shared directories
        // list.
        directoryPopup = ListPopupWindow(this)
        directoryPopup?.width = ListPopupWindow.MATCH_PARENT
        directoryPopup?.setAdapter(directoryAdapter)

        directoryPopup?.anchorView = findViewById<TextView>(R.id.directoryText)
        directoryPopup?.isModal = true
        directoryPopup?.setDropDownGravity(Gravity.BOTTOM)
        directoryPopup?.setBackgroundDrawable(ColorDrawable(Color.WHITE))

        // Runs for every dismissal, whether from picking a directory, tapping outside or tapping
        // the container again, so the arrow always returns to pointing down.
        directoryPopup?.setOnDismissListener { findViewById<ImageView>(R.id.icon).setImageResource(R.mipmap.arrowdown) }
        directoryPopup?.setOnItemClickListener(AdapterView.OnItemClickListener { _, _, position, _ ->
            directoryPopup?.dismiss()
            val directory = directories[position]
            findViewById<TextView>(R.id.directoryText).text = directory.getName()
            // Only the grid changes. The strip keeps its images, because the checked flag lives on
            // each ImageEntity.
            gridAdapter?.setNewData(directory.getImages())
        })

        // Tapping the header container toggles the popup, and the arrow icon follows its state.
        findViewById<LinearLayout>(R.id.container).setOnClickListener {
            val popup = directoryPopup
            if (popup != null) {
                if (popup.isShowing) {
                    popup.dismiss()
                } else {
                    // The height is set on every open to seven rows of SizeUtils.dp2px(70f).
                    directoryPopup?.height = SizeUtils.dp2px(70f) * 7
                    findViewById<ImageView>(R.id.icon).setImageResource(R.mipmap.arrowup)
                    popup.show()
                }
            }
        }

        gridAdapter?.onItemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            if (adapter != null) {
                val item = adapter.data[position]
                if (item is ImageEntity) {
                    val size = selectedAdapter?.data?.size ?: 0
                    // Unchecking is always allowed. Checking is refused once the strip already
                    // holds 9, so the selection never exceeds nine.
                    if (size >= 9 && !item.isChecked()) {
                        ToastUtils.showShort(getString(R.string._9_tops))
                    } else {
                        // The flag is flipped and the cell's CheckBox is set directly, which
                        // updates the tapped cell without rebinding the row.
                        item.setChecked(if (item.isChecked()) {
                            view.findViewById<CheckBox>(R.id.checkbox).isChecked = false
                            false
                        } else {
                            view.findViewById<CheckBox>(R.id.checkbox).isChecked = true
                            true
                        })
                        val adapter = selectedAdapter
                        if (adapter != null) {
                            if (item.isChecked()) {
                                adapter.addData(item)
                                findViewById<RecyclerView>(R.id.recyclerViewHorizontal).scrollToPosition(adapter.data.size - 1)
                            } else {
                                // The entry is found by indexOf, so this relies on the strip
                                // holding the same ImageEntity object that the grid shows.
                                adapter.remove(adapter.data.indexOf(item))
                            }
                        }
                    }
                }
            }
        }

        // For a click on the checkbox itself, the box has already toggled, so view.isChecked is
        // the new state that gets copied into the item.
        gridAdapter?.onItemChildClickListener = BaseQuickAdapter.OnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.checkbox) {
                // The cast assumes every grid item is an ImageEntity, unlike the tap handler,
                // which checks with is.
                val item = adapter?.data?.get(position) as ImageEntity
                // The same cap as a tap: a box that would add a tenth image is unchecked again.
                if ((view as CheckBox).isChecked && (selectedAdapter?.data?.size ?: 0) >= 9) {
                    view.isChecked = false
                    ToastUtils.showShort(getString(R.string._9_tops))
                    return@OnItemChildClickListener
                }
                // Once past the cap check, the item's flag always matches the box.
                item.setChecked(view.isChecked)
                val imageSelectedAdapter = selectedAdapter
                if (imageSelectedAdapter != null) {
                    if (item.isChecked()) {
                        imageSelectedAdapter.addData(item)
                        findViewById<RecyclerView>(R.id.recyclerViewHorizontal).scrollToPosition(imageSelectedAdapter.data.size - 1)
                    } else {
                        imageSelectedAdapter.remove(imageSelectedAdapter.data.indexOf(item))
                    }
                }
            }
        }

        // Removing from the strip unchecks the image itself, whichever directory the grid shows,
        // and redraws its row when the grid shows it (indexOf gives -1 otherwise).
        selectedAdapter?.onItemClickListener = BaseQuickAdapter.OnItemClickListener { adapter, view, position ->
            val item = adapter.data[position] as ImageEntity
            // The flag is cleared on the entity before the grid is asked to redraw, so the redrawn
            // cell shows it unchecked.
            item.setChecked(false)
            val data = gridAdapter?.data
            if (data != null) {
                val index = data.indexOf(item)
                if (index != -1) {
                    gridAdapter?.notifyItemChanged(index)
                }
            }
            // Removal comes last because position still indexes the strip's data when the item is
            // read above.
            adapter.remove(position)
        }

        findViewById<RecyclerView>(R.id.recyclerViewGrid).addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Reaching idle always resumes loading, even if the last onScrolled call
                    // paused it.
                    requestManager?.resumeRequests()
                }
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Per-callback scrolls of more than 30 px call pauseRequests(). Slower scrolls, and
                // the idle state, call resumeRequests().
                if (Math.abs(dy) > 30) {
                    requestManager?.pauseRequests()
                } else {
                    requestManager?.resumeRequests()
                }
            }
        })

    }

    companion object {
        /**
         * A null context makes this a no-op. The type is stored under the "type" extra that
         * onCreate reads into pickType.
         */
        fun launch(context: Context?, type: String) {
            if (context != null) {
                val intent = Intent(context, PickImageActivity::class.java)
                intent.putExtra("type", type)
                context.startActivity(intent)
            }
        }

    }

}
