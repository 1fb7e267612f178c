// Stand-in for expo-notifications' messaging service (the package runs on no JVM): a push that the app
// doesn't handle itself is shown as an ordinary notification with its title and body.
package expo.modules.notifications.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

open class ExpoFirebaseMessagingService : FirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data
    val nm = getSystemService(NotificationManager::class.java)
    nm.createNotificationChannel(NotificationChannel(CHANNEL, "Other", NotificationManager.IMPORTANCE_DEFAULT))
    val n = Notification.Builder(this, CHANNEL)
      .setSmallIcon(applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.sym_def_app_icon)
      .setContentTitle(remoteMessage.notification?.title ?: data["title"])
      .setContentText(remoteMessage.notification?.body ?: data["body"] ?: data["message"])
      .setAutoCancel(true)
      .build()
    nm.notify(remoteMessage.messageId, 0, n)
  }

  private companion object {
    const val CHANNEL = "expo-default"
  }
}
