/*
 * Holds an image's URI, id, size and a mutable selection flag. Because `checked` is a constructor
 * property, toggling it changes the generated `equals` and `hashCode`.
 */
package pick.directory

import android.net.Uri

data class ImageEntity(
    private val uri: Uri? = null, private val id: Long = 0, private var checked: Boolean = false,
    private val width: Int = 0, private val height: Int = 0,
) {
    fun isChecked(): Boolean {
        return checked
    }

    fun getUri(): Uri? {
        return uri
    }

    fun setChecked(checked: Boolean) {
        this.checked = checked
    }
}
