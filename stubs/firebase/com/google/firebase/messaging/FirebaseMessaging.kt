// Stand-in for the Firebase Cloud Messaging client: the real token comes from Google Play services on
// the device and Google's FCM servers, neither of which exists here. This one hands out a random token
// made once for the process, as a completed Task of the real play-services-tasks.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    val token: Task<String>
        get() = Tasks.forResult(processToken)

    companion object {
        private val processToken = UUID.randomUUID().toString()
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
