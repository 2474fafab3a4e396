package com.torsavan.ygabusiness

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebScreenTest {
    @get:Rule
    val compose = createAppComposeRule()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity

    @Before
    fun openHome() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        compose.mainClock.advanceTimeBy(1900)
    }

    @After
    fun closeApp() = scenario.close()

    private fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)

    private fun openManager(): WebView {
        compose.onNodeWithText("Business Manager").performClick()
        compose.waitForIdle()
        return find(activity.window.decorView)!!
    }

    @Test
    fun homeButtonsOpenTheirPortalPages() {
        val pages = listOf(
            Triple("Business Manager", "Business Manager", BUSINESS_PORTAL_URL),
            Triple("Business Newsfeed", "Business Newsfeed", NEWSFEED_URL),
            Triple("Service Ticket", "Raise Service Ticket", SERVICE_TICKET_URL),
        )
        val closes = listOf({ compose.onNodeWithText("\u2039  Close").performClick() }, { activity.onBackPressedDispatcher.onBackPressed() })
        for ((button, title, url) in pages) for (close in closes) {
            compose.onNodeWithText(button).performClick()
            compose.onNodeWithText(title).assertIsDisplayed()
            assertEquals(url, shadowOf(find(activity.window.decorView)).lastLoadedUrl)
            close()
            compose.onNodeWithText("Service Ticket").assertIsDisplayed()
        }
    }

    @Test
    fun portalLinksStayInsideAndOthersGoOut() {
        val webView = openManager()
        assertFalse(webView.webViewClient.shouldOverrideUrlLoading(webView, request("https://bizportal.example/newsfeed/index.php")))
        assertNull(shadowOf(activity).nextStartedActivity)
        for (url in listOf("https://example.org/page", "tel:5550100")) {
            assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, request(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun portalPageWithBusinessLinksIt() {
        val webView = openManager()
        val prefs = activity.getSharedPreferences("yga_business_push", Context.MODE_PRIVATE)
        webView.webViewClient.onPageFinished(webView, "https://example.org/?business_id=biz_42&email=owner@shop.example")
        webView.webViewClient.onPageFinished(webView, "$BUSINESS_PORTAL_URL?business_id=biz%2042&email=owner@shop.example")
        assertFalse(prefs.contains("business_id") || prefs.contains("business_email"))
        webView.webViewClient.onPageFinished(webView, "$BUSINESS_PORTAL_URL?business_id=biz_42&email=owner@shop.example")
        assertEquals("biz_42", prefs.getString("business_id", null))
        assertEquals("owner@shop.example", prefs.getString("business_email", null))
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}
