package base.common.android.util

import android.os.Environment
import com.blankj.utilcode.util.FileUtils

object CacheUtils {

    fun isExternalStorageReady(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    /**
     * Empties the folder and keeps the folder itself. A null path clears nothing and returns false.
     */
    fun clearCache(dir: String?): Boolean {
        return FileUtils.deleteAllInDir(dir)
    }
}
