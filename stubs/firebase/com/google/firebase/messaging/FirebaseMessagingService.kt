// Stand-in for Firebase's messaging service (see FirebaseMessaging.kt): a plain Service whose
// onNewToken the app overrides; nothing here delivers tokens or messages.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}
}
