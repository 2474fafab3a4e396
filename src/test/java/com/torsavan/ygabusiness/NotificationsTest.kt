package com.torsavan.ygabusiness

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import java.time.LocalDate
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule
    val compose = createAppComposeRule()
    private val unavailable = "Notifications are temporarily unavailable. Please try again."
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun closeApp() = scenario.close()

    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun openList() {
        compose.mainClock.advanceTimeBy(1900)
        compose.onNodeWithContentDescription("Notifications").performClick()
    }

    @Test
    fun noticesAreListedAndMarkedRead() {
        BusinessSuite("n1\t1\tFirst notice\tFirst body\nn2\t2\tSecond notice\tSecond body\n").use {
            scenario = ActivityScenario.launch(MainActivity::class.java)
            waitFor("●")
            openList()
            waitFor("First notice")
            compose.onNodeWithText("First body").assertIsDisplayed()
            compose.onNodeWithText("Second notice").assertIsDisplayed()
            compose.onNodeWithText(LocalDate.now().minusDays(1).toString(), substring = true).assertIsDisplayed()
            compose.onAllNodes(isToggleable())[0].performClick()

            scenario.recreate()
            openList()
            waitFor("First notice")
            compose.onAllNodes(isToggleable())[0].assertIsOn()
            compose.onAllNodes(isToggleable())[1].assertIsOff().performClick()
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithText("Business Manager").assertIsDisplayed()
            compose.onNodeWithText("●").assertDoesNotExist()

            compose.onNodeWithContentDescription("Notifications").performClick()
            compose.onNodeWithText("Close").assertIsDisplayed()
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.onNodeWithText("Business Manager").assertIsDisplayed()
        }
    }

    @Test
    fun feedProblemsShowTheirMessages() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        openList()
        waitFor(unavailable)
        BusinessSuite("").use { server ->
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithContentDescription("Notifications").performClick()
            waitFor("No notifications in the last 60 days.")
            compose.onNodeWithText(unavailable).assertDoesNotExist()

            server.noticesFile.writeText("n1\t1\tComplete notice\tBody\nn2\t2\tNotice without body\n")
            compose.onNodeWithText("Close").performClick()
            compose.onNodeWithContentDescription("Notifications").performClick()
            waitFor(unavailable)
            compose.onNodeWithText("Complete notice").assertDoesNotExist()
        }
    }
}
