package com.torsavan.ygabusiness

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * A compose rule whose effects resume on the test's main thread, as they do on the app's main
 * dispatcher. The rule's default unconfined dispatcher would resume the notice feed's effect on an
 * IO thread and write UI state from there.
 */
@OptIn(ExperimentalTestApi::class)
fun createAppComposeRule() = createEmptyComposeRule(StandardTestDispatcher())
