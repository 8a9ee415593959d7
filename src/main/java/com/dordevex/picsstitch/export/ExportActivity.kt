/*
 * Shows a preview of an exported image and lets the user share it through four buttons. onCreate
 * reads the file path from the launching intent and turns it into a media-store content URI. It
 * then builds the shared ACTION_SEND intent and starts a background query for apps that can handle
 * it, and onResume repeats that build and query. Each click sets or keeps a target component on
 * that intent, logs an analytics event and opens a chooser. The install flags are read once in
 * onCreate and decide both the icons and the targets.
 */
package com.dordevex.picsstitch.export

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import android.widget.TextView
import app.ViewIds
import app.util.AnalyticsHelper
import app.util.AppUtils
import app.util.StatusBarUtils
import com.bumptech.glide.Glide
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.home.activity.HomeActivity2

/**
 * Shares the exported image. Each button uses a fixed share activity when the matching app is
 * installed, and otherwise falls back to an entry from a system query of ACTION_SEND handlers, or
 * to the plain chooser when the query has no entry for it.
 */
class ExportActivity : AppCompatActivity() {
    companion object {
        const val KEY_FILE_PATH = "filepath"

        /**
         * Does nothing for a null context. The path may be null: it is stored as a null extra and
         * read back as null in onCreate.
         */
        fun launch(context: Context?, filePath: String?) {
            if (context == null) return
            val intent = Intent(context, ExportActivity::class.java)
            intent.putExtra(KEY_FILE_PATH, filePath)
            context.startActivity(intent)
        }
    }

    /**
     * loadShareTargets assigns it in onCreate before any click listener exists, so a click never
     * finds it uninitialized. It is replaced on each onResume.
     */
    lateinit var shareIntent: Intent
    lateinit var resolvedPackages: List<ResolveInfo>

    private var imageUri: Uri? = null
    private var filePath: String? = null

    /**
     * Read once in onCreate and not refreshed on resume. When true, the button uses the fixed
     * component and the built-in icon. When false, it falls back to a queried activity and that
     * activity's icon.
     */
    private var useBuiltInWeChat = true
    private var useBuiltInQq = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_export)
        setupToolbar()
        useBuiltInWeChat =
            AppUtils.isWeChatInstalled()
        useBuiltInQq = AppUtils.isQqInstalled()

        filePath = intent.getStringExtra(KEY_FILE_PATH)

        if (filePath != null) {
            Log.e("ExportActivity", "filePath:$filePath")
            Glide.with(this).load(filePath!!).into(findViewById<ImageView>(ViewIds.ivPreview))
        }

        // Must run after filePath is read, because the media query matches on that path. With no
        // path the media store is not asked, and the share intent carries no image.
        this.imageUri = filePath?.let { resolveImageUri(this) }

        // Called before the listeners are set, so shareIntent exists when a button is tapped.
        // onResume follows onCreate and calls it again, so the query runs twice at startup.
        loadShareTargets()

        findViewById<ImageView>(ViewIds.ivShareWechat).setOnClickListener { shareVia("wechat") }
        findViewById<ImageView>(ViewIds.ivShareTimeline).setOnClickListener { shareVia("weChatTimeLine") }
        findViewById<ImageView>(ViewIds.ivShareQq).setOnClickListener { shareVia("qq") }
        findViewById<ImageView>(ViewIds.ivShareMore).setOnClickListener { shareVia("more") }
    }

    private fun setupToolbar() {
        StatusBarUtils.setStatusBarMode(this, false, true)
        val view = findViewById<Toolbar>(R.id.tool_bar)
        val tvToolbarLeft = view.findViewById<TextView>(R.id.tv_toolbar_left)
        tvToolbarLeft.text = AppUtils.getString(R.string.export)
        view.setNavigationOnClickListener { finish() }

        val tvToolbarRight = view.findViewById<TextView>(R.id.tv_toolbar_right)
        tvToolbarRight.text = AppUtils.getString(R.string.back_to_home)
        tvToolbarRight.setOnClickListener {
            HomeActivity2.launch(this)
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        loadShareTargets()
    }

    /**
     * setClassName changes shareIntent itself, so the component chosen here stays on it until
     * loadShareTargets replaces the intent on the next onResume. The chooser wraps whatever
     * component is set. If the fallback ActivityInfo is still null, for example because the query
     * has not finished, no component is set. The analytics label then falls back to the same value
     * the more button logs.
     */
    fun shareVia(type: String) {
        when (type) {
            "wechat" -> {
                if (useBuiltInWeChat) {
                    shareIntent.setClassName(
                        "com.tencent.mm",
                        "com.tencent.mm.ui.tools.ShareImgUI"
                    )
                    trackShare("微信")
                } else {
                    wechatInfo?.let { shareIntent.setClassName(it.packageName, it.name) }
                    trackShare(wechatInfo?.loadLabel(packageManager)?.toString() ?: "更多")
                }
            }

            "weChatTimeLine" -> {
                if (useBuiltInWeChat) {
                    shareIntent.setClassName(
                        "com.tencent.mm",
                        "com.tencent.mm.ui.tools.ShareToTimeLineUI"
                    )
                    trackShare("朋友圈")
                } else {
                    timelineInfo?.let { shareIntent.setClassName(it.packageName, it.name) }
                    trackShare(timelineInfo?.loadLabel(packageManager)?.toString() ?: "更多")
                }
            }

            "qq" -> {
                if (useBuiltInQq) {
                    shareIntent.setClassName(
                        "com.tencent.mobileqq",
                        "com.tencent.mobileqq.activity.JumpActivity"
                    )
                    trackShare("QQ")
                } else {
                    qqInfo?.let { shareIntent.setClassName(it.packageName, it.name) }
                    trackShare(qqInfo?.loadLabel(packageManager)?.toString() ?: "更多")
                }
            }

            "more" -> trackShare("更多")
        }
        // The more button sets no component of its own and reaches this chooser with shareIntent
        // as it stands.
        startActivity(Intent.createChooser(shareIntent, "分享到"))
    }

    /**
     * Logs one analytics event whose single parameter holds the platform label.
     */
    private fun trackShare(platform: String) {
        val params = Bundle().apply {
            putString("分享到", platform)
        }
        AnalyticsHelper.logEvent("点击分享按钮", params)
    }

    fun resolveImageUri(context: Context): Uri? {
        val cursor: Cursor? = context.contentResolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Images.ImageColumns._ID),
            MediaStore.Images.Media.DATA + "=? ",
            arrayOf(filePath),
            null
        )

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                val id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID))
                val baseUri = Uri.parse("content://media/external/images/media")
                imageUri = Uri.withAppendedPath(baseUri, "" + id)
            }
            cursor.close()
        }

        // 如果不存在，则主动插入到媒体库
        if (imageUri == null) {
            // Reached when the field is still null after the query, either because no row matched
            // or because the cursor was null. The URI returned by insert is kept and returned as
            // is, so this can still be null.
            val values = ContentValues()
            values.put(MediaStore.MediaColumns.DATA, filePath)
            imageUri =
                context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        }
        return imageUri
    }

    /**
     * Each stays null until the background query finishes on the UI thread, and stays null when
     * the query returns fewer entries than its index.
     */
    var wechatInfo: ActivityInfo? = null
    var timelineInfo: ActivityInfo? = null
    var qqInfo: ActivityInfo? = null
    private fun loadShareTargets() {
        // shareIntent and resolvedPackages are rebuilt on every call and carry the current
        // imageUri. shareIntent is built here, so a button works at once; the package query runs
        // off the main thread on its own copy, and its results reach the fields and views only
        // inside runOnUiThread.
        shareIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(Intent.EXTRA_STREAM, imageUri)
            type = "image/*"
        }
        val queryIntent = Intent(shareIntent)
        Thread {
            // Each call starts its own thread, and each thread's results are applied in the order
            // runOnUiThread receives them.
            val packages = packageManager.queryIntentActivities(queryIntent, 0)
            runOnUiThread {
                resolvedPackages = packages
                // The first three resolved activities, in query order, become the fallback targets
                // for the three fixed buttons. A button with no such activity opens the chooser.
                wechatInfo = packages.getOrNull(0)?.activityInfo
                timelineInfo = packages.getOrNull(1)?.activityInfo
                qqInfo = packages.getOrNull(2)?.activityInfo
                // The icons follow the same flags as shareVia, so each button shows the icon of
                // the target it opens. A null ActivityInfo clears the icon.
                if (useBuiltInWeChat)
                    findViewById<ImageView>(ViewIds.ivShareWechat).setImageResource(R.drawable.ic_share_wechat)
                else
                    findViewById<ImageView>(ViewIds.ivShareWechat).setImageDrawable(wechatInfo?.loadIcon(packageManager))
                if (useBuiltInWeChat)
                    findViewById<ImageView>(ViewIds.ivShareTimeline).setImageResource(R.drawable.ic_share_wechat_timeline)
                else
                    findViewById<ImageView>(ViewIds.ivShareTimeline).setImageDrawable(timelineInfo?.loadIcon(packageManager))

                if (useBuiltInQq)
                    findViewById<ImageView>(ViewIds.ivShareQq).setImageResource(R.drawable.ic_share_qq)
                else
                    findViewById<ImageView>(ViewIds.ivShareQq).setImageDrawable(qqInfo?.loadIcon(packageManager))
                findViewById<ImageView>(ViewIds.ivShareMore).setImageResource(R.drawable.ic_share_more)
            }
        }.start()

    }
}
