/*
 * Helpers for permission handling. One opens this app's system settings page. Two store and read
 * boolean flags in the private preferences file "sp_permission". One maps permission names to
 * short display labels. `saveFlag` and `readFlag` use the same file name, so a flag saved under a
 * key is returned by a later read of that key.
 */
package permission.util

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object PermissionPrefs {

    fun openAppSettings(context: Context) {
        val intent = Intent()
        // `FLAG_ACTIVITY_NEW_TASK` lets the settings screen start even when the context is not an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        intent.data = Uri.fromParts("package", context.packageName, null)
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun saveFlag(context: Context?, key: String, value: Boolean) {
        // `apply()` writes asynchronously, and a null context skips the save silently.
        context?.getSharedPreferences("sp_permission", Context.MODE_PRIVATE)
            ?.edit()?.putBoolean(key, value)?.apply()
    }

    fun readFlag(context: Context?, key: String): Boolean {
        // Returns false both when the context is null and when the key was never saved.
        return context?.getSharedPreferences("sp_permission", Context.MODE_PRIVATE)
            ?.getBoolean(key, false) ?: false
    }


    fun getPermissionLabel(permissionName: String?): String {
        if (permissionName == null) return "未知"
        return when (permissionName) {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS -> "通讯录"
            // Paired read/write permissions share one label.
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE -> "存储"
            Manifest.permission.CAMERA -> "相机"
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION -> "位置信息"
            Manifest.permission.RECORD_AUDIO -> "录音"
            Manifest.permission.CALL_PHONE -> "电话"
            Manifest.permission.READ_PHONE_STATE -> "电话状态"
            // This uses the same label literal as `RECORD_AUDIO`.
            Manifest.permission.MODIFY_AUDIO_SETTINGS -> "录音"
            else -> permissionName.replace("android.permission.", "")
        }
    }
}
