/*
 * Sends each text to utilcode's LogUtils as a debug-level log entry.
 */
package base.android.app.debug

import com.blankj.utilcode.util.LogUtils

object LogUtil {

    fun log(text: String) {
        LogUtils.d(text)
    }
}
