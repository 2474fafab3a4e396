/*
 * Chooses and renders the app's top-level view from state shared with the caller, as a composable
 * function object. An open notice list wins over an open web destination, which wins over the home
 * screen, and each branch returns early so only one view is drawn. Marking a notice read updates
 * the read-id state and saves it to preferences under "read". The home view adds a bell that opens
 * notices, an unread dot and, while showingSplash is true, a splash.
 */
package com.torsavan.ygabusiness

import android.content.SharedPreferences
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps no state of its own; writing to these caller-owned MutableState fields recomposes whatever
 * reads them.
 */
class YGABusinessAppContent(
    private val notificationsOpen: MutableState<Boolean>,
    private val notices: MutableState<List<BusinessNotice>>,
    private val readIds: MutableState<Set<String>>,
    private val noticeError: MutableState<Boolean>,
    private val prefs: SharedPreferences,
    private val destination: MutableState<Destination?>,
    private val showingSplash: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        if (notificationsOpen.value) {
            // Back is intercepted only while the notice list is open, so it closes the list
            // instead of leaving the activity.
            BackHandler { notificationsOpen.value = false }
            // Marking adds the id to the set, so a repeated id changes nothing, then writes the
            // whole set with apply.
            BusinessNoticeScreen(
                notices = notices.value,
                read = readIds.value,
                error = noticeError.value,
                close = { notificationsOpen.value = false },
                mark = { id ->
                    readIds.value = readIds.value + id
                    prefs.edit().putStringSet("read", readIds.value).apply()
                },
            )
            return
        }

        if (destination.value != null) {
            // The null check above guards the !!; the close callback clears destination, which
            // brings back the home view.
            BusinessWebScreen(destination = destination.value!!) { destination.value = null }
            return
        }

        Box(Modifier.fillMaxSize()) {
            BusinessHome { destination.value = it }
            Box(Modifier.align(Alignment.TopEnd).padding(top = 12.dp, end = 18.dp)) {
                Icon(
                    painter = painterResource(R.drawable.business_notice_bell),
                    contentDescription = "Notifications",
                    tint = Color(0xFF0878BC),
                    modifier = Modifier
                        .clickable { notificationsOpen.value = true }
                        .padding(8.dp)
                        .size(26.dp),
                )
                // Unread marker when any notice has not been read yet
                if (notices.value.any { it.id !in readIds.value }) {
                    // With notices a and b and readIds {a}, b is unread so the dot shows, and
                    // marking b hides it.
                    Text(
                        "●",
                        modifier = Modifier.align(Alignment.TopEnd),
                        color = Color.Red,
                        fontSize = 15.sp,
                    )
                }
            }
            // Drawn last in the Box, so the splash covers both the home view and the bell.
            if (showingSplash.value) BusinessSplash()
        }
    }
}
