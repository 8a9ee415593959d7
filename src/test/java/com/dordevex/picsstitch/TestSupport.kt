package com.dordevex.picsstitch

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.MediaStore.Images
import android.provider.MediaStore.MediaColumns
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dordevex.picsstitch.export.ExportActivity
import com.dordevex.picsstitch.stitch.activity.MainStitchActivity
import com.google.android.material.tabs.TabLayout
import android.widget.TextView
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import com.google.firebase.analytics.FirebaseAnalytics
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The events that the analytics stand-in logged, each as "name {key=value, ...}". */
fun analyticsEvents(): List<String> = ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).map { it.msg }

/**
 * Runs the main looper, its clock a frame further each time, until the condition holds: for
 * animations and for work that finishes on other threads.
 */
fun waitFor(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(20)
    }
}

/**
 * A small MediaStore for tests: image rows held in memory, each row's file on disk. It answers
 * "column=?" selections joined by "or", one sort column, single-row uris, inserts, updates and
 * openFile: what the picker, the editors, the export screen and utilcodex's album saving ask.
 */
class TestMediaStore : ContentProvider() {
    val rows = mutableListOf<ContentValues>()
    private var nextId = 1L

    override fun onCreate() = true

    override fun getType(uri: Uri) = "image/png"

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = nextId++
        rows.add(ContentValues(values ?: ContentValues()).apply {
            put(MediaColumns._ID, id)
            if (getAsString(MediaColumns.DATA) == null) {
                put(MediaColumns.DATA, File(context!!.cacheDir, "media-$id.png").path)
            }
        })
        return ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id)
    }

    private fun select(uri: Uri, selection: String?, args: Array<String?>?): List<ContentValues> {
        // Thumbnail and other tables are empty here.
        if (!uri.path!!.contains("images/media")) return emptyList()
        val id = uri.lastPathSegment?.toLongOrNull()
        val columns = selection?.split(Regex("(?i) or "))?.map { it.substringBefore("=").trim() }
        return rows.filter { row ->
            (id == null || row.getAsLong(MediaColumns._ID) == id) &&
                (columns == null || columns.indices.any { row.getAsString(columns[it]) == args!![it] })
        }
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String?>?, sortOrder: String?
    ): Cursor {
        var found = select(uri, selection, args)
        sortOrder?.split(" ")?.let { (column, direction) ->
            found = found.sortedBy { it.getAsLong(column) }
            if (direction.equals("DESC", true)) found = found.reversed()
        }
        val columns = projection ?: arrayOf(MediaColumns._ID, MediaColumns.DATA)
        return MatrixCursor(columns).apply { found.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String?>?) =
        select(uri, selection, args).onEach { it.putAll(values) }.size

    override fun delete(uri: Uri, selection: String?, args: Array<String?>?) =
        select(uri, selection, args).also { rows.removeAll(it) }.size

    /** When set, no file opens for writing, as on a full storage. */
    var full = false

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (full && mode != "r") throw FileNotFoundException("storage full")
        return ParcelFileDescriptor.open(
            File(select(uri, null, null).single().getAsString(MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode)
        )
    }

    /** Writes a solid picture as a PNG file and adds its row; returns its content uri. */
    fun addImage(color: Int, width: Int, height: Int, bucket: String = "Camera", dateAdded: Long = 0, size: Long? = null): Uri {
        val file = File(context!!.cacheDir, "picture-$nextId.png")
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return insert(Images.Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(MediaColumns.DATA, file.path)
            put(MediaColumns.MIME_TYPE, "image/png")
            put(Images.Media.BUCKET_ID, bucket.hashCode())
            put(Images.Media.BUCKET_DISPLAY_NAME, bucket)
            put(MediaColumns.DATE_ADDED, dateAdded)
            put(MediaColumns.SIZE, size ?: file.length())
            put(MediaColumns.WIDTH, width)
            put(MediaColumns.HEIGHT, height)
        })
    }

    companion object {
        fun register(): TestMediaStore = Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
    }
}

/**
 * Draws the window once, as a device's screen does: Robolectric's window draws nothing itself, and
 * invalidate() asks for the next frame, and its pre-draw listeners, only of views drawn before.
 */
fun drawFrame(activity: Activity) {
    val window = activity.window.decorView
    window.draw(Canvas(Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)))
}

/** Selects the editor's tab and waits for its fragment; returns the fragment's view, drawn once. */
inline fun <reified T : Fragment> MainStitchActivity.tab(position: Int): View {
    findViewById<TabLayout>(R.id.tabs).getTabAt(position)!!.select()
    var fragment: T? = null
    waitFor { fragment = supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull(); fragment?.view?.isShown == true }
    drawFrame(this)
    return fragment!!.requireView()
}

/** Scrolls the list to the item and taps it. */
fun View.clickItem(position: Int) {
    val list = this as RecyclerView
    list.scrollToPosition(position)
    waitFor { list.findViewHolderForAdapterPosition(position) != null }
    list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
}

/** The colour at the middle of the picture an image view shows, once it shows a bitmap. */
fun ImageView.centerColor(): Int? =
    (drawable as? BitmapDrawable)?.bitmap?.let { it.getPixel(it.width / 2, it.height / 2) }

/** The text of the latest toast; utilcodex's ToastUtils shows it in a custom view. */
fun latestToast(): String? =
    ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** Other apps, one for each label, that take a shared image. */
fun addShareTargets(labels: List<String>) {
    for (label in labels) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("image/*"),
            ResolveInfo().apply {
                activityInfo = ActivityInfo().apply {
                    nonLocalizedLabel = label
                    packageName = "com.example.${label.lowercase()}"
                    name = "$packageName.ShareActivity"
                    applicationInfo = ApplicationInfo().apply { packageName = this@apply.packageName }
                }
            }
        )
    }
}

/**
 * Taps the editor's save button with the storage full, which leaves the button offering to save
 * and opens nothing, then again with room, which says saved and opens the export screen; returns
 * the picture that screen was given.
 */
fun Activity.saveAfterAFailedSave(media: TestMediaStore): Bitmap {
    val button = findViewById<TextView>(R.id.tv_toolbar_right)
    media.full = true
    button.performClick()
    waitFor { button.text == "保存到相册" }
    assertNull(shadowOf(this).nextStartedActivity)
    media.full = false
    button.performClick()
    var started: Intent? = null
    waitFor { started = shadowOf(this).nextStartedActivity; started != null }
    assertEquals(ExportActivity::class.java.name, started!!.component!!.className)
    assertEquals("已保存", button.text)
    return BitmapFactory.decodeFile(started!!.getStringExtra(ExportActivity.KEY_FILE_PATH))
}
