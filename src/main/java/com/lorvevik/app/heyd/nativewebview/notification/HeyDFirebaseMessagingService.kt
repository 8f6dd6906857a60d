/*
 * Handles Firebase Cloud Messaging callbacks. A refreshed token is passed to PushTokenManager. An
 * incoming message becomes a high-priority system notification that opens MainActivity, carrying
 * the message's deeplink and delivery id as extras. Title, body and link are read from the
 * notification payload first and from the data map second.
 */
package com.lorvevik.app.heyd.nativewebview.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvevik.app.heyd.nativewebview.MainActivity
import com.lorvevik.app.heyd.nativewebview.R

/**
 * Firebase Cloud Messaging service for HeyD WebView.
 * Handles incoming push notifications and token refresh.
 */
class HeyDFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Log.d(TAG, "New FCM token: ${token.take(10)}...")
        // A new PushTokenManager is built with a fixed base URL on each token refresh.
        val tokenManager = PushTokenManager(applicationContext, "https://app.example")
        tokenManager.registerToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(TAG, "Message received from: ${message.from}")

        val notification = message.notification
        val data = message.data

        // A message with no title in either place is dropped and nothing is shown.
        val title = notification?.title ?: data["title"] ?: return
        val body = notification?.body ?: data["body"] ?: ""
        // deeplink_path takes precedence over deep_link, but the extra is always written under
        // deeplink_path.
        val deeplink = data["deeplink_path"] ?: data["deep_link"] ?: ""
        val deliveryId = data["delivery_id"] ?: ""

        showNotification(title, body, deeplink, deliveryId)
    }

    private fun showNotification(
        title: String,
        body: String,
        deeplink: String,
        deliveryId: String
    ) {
        createNotificationChannel()

        val intent = Intent(this, MainActivity::class.java).apply {
            // With CLEAR_TOP and SINGLE_TOP, a MainActivity already at the top receives the intent
            // through onNewIntent instead of a new instance being created.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (deeplink.isNotEmpty()) putExtra("deeplink_path", deeplink)
            if (deliveryId.isNotEmpty()) putExtra("delivery_id", deliveryId)
        }

        // The request code comes from the current time, truncated to Int, so each notification
        // gets its own PendingIntent. With a shared code, FLAG_UPDATE_CURRENT would overwrite the
        // extras of earlier notifications. Android 12 and later require FLAG_IMMUTABLE or
        // FLAG_MUTABLE here.
        val pendingIntent = PendingIntent.getActivity(
            this,
            System.currentTimeMillis().toInt(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(this, R.color.notification_color))
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build()

        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A time-based id keeps each notification separate instead of replacing the previous one.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26. Creating an existing channel again on each notification
        // is allowed and does not reset an importance the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(channel)
        }
    }

    companion object {
        private const val TAG = "FCMService"
        private const val CHANNEL_ID = "lafle_push_high"
        private const val CHANNEL_NAME = "Push Notifications"
    }
}
