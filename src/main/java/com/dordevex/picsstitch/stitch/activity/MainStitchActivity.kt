/*
 * Builds a photo collage screen. Picture paths arrive through the launching intent, and layout
 * templates matching that picture count are loaded. A PicsViewGroup shows the pictures in the
 * chosen template, and a StickerView overlays stickers. Five bottom tabs host fragments, and the
 * activity observes PicsStitchViewModel LiveData to push ratio, spacing, padding, background,
 * template and sticker changes into the views. Saving captures both views as bitmaps, draws the
 * sticker layer scaled over the collage, writes the result to the album and opens ExportActivity
 * with the file path.
 */
package com.dordevex.picsstitch.stitch.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.os.Bundle
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.model.event.ModelEntity
import app.stitch.template.TemplateLoader
import app.util.AnalyticsHelper
import app.util.AppUtils
import app.util.StatusBarUtils
import com.blankj.utilcode.util.ImageUtils
import com.google.android.material.tabs.TabLayout
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.export.ExportActivity
import com.dordevex.picsstitch.sticker.fragment.StickerFragment
import com.dordevex.picsstitch.sticker.view.StickerView
import com.dordevex.picsstitch.stitch.fragment.BottomBackgroundFragment
import com.dordevex.picsstitch.stitch.fragment.BottomModelFragment
import com.dordevex.picsstitch.stitch.fragment.BottomShapeFragment
import com.dordevex.picsstitch.stitch.fragment.BottomSpaceSettingFragment
import com.dordevex.picsstitch.stitch.view.PicsViewGroup
import com.dordevex.picsstitch.stitch.viewmodel.PicsStitchViewModel
import com.dordevex.picsstitch.stitch.viewmodel.PicsStitchViewModelFactory
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainStitchActivity : AppCompatActivity() {

    companion object {
        /**
         * Does nothing when context is null; the list travels under the "pictures_list" key, the
         * same key loadPicturePaths reads back.
         */
        fun start(context: Context?, picsList: ArrayList<String>) {
            context?.run {
                startActivity(
                    Intent(context, MainStitchActivity::class.java).apply {
                        putStringArrayListExtra("pictures_list", picsList)
                    }
                )
            }
        }
    }

    private var picsViewGroup: PicsViewGroup? = null
    /**
     * Templates that fit the picture count, filled once by loadModelEntities and then read by the
     * default layout lookup, the view-model factory and the template tab.
     */
    private val modelEntities = mutableListOf<ModelEntity>()
    private val picturePaths = mutableListOf<String>()
    private lateinit var stitchViewModel: PicsStitchViewModel
    /**
     * Tab index i shows fragments[i], so this list and the addTab calls must stay in the same
     * order.
     */
    private val fragments = mutableListOf<Fragment>()
    private var tabLayout: TabLayout? = null
    private var viewPager: ViewPager2? = null
    /**
     * Collage size written by the pre-draw callback in setModelEntity and passed to relayout; both
     * stay 0 until a template is first laid out.
     */
    private var width: Int = 0
    private var height: Int = 0

    private var stickerView: StickerView? = null

    private var rightToolbarText: TextView? = null

    //合成保存的图片文件
    private var stitchedFile: File? = null


    private fun setPicsPosition(ratioType: Int) {
        picsViewGroup?.setLayoutMode(ratioType)
    }
    private fun loadPicturePaths() {
        // A missing extra leaves picturePaths empty, so every later step works with a picture
        // count of 0.
        val picsList : ArrayList<String>? = intent.getStringArrayListExtra("pictures_list")
        if(picsList != null){
            for(i in 0 until picsList.size){
                picturePaths.add(picsList[i])
            }
        }
    }
    private fun initBottomSelectionsView() {
        fragments.add(BottomShapeFragment.newInstance())
        // The template tab gets only the non-null ids of the loaded templates, plus the picture
        // count.
        fragments.add(BottomModelFragment.newInstance(ArrayList(modelEntities.mapNotNull { it.id }), picturePaths.size))
        fragments.add(BottomSpaceSettingFragment.newInstance())
        fragments.add(StickerFragment.newInstance())
        fragments.add(BottomBackgroundFragment.newInstance())
        tabLayout = findViewById<TabLayout?>(R.id.tabs)
        viewPager = findViewById<ViewPager2?>(R.id.tabs_viewpager)
        tabLayout?.apply {
            addTab(newTab().setText(context.getString(R.string.scale)))
            addTab(newTab().setText(context.getString(R.string.template)))
            addTab(newTab().setText(context.getString(R.string.space)))
            addTab(newTab().setText(R.string.sticker))
            addTab(newTab().setText(context.getString(R.string.background)))
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                //选择到某tab
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    tab?.run {
                        viewPager?.run {
                            // Tab selection is the only way the page changes, since swiping is
                            // disabled below.
                            setCurrentItem(position)
                        }
                    }
                }

                //离开某tab
                override fun onTabUnselected(tab: TabLayout.Tab?) {
                }

                //再次选中某tab
                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
        }
        viewPager?.apply {
            adapter = object: FragmentStateAdapter(this@MainStitchActivity) {
                //通过position返回要显示的Fragment，以及显示的Fragment个数
                override fun createFragment(position: Int): Fragment {
                    // Returns the prebuilt instance rather than a new one, so each page is the
                    // same fragment object held in fragments.
                    return fragments[position]
                }

                override fun getItemCount(): Int {
                    return fragments.size
                }
            }
            isUserInputEnabled = false
            orientation = ViewPager2.ORIENTATION_HORIZONTAL
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_stitch)
        initViews()
    }
    override fun onResume() {
        super.onResume()
        // Resets the save label each time the screen comes back, for example after returning from
        // ExportActivity.
        rightToolbarText?.text = AppUtils.getString(R.string.save_album)
        trackPageView()
    }

    private fun initPicsView() {
        picsViewGroup = findViewById<PicsViewGroup?>(R.id.pics_show)
        // TemplateLoader picks the default template from the loaded list for this picture count;
        // if it finds none, setModelEntity is not called here.
        TemplateLoader.findLayoutBySlots(modelEntities, picturePaths.size)?.also { defaultEntity ->
            setModelEntity(defaultEntity)
        }
        stickerView = findViewById<StickerView?>(R.id.sticker_panel)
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
                // Capture and save run on the main thread, because composeAndExport is not a
                // suspending call and nothing switches the dispatcher.
                CoroutineScope(Dispatchers.Main).launch {
                    // The selection is cleared before the sticker layer is captured.
                    stickerView?.clearSelection()
                    val bitmap = ImageUtils.view2Bitmap(picsViewGroup)
                    val sticker = ImageUtils.view2Bitmap(stickerView)
                    composeAndExport(bitmap, sticker)
                    // When saving returned no file, the button offers saving again.
                    rightToolbarText?.text = AppUtils.getString(if (stitchedFile != null) R.string.save_successfully else R.string.save_album)
                }
            }
        }
    }

    private fun initViews() {
        // Order matters: the picture count must be known before templates load, and templates must
        // exist before the default layout, the view-model factory and the bottom fragments use
        // them.
        loadPicturePaths()
        initToolbar()
        loadModelEntities()
        initPicsView()
        initViewModel()
        initBottomSelectionsView()
    }

    private fun initViewModel()  {
        // ViewModelProvider returns an existing instance after a configuration change, so the
        // factory and its arguments are used only when none exists yet.
        stitchViewModel = ViewModelProvider(this, PicsStitchViewModelFactory(modelEntities, picturePaths.size)).get(PicsStitchViewModel::class.java)
        stitchViewModel.getSelectedModel().observe(this, Observer <ModelEntity> {
            model-> setModelEntity(model)
        })
        stitchViewModel.getRatioType().observe(this, Observer<Int> {
            ratioType-> setPicsPosition(ratioType)
        })
        stitchViewModel.getSpacing().observe(this, Observer <Int> { spacing ->
            picsViewGroup?.apply {
                // Half the chosen spacing goes to the view; for example, spacing 20 becomes inner
                // padding 10.
                setInnerPadding(spacing / 2)
            }
        })
        stitchViewModel.getOuterPadding().observe(this, Observer<Int> { outerPadding ->
            picsViewGroup?.apply {
                setOuterPadding(outerPadding)
            }
        } )
        stitchViewModel.getBackgroundColor().observe(this, Observer <Int> {colorRes ->
            picsViewGroup?.apply {
                setBackground(colorRes)
            }
        })
        stitchViewModel.getResultBitmap().observe(this, Observer <Bitmap?>{
            // A non-null result bitmap is added to the sticker layer; null values are ignored.
            bitmap -> bitmap?.let { stickerView?.addSticker(it) }
        })
    }
    //页面埋点
    private fun trackPageView() {
        // Logs on every resume, not only the first entry, with the page class name and the picture
        // count.
        AnalyticsHelper.logEvent("进入常规拼图页面", Bundle().apply {
            putString("页面", MainStitchActivity::class.java.simpleName)
            putString("图片数量", picturePaths.size.toString())
        })
    }

    //合成最终成品图片
    private fun composeAndExport(bitmap: Bitmap, stickerBitmap: Bitmap) {
        // The output takes the size and pixel config of the collage capture, and the sticker layer
        // is stretched to match.
        val result =
            Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)

        val canvas = Canvas(result)
        val bitmapwidth = bitmap.width.toFloat()
        val bitmapheight = bitmap.height.toFloat()


        // sticker
        val widthScale = bitmapwidth / stickerBitmap.width
        // Separate scales fit the sticker capture to the collage exactly. For example, a 1080x1440
        // collage over a 540x720 sticker layer gives 2.0 and 2.0, and unequal ratios would stretch
        // stickers unevenly.
        val heightScale = bitmapheight / stickerBitmap.height

        val matrix = Matrix()
        matrix.setScale(widthScale, heightScale)

        // The collage is drawn first, so the sticker layer lands on top of it.
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        canvas.drawBitmap(stickerBitmap, matrix, null)
        // save
        stitchedFile = ImageUtils.save2Album(
            result, Bitmap.CompressFormat.PNG, 100
        )

        // ExportActivity opens only when the album save produced a file.
        stitchedFile?.path?.let { path ->
            ExportActivity.launch(this, path)
        }
    }

    private fun loadModelEntities() {
        // An unsupported picture count, where toModelType gives null, leaves the template list
        // empty.
        modelEntities.addAll(
            TemplateLoader
                .toModelType(picturePaths.size)
                ?.let {
                modelType -> TemplateLoader.loadTemplates(this, modelType)
            }?: emptyList()
        )
    }
    private fun setModelEntity(entity: ModelEntity) {
            picsViewGroup?.apply {
                // Pictures are handed to the view on every call, even when the template is
                // unchanged and the relayout below is skipped.
                setImgs(picturePaths)
                if (modelEntity != entity) {
                    //设置数据
                    setEntity(entity)
                    //重新布局
                    viewTreeObserver.addOnPreDrawListener(object :
                        ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            // The listener is removed on its first call, so the layout runs once
                            // per template change instead of before every frame.
                            viewTreeObserver.removeOnPreDrawListener(this)
                            // measuredWidth is read here because measurement has finished by the
                            // pre-draw pass.
                            this@MainStitchActivity.width = measuredWidth
                            // Height keeps the ratio last chosen, 3:4 until one is chosen. For
                            // example, width 1080 at 3:4 gives 1080 * 4 / 3 = 1440.
                            this@MainStitchActivity.height = if (layoutHeight > 0) layoutHeight else this@MainStitchActivity.width * 4 / 3
                            // relayout receives the new size before this frame draws, and
                            // returning true lets the frame proceed.
                            relayout(this@MainStitchActivity.width, this@MainStitchActivity.height)
                            return true
                        }
                    })
                    //绘制
                    invalidate()
                }
            }
        }
}
