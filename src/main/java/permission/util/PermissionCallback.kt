package permission.util

/**
 * Delivers the granted permissions and the denied ones together in a single call.
 */
interface PermissionCallback {
    fun onPermissionResult(
        granted: ArrayList<String>,
        denied: ArrayList<String>
    )
}
