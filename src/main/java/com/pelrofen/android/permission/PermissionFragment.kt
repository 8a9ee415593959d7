/*
 * Headless fragment that runs one runtime-permission request for an activity. getOrCreate attaches
 * it under a fixed tag, and the caller passes the permissions and a callback through
 * setPendingRequest before the fragment starts. onStart then reports all as granted, shows a
 * settings dialog for a permission that was asked before and is now blocked, or issues the
 * request. onRequestPermissionsResult reports the outcome and removes the fragment; the other two
 * paths remove it at once.
 */
package com.pelrofen.android.permission

import android.content.DialogInterface
import android.content.pm.PackageManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import permission.util.PermissionCallback
import permission.util.PermissionPrefs
import permission.util.toArrayList

class PermissionFragment : Fragment() {

    private var resultCallback: PermissionCallback? = null
    /**
     * Passed to requestPermissions; onRequestPermissionsResult never compares it.
     */
    private val requestCode = 0x3E9
    private var pendingPermissions: Array<String>? = null

    /**
     * False when the fragment has no context, so a detached fragment counts every permission as
     * denied.
     */
    private fun isGranted(permission: String) = context?.let {
        ContextCompat.checkSelfPermission(
            it, permission
        ) == PackageManager.PERMISSION_GRANTED
    } ?: false

    private fun filterDenied(permissions: Array<String>?) = permissions
        ?.filter { !isGranted(it) }
        ?.toTypedArray() ?: emptyArray()

    /**
     * The rationale check is also false before the first ask. The stored flag tells an unasked
     * permission apart from a blocked one, and the result is true only when both hold.
     */
    private fun isPermanentlyDenied(permission: String) = activity?.let {
        val isBefore = PermissionPrefs.readFlag(it, permission)
        val isDenied = !ActivityCompat.shouldShowRequestPermissionRationale(it, permission)

        isBefore && isDenied
    } ?: false

    /**
     * Must run before onStart, which reads and then clears these fields. getOrCreate's
     * transactions commit later, so a call made in the same main-thread turn as getOrCreate comes
     * first.
     */
    fun setPendingRequest(permissions: Array<String>, callback: PermissionCallback?) {
        resultCallback = callback
        pendingPermissions = permissions
    }

    private fun removeFragment() {
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.remove(this)
            ?.commitAllowingStateLoss()
    }

    private fun showPermissionDeniedDialog(permission: String) {
        val ctx = activity ?: return
        val permissionName = PermissionPrefs.getPermissionLabel(
            permission
        )
        AlertDialog.Builder(ctx)
            .setTitle("没有${permissionName}权限")
            .setMessage("该功能需要开启${permissionName}权限，请前往系统设置中允许")
            .setCancelable(false)
            .setPositiveButton("开启权限", PermissionSettingsListener(ctx))
            .setNegativeButton("取消", null)
            .create()
            .show()
    }

    override fun onStart() {
        super.onStart()
        println("PermissionFragment onStart()")
        // Because pendingPermissions is cleared at the end, a later onStart, such as after the
        // system dialog closes, returns here.
        val pending = pendingPermissions ?: return
        val deniedPermissions = filterDenied(pending)
        if (deniedPermissions.isEmpty()) {
            resultCallback?.onPermissionResult(
                granted = pending.toArrayList(),
                denied = arrayListOf()
            )
            removeFragment()
        } else if (isPermanentlyDenied(deniedPermissions.first())) {
            showPermissionDeniedDialog(deniedPermissions.first())
            removeFragment()
        } else {
            requestPermissions(pending, requestCode)
            // The flag is saved under the first requested permission, which isPermanentlyDenied
            // reads on a later request.
            PermissionPrefs.saveFlag(
                context = context, key = pending.first(), value = true
            )
        }
        pendingPermissions = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        val granted = arrayListOf<String>()
        val denied = arrayListOf<String>()
        // Each permission is checked again rather than read from grantResults. An empty array, as
        // when the request is interrupted, gives two empty lists.
        permissions.forEach {
            if (isGranted(it)) {
                granted.add(it)
            } else {
                denied.add(it)
            }
        }
        resultCallback?.onPermissionResult(granted, denied)
        removeFragment()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private class PermissionSettingsListener(val activity: FragmentActivity) :
        DialogInterface.OnClickListener {
        override fun onClick(
            dialog: DialogInterface?,
            which: Int
        ) = PermissionPrefs.openAppSettings(activity)
    }

    companion object {

        fun getOrCreate(activity: FragmentActivity): PermissionFragment {
            val existingFragment = activity.supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
            val fragment = existingFragment as? PermissionFragment ?: PermissionFragment()
            // The existing or new fragment is removed and added back in two transactions that run
            // later, not before this returns.
            activity.supportFragmentManager
                .beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss()
            activity.supportFragmentManager.beginTransaction()
                .add(fragment, FRAGMENT_TAG)
                .commitAllowingStateLoss()
            return fragment
        }

        private const val FRAGMENT_TAG = "com.pelrofen.android.permission.PermissionFragment"
    }
}
