package permission.util

/**
 * Delivers rejected permissions and permanently refused ones together in a single call.
 */
interface PermissionCallback {
    fun onPermissionResult(
        permissionReject: ArrayList<String>,
        refusedPermanently: ArrayList<String>
    );
}
