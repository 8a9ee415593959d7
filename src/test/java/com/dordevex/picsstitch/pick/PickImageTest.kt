/*
 * Robolectric tests for the picture picker. A fake media store is registered before each test and
 * filled with colored images that carry a bucket, a dateAdded and a size. The activity is built
 * with a type extra and driven through its folder popup, the grid with its checkboxes, the
 * horizontal strip of chosen pictures and the confirm button. Confirming is checked through the
 * intent it starts, whose target depends on the type and whose pictures_list extra carries the
 * chosen URIs in pick order. The storage permission flow is driven through PermissionFragment,
 * either by delivering its result directly or by saving a refusal flag before launch.
 */
package com.dordevex.picsstitch.pick

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dordevex.picsstitch.R
import com.dordevex.picsstitch.TestMediaStore
import com.dordevex.picsstitch.latestToast
import com.dordevex.picsstitch.stitch.activity.LargePictureStitchActivity
import com.dordevex.picsstitch.stitch.activity.MainStitchActivity
import com.dordevex.picsstitch.waitFor
import com.pelrofen.android.permission.PermissionFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import permission.util.PermissionPrefs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PickImageTest {
    /**
     * Both storage permissions, in the order the picker is expected to request them; the
     * permission test compares against this array.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    private lateinit var media: TestMediaStore

    @Before
    fun setUp() {
        // A new store for each test, so each test sees only the images it adds itself.
        media = TestMediaStore.register()
    }

    private fun open(type: String): ActivityController<PickImageActivity> {
        // The type extra decides where confirm leads: multiple opens MainStitchActivity and long
        // opens LargePictureStitchActivity, as the tests below check.
        val intent = Intent(RuntimeEnvironment.getApplication(), PickImageActivity::class.java).putExtra("type", type)
        return Robolectric.buildActivity(PickImageActivity::class.java, intent).setup()
    }

    private fun PickImageActivity.grid() = findViewById<RecyclerView>(R.id.recyclerViewGrid)
    private fun PickImageActivity.strip() = findViewById<RecyclerView>(R.id.recyclerViewHorizontal)
    /**
     * Throws when the row is not bound yet, which is why the tests wait for childCount before
     * touching rows.
     */
    private fun RecyclerView.row(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun picksFromAFolderAndConfirmOpensTheEditorWithThoseUris() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        // Images without a bucket land in Camera; with dateAdded 3 and 2, camera[0] is grid row 0
        // and camera[1] is row 1.
        val camera = listOf(media.addImage(Color.RED, 40, 30, dateAdded = 3), media.addImage(Color.BLUE, 40, 30, dateAdded = 2))
        media.addImage(Color.GREEN, 40, 30, bucket = "Screenshots", dateAdded = 1)
        val activity = open("multiple").get()
        waitFor { activity.grid().adapter!!.itemCount == 3 }

        activity.findViewById<View>(R.id.container).performClick()
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(popup.isShowing)
        val folders = popup.contentView as ListView
        // The entry at position 0 is the all-pictures folder, followed by Camera and then the
        // other buckets.
        assertEquals(listOf("所有图片", "Camera", "Screenshots"), (0 until 3).map { (folders.adapter.getItem(it) as pick.directory.DirectoryEntity).getName() })
        // Position 1 is Camera, so the grid drops to its two images.
        folders.performItemClick(null, 1, 0)
        waitFor { activity.grid().adapter!!.itemCount == 2 && activity.grid().childCount == 2 }
        assertEquals("Camera", activity.findViewById<TextView>(R.id.directoryText).text)

        // Row 1 is picked before row 0, so the strip and the extra keep that order: camera[1]
        // first, then camera[0].
        activity.grid().row(1).performClick()
        activity.grid().row(0).findViewById<CheckBox>(R.id.checkbox).performClick()
        assertEquals(2, activity.strip().adapter!!.itemCount)
        activity.findViewById<TextView>(R.id.confirm).performClick()

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(MainStitchActivity::class.java.name, started.component!!.className)
        assertEquals(listOf(camera[1], camera[0]).map { it.toString() }, started.getStringArrayListExtra("pictures_list"))
    }

    @Test
    fun imageLoaderGroupsByFolderAllFirstCameraSecondNewestFirstWithoutEmptyFiles() {
        val newestShot = media.addImage(Color.GREEN, 4, 4, bucket = "Screenshots", dateAdded = 9)
        val camera = media.addImage(Color.RED, 4, 4, dateAdded = 5)
        media.addImage(Color.BLUE, 4, 4, dateAdded = 7, size = 0)
        val oldShot = media.addImage(Color.BLACK, 4, 4, bucket = "Screenshots", dateAdded = 1)

        // Runs the loader directly, without the activity and without granting permissions.
        val folders = ImageLoader(RuntimeEnvironment.getApplication()).loadInBackground()!!

        // The size-0 image (date 7) is left out everywhere; the rest run newest first, 9, 5, 1,
        // and the all-pictures folder comes before Camera, which comes before the other buckets.
        assertEquals(listOf("所有图片", "Camera", "Screenshots"), folders.map { it.getName() })
        assertEquals(listOf(newestShot, camera, oldShot), folders[0].getImages().map { it.getUri() })
        assertEquals(listOf(camera), folders[1].getImages().map { it.getUri() })
        assertEquals(listOf(newestShot, oldShot), folders[2].getImages().map { it.getUri() })
    }

    @Test
    @Config(qualifiers = "h800dp")
    fun selectionStopsAtNineByTapOrCheckboxAndTappingTheStripRemovesAndUnchecks() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        // Ten images, one more than the cap of nine, with dates 0 to 9.
        repeat(10) { media.addImage(Color.RED, 4, 4, dateAdded = it.toLong()) }
        val activity = open("long").get()
        // Confirming with nothing chosen only shows a toast and starts nothing.
        activity.findViewById<TextView>(R.id.confirm).performClick()
        waitFor { latestToast() == "请至少选择一张图片" }
        waitFor { activity.grid().adapter!!.itemCount == 10 && activity.grid().childCount == 10 }

        (0 until 10).forEach { activity.grid().row(it).performClick() }
        // The tenth tap is refused with the cap toast and its checkbox stays unchecked.
        waitFor { latestToast() == "最多只能选择9张图片" }
        assertEquals(9, activity.strip().adapter!!.itemCount)
        assertFalse(activity.grid().row(9).findViewById<CheckBox>(R.id.checkbox).isChecked)
        // The checkbox obeys the same cap.
        ShadowToast.reset()
        activity.grid().row(9).findViewById<CheckBox>(R.id.checkbox).performClick()
        waitFor { latestToast() == "最多只能选择9张图片" }
        assertEquals(9, activity.strip().adapter!!.itemCount)
        assertFalse(activity.grid().row(9).findViewById<CheckBox>(R.id.checkbox).isChecked)

        // The strip may not have bound its ninth holder yet.
        waitFor { activity.strip().findViewHolderForAdapterPosition(8) != null }
        // Tapping strip item 8 removes it and unchecks grid row 8, which leaves eight pictures,
        // and all eight go into the extra.
        activity.strip().row(8).performClick()
        waitFor { !activity.grid().row(8).findViewById<CheckBox>(R.id.checkbox).isChecked }
        assertEquals(8, activity.strip().adapter!!.itemCount)
        activity.findViewById<TextView>(R.id.confirm).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LargePictureStitchActivity::class.java.name, started.component!!.className)
        assertEquals(8, started.getStringArrayListExtra("pictures_list")!!.size)
    }

    /**
     * Opens the folder popup, picks the entry at position, and waits until the grid has exactly
     * pictures items, all of them bound.
     */
    private fun PickImageActivity.chooseFolder(position: Int, pictures: Int) {
        findViewById<View>(R.id.container).performClick()
        (shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as ListView).performItemClick(null, position, 0)
        waitFor { grid().adapter!!.itemCount == pictures && grid().childCount == pictures }
    }

    @Test
    fun removingFromTheStripInAnotherFolderUnchecksThePictureSoItCanBePickedAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        // With dates 2 and 1, grid row 0 in the all-pictures folder is the red Camera image.
        media.addImage(Color.RED, 4, 4, dateAdded = 2)
        media.addImage(Color.GREEN, 4, 4, bucket = "Screenshots", dateAdded = 1)
        val activity = open("multiple").get()
        waitFor { activity.grid().adapter!!.itemCount == 2 && activity.grid().childCount == 2 }
        activity.grid().row(0).performClick()

        // Screenshots sits at position 2 and holds only the green image, so the red pick now
        // belongs to a folder that is not shown.
        activity.chooseFolder(2, 1)
        waitFor { activity.strip().findViewHolderForAdapterPosition(0) != null }
        // The red picture is removed from the strip while Screenshots is shown; its all-pictures
        // row must still come back unchecked.
        activity.strip().row(0).performClick()
        activity.chooseFolder(0, 2)
        assertFalse(activity.grid().row(0).findViewById<CheckBox>(R.id.checkbox).isChecked)
        activity.grid().row(0).performClick()
        assertTrue(activity.grid().row(0).findViewById<CheckBox>(R.id.checkbox).isChecked)
        // Picking it again gives a single strip entry, not a duplicate.
        assertEquals(1, activity.strip().adapter!!.itemCount)
    }

    /**
     * Found by its class-name tag; the cast fails the test if the fragment was never added.
     */
    private fun PickImageActivity.permissionFragment() =
        supportFragmentManager.findFragmentByTag(PermissionFragment::class.java.name) as PermissionFragment

    @Test
    fun storageGrantedAtThePromptLoadsAndRefusedClosesTheScreen() {
        media.addImage(Color.RED, 4, 4)
        val granted = open("multiple").get()
        // A launch without storage asks for both permissions in one request.
        assertEquals(storage.toList(), shadowOf(granted).lastRequestedPermission.requestedPermissions.toList())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*storage)
        // Grants first, then delivers the result; zeros in the grant array are PERMISSION_GRANTED.
        granted.permissionFragment().onRequestPermissionsResult(0x3E9, storage, IntArray(2))
        waitFor { granted.grid().adapter!!.itemCount == 1 }

        // After one refusal the system offers a rationale, so the prompt comes again.
        shadowOf(RuntimeEnvironment.getApplication().packageManager)
            .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(*storage)
        val refused = open("multiple").get()
        // Both results are PERMISSION_DENIED (-1), and the picker then finishes.
        refused.permissionFragment().onRequestPermissionsResult(0x3E9, storage, intArrayOf(-1, -1))
        assertTrue(refused.isFinishing)
    }

    @Test
    fun storageRefusedForGoodShowsTheDialogThatOpensTheAppSettings() {
        val app = RuntimeEnvironment.getApplication()
        // With the flag saved for READ_EXTERNAL_STORAGE, the launch shows the app-settings dialog
        // instead of a system prompt.
        PermissionPrefs.saveFlag(app, Manifest.permission.READ_EXTERNAL_STORAGE, true)
        val activity = open("multiple").get()

        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("没有存储权限", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted to the main looper before the started intent is read.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The package URI makes the settings page open on this app.
        assertEquals("package:${app.packageName}", settings.dataString)

        // A request whose first permission is granted names the one refused for good.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        PermissionPrefs.saveFlag(app, Manifest.permission.RECORD_AUDIO, true)
        // CAMERA is already granted, so the dialog must name RECORD_AUDIO, the second permission
        // and the one with the saved flag.
        PermissionFragment.getOrCreate(activity).setPendingRequest(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), null)
        shadowOf(Looper.getMainLooper()).idle()
        val another = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("没有录音权限", another.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
    }
}
