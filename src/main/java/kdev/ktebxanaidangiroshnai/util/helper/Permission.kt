/*
 * Bundles the runtime-permission steps for writing external storage and reading phone state. A
 * caller checks hasPermission, then calls shouldRequestPermission. A true result means the caller
 * should explain the request. A false result means the request was already sent, and the answer
 * reaches the calling activity's permission result callback. The dialog builder and the two
 * snackbars show the explanation, and one snackbar offers a jump to the app's settings page.
 */
package kdev.ktebxanaidangiroshnai.util.helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import kdev.ktebxanaidangiroshnai.R

/**
 * The storage and phone-state permissions the app asks for at start, requested with code 100.
 */
object Permission {
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)

    fun hasPermission(context: Context): Boolean {
        // Both must be granted; one denied permission gives false.
        return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    }

    fun makeBuilder(activity: Activity, listener: View.OnClickListener): AlertDialog.Builder {
        // The allow action is a plain button set as the dialog's view, so the caller's listener
        // must dismiss the dialog itself.
        val button = Button(activity)
        button.text = activity.getString(R.string.permission_allow)
        button.setOnClickListener(listener)
        // Not cancelable, so back or an outside tap cannot close it without the button.
        return AlertDialog.Builder(activity)
            .setTitle(R.string.permission_title)
            .setMessage(R.string.alert_msg3)
            .setView(button)
            .setCancelable(false)
    }

    // True when the user should be told why; otherwise the permissions are requested
    fun shouldRequestPermission(activity: Activity): Boolean {
        // If either permission needs a rationale, nothing is requested.
        if (permissions.any { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }) return true
        ActivityCompat.requestPermissions(activity, permissions, 100)
        return false
    }

    fun showSnackBarInfoSettings(view: View, activity: Activity) {
        Snackbar.make(view, R.string.alert_msg3, Snackbar.LENGTH_LONG)
            .setAction(R.string.settings) {
                // Opens this app's details page through a "package:" uri built from its own
                // package name.
                activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.packageName, null)))
            }.show()
    }

    fun showSnackBarInfo(view: View, activity: Activity) {
        Snackbar.make(view, activity.getString(R.string.alert_msg3), Snackbar.LENGTH_LONG).show()
    }
}
