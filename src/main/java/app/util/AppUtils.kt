/*
 * Static helpers that vibrate, open a link, read string resources and check whether either of two
 * fixed package names is installed. String and package lookups use MyApplication.context, while
 * vibrate and openUrl use the context passed in.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Vibrator
import android.text.TextUtils
import androidx.annotation.StringRes
import com.dordevex.picsstitch.MyApplication

object AppUtils {

    fun vibrate(context: Context, milliseconds: Long) {
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(milliseconds)
    }

    fun openUrl(context: Context, url: String?) {
        if (isEmpty(url)) {
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        context.startActivity(intent)
    }

    /**
     * With no format arguments the resource is read as it is; otherwise the arguments are spread
     * into the formatting overload, so a "%1$d" string with 3 gives "3".
     */
    fun getString(@StringRes id: Int, vararg objects: Any): String {
        return when {
            objects.isEmpty() -> MyApplication.context.getString(id)
            else -> MyApplication.context.getString(id, *objects)
        }
    }

    /**
     * True for null as well as for a zero-length string.
     */
    fun isEmpty(text: String?): Boolean {
        return TextUtils.isEmpty(text)
    }

    /**
     * Walks every installed package and stops at the first exact name match; an empty list yields
     * false.
     */
    fun isQqInstalled(): Boolean {
        var hasInstalled = false
        val pm = MyApplication.context.packageManager
        val pinfo: List<PackageInfo> = pm.getInstalledPackages(0)
        pinfo.apply {
            for (i in 0.until(pinfo.size)) {
                if ("com.tencent.mobileqq" == pinfo[i].packageName) {
                    hasInstalled = true
                    break
                }
            }
        }

        return hasInstalled
    }
    fun isWeChatInstalled(): Boolean {
        var hasInstalled = false
        val pm = MyApplication.context.packageManager
        val pinfo = pm.getInstalledPackages(0)
        pinfo.run {
            for (i in 0 until size) {
                if ("com.tencent.mm" == this[i].packageName) {
                    hasInstalled = true
                    break
                }
            }
        }
        return hasInstalled
    }
}
