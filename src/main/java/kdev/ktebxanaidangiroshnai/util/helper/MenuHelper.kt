/*
 * Groups stateless helpers that an activity calls to download a book's audio files, share text or
 * a file, and delete files. A download first checks the storage permission, which is only enforced
 * from API 23. It then enqueues one DownloadManager request per item into the app's external
 * Downloads folder, under a subfolder named after the book. checkManagerEnabled can be called
 * beforehand so the system download provider is known to be enabled. Sharing wraps an ACTION_SEND
 * intent in a chooser and sends either plain text or a FileProvider content URI.
 */
package kdev.ktebxanaidangiroshnai.util.helper

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import java.net.URLConnection
import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.data.model.DataModel

object MenuHelper{
    /**
     * True from API 23 on, where permissions are granted at runtime; hasPermission skips its check
     * below that level.
     */
    fun isMarshmallow(): Boolean {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
    }

    /**
     * Each saved file name is prefixed with a number: the given order for every item of this call,
     * or else the item's 1-based position in the list. For example, with three items and order
     * null the prefixes are 1_, 2_ and 3_; with order 5 they are all 5_.
     */
    fun download(context: Activity, bookName: String, items: ArrayList<DataModel>, order: Int? = null) {
        val attention = context.getString(R.string.alert_msg3)

        // Without the storage permission nothing is enqueued. App settings open only when a
        // rationale should be shown; otherwise the system permission request is started instead.
        if (!hasPermission(context)) {
            Toast.makeText(context, attention, Toast.LENGTH_LONG).show()
            if (shouldRequestPermission(context)) {
                val settingsIntent = Intent()
                settingsIntent.flags = FLAG_ACTIVITY_NEW_TASK
                settingsIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts(
                    "package",
                    context.packageName, null
                )
                settingsIntent.data = uri
                context.startActivity(settingsIntent)
            }
            return
        }

        try {
            val dm = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            var order_file = 0

            for (e in items) {
                // Incremented before use, so the first item gets 1.
                order_file += 1
                val local_order = order ?: order_file
                // The title is cut to its first 99 characters before the slashes are removed, so a
                // name can end up shorter than 99. Removing "/" keeps a title from creating
                // subfolders.
                val file_name = if (e.title.length>99) e.title.substring(0, 99).replace("/", "")
                                else e.title.replace("/", "")
                val uri = Uri.parse(e.link)
                val request = DownloadManager.Request(uri)

                // Mobile and Wi-Fi are both allowed, roaming included, so the download is not held
                // back by network type.
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)
                request.setAllowedOverRoaming(true)
                request.setDescription(context.getString(R.string.download_wtar))
                request.setTitle(file_name)
                val dir = Environment.DIRECTORY_DOWNLOADS
                val dir_name_format = "%d_%s.mp3"
                // For example, bookName "X", number 2 and title "Intro" give
                // Download/KtebxanaiRoshnai/X/2_Intro.mp3 under the app's external files
                // directory. A slash in bookName adds a folder level because bookName is not
                // cleaned.
                request.setDestinationInExternalFilesDir(context, dir, "/KtebxanaiRoshnai/$bookName/${String.format(dir_name_format, local_order, file_name)}")
                dm.enqueue(request)
            }
        } catch (ex: Exception) {
            // Any exception stops the loop, for example one thrown while parsing a link or
            // building a request. Requests already enqueued stay queued, and the user sees a
            // single failure toast.
            Log.e("downloadError", ex.localizedMessage ?: "")
            Log.e("downloadError", ex.stackTrace.toString())
            Log.e("downloadError", ex.toString())
            Toast.makeText(context, context.getString(R.string.not_downloaded), Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Returns false after sending the user to the download provider's app details screen, so the
     * caller should not go on to download. If that screen cannot be resolved, the general list of
     * applications is opened instead.
     */
    fun checkManagerEnabled(context: Context): Boolean {
        // check if the download manager is enabled
        if (downloadManagerIsEnabled(context)) {
            return true
        } else {
            Toast.makeText(
                context,
                context.getString(R.string.enable_download_manager),
                Toast.LENGTH_LONG
            ).show()
            // open up the app settings so the user can enable it
            try {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.parse("package:" + "com.android.providers.downloads")
                intent.data = uri
                intent.flags = FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            } catch (anfe: ActivityNotFoundException) {
                anfe.printStackTrace()
                val intent = Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS)
                intent.flags = FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
            }

            return false
        }
    }

    /**
     * Only the three disabled states count as disabled; the default and enabled states both give
     * true.
     */
    private fun downloadManagerIsEnabled(context: Context): Boolean {
        val packageName = "com.android.providers.downloads"
        val state = context.applicationContext.packageManager
            .getApplicationEnabledSetting(packageName)
        return if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
            state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ||
            state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
        )
            false
        else true
    }

    /**
     * Only spaces are percent-encoded, so "a b.mp3" becomes "a%20b.mp3" and other characters pass
     * unchanged. The link goes on its own line below the title. The chooser is not started while
     * the activity is finishing.
     */
    fun share(context: Activity, title: String, link: String) {
        val encodedLink = link.replace(" ", "%20")
        val sendIntent = Intent()
        sendIntent.flags = FLAG_ACTIVITY_NEW_TASK
        sendIntent.action = Intent.ACTION_SEND
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, "$title\n$encodedLink")
        val shareIntent = Intent.createChooser(sendIntent, context.resources.getString(R.string.share))
        shareIntent.flags = FLAG_ACTIVITY_NEW_TASK
        if(!context.isFinishing) context.startActivity(shareIntent)
    }

    /**
     * Nothing happens if the file does not exist. The content type is guessed from the file name's
     * extension.
     */
    fun shareFile(context: Activity, title: String, path: String) {
        try {
            val file = File(path)
            if (file.exists()) {
                // The authority must match a FileProvider declared for the app and the file must
                // lie under its configured paths; otherwise getUriForFile throws and the catch
                // only logs.
                val uri = FileProvider.getUriForFile(context, "kdev.ktebxanaidangiroshnai.provider", file)

                Intent(Intent.ACTION_SEND).apply {
                    val type = URLConnection.guessContentTypeFromName(file.name)
                    setType(type)
                    putExtra(Intent.EXTRA_SUBJECT, title)
                    putExtra(Intent.EXTRA_STREAM, uri)
                    val sendIntent = Intent.createChooser(this, context.resources.getString(R.string.share))
                    sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    this.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    if(!context.isFinishing) context.startActivity(sendIntent)
                }
            }

        } catch (e: Exception) {
            Log.e("e",e.toString())
        }
    }

    /**
     * Overload for a plain Context: the title and the content are separated by a blank line.
     * Because a Context has no finishing state, the chooser is always started. A call with an
     * Activity argument resolves to the more specific Activity overload instead.
     */
    fun share(context: Context, title: String, content: String) {
        val sendIntent: Intent = Intent(Intent.ACTION_SEND)
        sendIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        sendIntent.type = "text/plain"
        sendIntent.putExtra(Intent.EXTRA_TEXT, "$title\n\n$content")
        val shareIntent = Intent.createChooser(sendIntent, context.resources.getString(R.string.share))
        shareIntent.flags = FLAG_ACTIVITY_NEW_TASK
        context.startActivity(shareIntent)
    }

    /**
     * Returns false at the first permission that is not granted. Below API 23 it is always true.
     */
    private fun hasPermission(context: Context): Boolean {
        // Only the storage permission concerns a download; the phone state is not needed.
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (isMarshmallow()) {
            for (p in permissions) {
                val result = ContextCompat.checkSelfPermission(context, p)
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
        }
        return true
    }

    // Returns true as soon as a rationale should be shown; otherwise asks for the permissions
    private fun shouldRequestPermission(activity: Activity): Boolean {
        // The whole array is requested each time, with request code 100.
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        for (p in permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                return true
            } else {
                // Requests the permission; the loop stops at the first one that needs a rationale.
                ActivityCompat.requestPermissions(activity, permissions, 100)
            }
        }
        return false
    }

    /**
     * Nothing happens when the path does not exist. canonicalFile resolves links, so the recursive
     * delete acts on the real target, and the following delete removes the entry at the given path
     * itself.
     */
    fun deleteFile(link: String) {
        val dir = File(link)
        if (dir.exists()) {
            dir.canonicalFile.deleteRecursively()
            dir.delete()
        }
    }

}
