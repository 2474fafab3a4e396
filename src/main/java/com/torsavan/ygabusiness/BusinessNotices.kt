/*
 * Fetches a JSON notification feed over HTTP on the IO dispatcher and shows it as a scrollable
 * list with a checkbox per notice. The loader maps the feed's notifications array to
 * BusinessNotice values and turns any exception into null. The screen takes notices, a set of read
 * ids and an error flag from its caller. It keeps no read state itself: it reports checks through
 * mark and redraws from whatever read set it is given next.
 */
package com.torsavan.ygabusiness

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL

// Returns null when the feed can't be fetched or parsed.
suspend fun loadBusinessNotices(): List<BusinessNotice>? = withContext(Dispatchers.IO) {
    try {
        // Both timeouts are in milliseconds, so a connect or read that stalls for 10 seconds
        // throws and ends in the catch below.
        val connection = URL("https://business-feed.example/business_suite/business_app_notification_feed.php").openConnection().apply {
            connectTimeout = 10_000
            readTimeout = 10_000
        }
        val text = connection.getInputStream().bufferedReader().use { it.readText() }
        // The body must be a JSON object with a notifications array. Non-object text or a missing
        // key throws JSONException, which the catch turns into null.
        val notifications = JSONObject(text).getJSONArray("notifications")

        // Each entry needs id, title, body and created_at. getString throws if one is absent, so a
        // single malformed entry makes the whole load return null rather than a partial list.
        List(notifications.length()) { index ->
            val notice = notifications.getJSONObject(index)
            BusinessNotice(
                id = notice.getString("id"),
                title = notice.getString("title"),
                body = notice.getString("body"),
                date = notice.getString("created_at"),
            )
        }
    } catch (error: Exception) {
        null
    }
}

@Composable
fun BusinessNoticeScreen(
    notices: List<BusinessNotice>,
    read: Set<String>,
    error: Boolean,
    close: () -> Unit,
    mark: (String) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Notifications", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            TextButton(onClick = close) { Text("Close") }
        }

        // The error text takes precedence, so an empty list with error set shows only the
        // unavailable message.
        if (error) {
            Text("Notifications are temporarily unavailable. Please try again.")
        } else if (notices.isEmpty()) {
            Text("No notifications in the last 60 days.")
        }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Ids must be unique, since LazyColumn rejects duplicate keys. Keying by id keeps each
            // row tied to its notice as the list changes.
            items(notices, key = { it.id }) { notice ->
                val isRead = read.contains(notice.id)

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = if (isRead) Color(0xFFF6F7F9) else Color(0xFFE1F2FF),
                            shape = RoundedCornerShape(12.dp),
                        )
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Weight 1 gives the text column all the width left after the checkbox, so
                    // long text wraps instead of pushing the checkbox out of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(notice.title, fontWeight = FontWeight.Bold)
                        Text(notice.body)
                        Text(notice.date, style = MaterialTheme.typography.labelSmall)
                    }

                    // Only checking calls mark. Unchecking is ignored, so the box stays ticked for
                    // as long as the id remains in read.
                    Checkbox(
                        checked = isRead,
                        onCheckedChange = { checked ->
                            if (checked) mark(notice.id)
                        },
                    )
                }
            }
        }
    }
}
