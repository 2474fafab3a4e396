package com.torsavan.ygabusiness

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val compose = createAppComposeRule()

    @Test
    fun splashGivesWayToHome() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("Powered by").assertExists()
            compose.onNodeWithText("Version 2.2").assertExists()
            compose.mainClock.advanceTimeBy(1900)
            compose.onNodeWithText("Powered by").assertDoesNotExist()
            compose.onNodeWithText("Version 2.2").assertDoesNotExist()
            compose.onNodeWithText("Business Manager").assertIsDisplayed()
            compose.onNodeWithText("Business Newsfeed").assertIsDisplayed()
            compose.onNodeWithText("Service Ticket").assertIsDisplayed()
        }
    }
}
