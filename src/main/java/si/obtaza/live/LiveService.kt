/*
 * Routes each push message by its "kind" data value to LiveCard or AlertCard, and passes any other
 * kind on to the Expo notification handler.
 */
package si.obtaza.live

import com.google.firebase.messaging.RemoteMessage

import expo.modules.notifications.service.ExpoFirebaseMessagingService

class LiveService : ExpoFirebaseMessagingService() {
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    // A message without "kind" gives null here and goes to the Expo handler.
    when (remoteMessage.data["kind"]) {
      "live" -> LiveCard.show(this, remoteMessage.data)
      "alert" -> AlertCard.show(this, remoteMessage.data, remoteMessage.sentTime)
      else -> super.onMessageReceived(remoteMessage)
    }
  }
}
