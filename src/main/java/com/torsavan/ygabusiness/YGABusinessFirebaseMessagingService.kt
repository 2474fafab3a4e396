/*
 * Passes each refreshed Firebase token to the registrar, tagged with a source value that marks it
 * as a token refresh.
 */
package com.torsavan.ygabusiness

import com.google.firebase.messaging.FirebaseMessagingService

class YGABusinessFirebaseMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        BusinessTokenRegistrar.register(applicationContext, token, "firebase_on_new_token")
    }
}
