/*
 * Turns each incoming push message into a notification that opens the main screen with the pushed
 * note id. When the pushed version number is high enough, it adds a second notification that leads
 * to the update screen. onMessageReceived copies the payload into the instance fields first, and
 * sendNotification then reads those fields, so that order must hold. Both notifications post to
 * one shared channel, and each method registers that channel itself on Android O and above before
 * posting. On every new registration token the service subscribes to a single topic, which is how
 * the messages reach it.
 */
package kdev.ktebxanaidangiroshnai.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.util.Random

import kdev.ktebxanaidangiroshnai.R
import kdev.ktebxanaidangiroshnai.act.MainActivity
import kdev.ktebxanaidangiroshnai.act.UpdateActivity
import kdev.ktebxanaidangiroshnai.util.helper.LocaleHelper
import kdev.ktebxanaidangiroshnai.util.networking.BundleBuilder
import kdev.ktebxanaidangiroshnai.util.networking.Param

class MessageService : FirebaseMessagingService() {
    companion object {
        /**
         * Both the note notification and the update notification are built on this one channel id,
         * so changing it moves both.
         */
        internal var CHANNEL_ID = "Roshnai"
    }

    /**
     * These fields hold the latest message's payload between onMessageReceived and
     * sendNotification, and each new message overwrites them.
     */
    private var noteId = "-1"
    private var title = ""
    private var titleKu = ""
    private var version = "1"

    /**
     * The token value itself is not used; only the topic subscription is renewed.
     */
    override fun onNewToken(token: String) {
        FirebaseMessaging.getInstance().subscribeToTopic(Param.data_topic)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // A missing note_id or version gives the text "null" rather than null, because toString()
        // is called on the nullable map value; a missing title gives an empty one.
        noteId = remoteMessage.data["note_id"].toString()
        title = remoteMessage.data["title"] ?: ""
        titleKu = remoteMessage.data["title_ku"] ?: ""
        version = remoteMessage.data["version"].toString()
        // A random id keeps each note notification from replacing an earlier one; the addition
        // wraps on overflow, for example Int.MAX_VALUE + 3 gives Int.MIN_VALUE + 2.
        sendNotification(Random().nextInt() + 3)

        // The update check runs after the note notification and uses the version string stored
        // above.
        sendUpdateIfLowerVersion(version)
    }

    private fun sendUpdateIfLowerVersion(version: String?) {
        var pushedVersion: Int = 0

        try {
            // A missing or non-numeric version leaves pushedVersion at 0, so no update
            // notification is posted.
            pushedVersion = (version ?: "0").toInt()
        } catch (e: Exception) {
        }

        // Only a pushed version above 16 posts the update, so "17" posts it while "16", "null" or
        // "abc" do not.
        if (pushedVersion > 16) {
            sendUpdateNotification()
        }
    }

    private fun sendNotification(id: Int) {
        val intent = Intent(applicationContext, MainActivity::class.java).also {
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // MainActivity receives the note id as the "note_id" extra, taken from the field set
            // in onMessageReceived.
            val bundle = BundleBuilder().put("note_id", noteId)
            it.putExtras(bundle.build())
        }

        // The notification id as request code gives each notification its own pending intent, so
        // each one opens with its own note id.
        val pendingIntent = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_ONE_SHOT)
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)
        // When the layout is not English, the Kurdish title is shown, and it is empty if title_ku
        // was missing.
        val text = if (LocaleHelper.isEnglishLayout(this)) title else titleKu

        notificationBuilder.setTicker(getString(R.string.app_name))
            .setColor(Color.parseColor("#625D5F"))
            .setSmallIcon(R.drawable.ic_notification)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from Android O, and creating a channel whose id is already
        // registered keeps its existing importance, so this call can repeat on every message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH).also {
                it.setShowBadge(false)
                it.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            notificationManager?.createNotificationChannel(notificationChannel)
        }

        notificationManager?.notify(id, notificationBuilder.build())
    }

    /**
     * Opens UpdateActivity with the boolean extra updateAppNotification set to true; unlike the
     * note notification it has a content title, and it sets high priority for devices below
     * Android O.
     */
    private fun sendUpdateNotification() {
        val intent = Intent(applicationContext, UpdateActivity::class.java).also {
            it.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            val bundle = BundleBuilder().put("updateAppNotification", true)
            it.putExtras(bundle.build())
        }

        val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
        val notificationBuilder = NotificationCompat.Builder(this, CHANNEL_ID)

        notificationBuilder.setTicker(getString(R.string.app_name))
            .setColor(Color.parseColor("#625D5F"))
            .setContentTitle(getString(R.string.new_version_available))
            .setSmallIcon(R.drawable.ic_update)
            .setContentText(getString(R.string.update_app))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH).also {
                it.setShowBadge(false)
                it.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }

            notificationManager?.createNotificationChannel(notificationChannel)
        }

        // The fixed id 10 makes each new update notification replace the one already shown instead
        // of adding a second.
        notificationManager?.notify(10, notificationBuilder.build())
    }
}
