package com.torsavan.ygabusiness

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessaging
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TokenRegistrationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun appOpenRegistersTheToken() = BusinessSuite("").use { server ->
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            shadowOf(Looper.getMainLooper()).idle()
            val first = server.registrations(1).single()
            assertEquals("app_open", first.getString("source"))
            assertEquals(FirebaseMessaging.getInstance().token.result, first.getString("token"))
            assertEquals("android", first.getString("device_type"))
            assertEquals("2.2 (22)", first.getString("app_version"))
            assertFalse(first.has("business_id") || first.has("business_email"))

            scenario.recreate()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(first.getString("device_id"), server.registrations(2)[1].getString("device_id"))
        }
    }

    @Test
    fun rotatedTokenIsRegisteredAndBlankOneIsNot() = BusinessSuite("").use { server ->
        val service = Robolectric.buildService(YGABusinessFirebaseMessagingService::class.java).create().get()
        service.onNewToken(" ")
        service.onNewToken("rotated-token")
        val sent = server.registrations(1).single()
        assertEquals("rotated-token", sent.getString("token"))
        assertEquals("firebase_on_new_token", sent.getString("source"))
    }

    @Test
    fun linkedBusinessGoesWithTheToken() = BusinessSuite("").use { server ->
        val prefs = context.getSharedPreferences("yga_business_push", Context.MODE_PRIVATE)
        BusinessTokenRegistrar.linkBusiness(context, "biz_42", "owner@")
        assertFalse(prefs.contains("business_id") || prefs.contains("business_email"))
        BusinessTokenRegistrar.linkBusiness(context, "biz_42", "owner@shop.example")
        shadowOf(Looper.getMainLooper()).idle()
        val sent = server.registrations(1).single()
        assertEquals("biz_42", sent.getString("business_id"))
        assertEquals("owner@shop.example", sent.getString("business_email"))
    }
}
