/*
 * Sets up the app's single activity and its Compose screens: a timed splash, a home screen with
 * three entries, and a full-screen web view for the chosen destination. onCreate registers with
 * BusinessTokenRegistrar before any content is set. YGABusinessApp keeps the remembered state
 * (splash flag, destination, notification flag, notices, read ids, error flag) and passes every
 * holder to YGABusinessAppContent. Inside the web view, finished portal pages carrying business_id
 * and email call linkBusiness. Links off the portal host, or with a non-http scheme, are handed to
 * another app through ACTION_VIEW.
 */
package com.torsavan.ygabusiness

import android.content.Intent
import android.graphics.Color as AndroidColor
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

/**
 * All three addresses sit on the host the web client accepts, so pages loaded from them stay
 * inside the web view.
 */
const val BUSINESS_PORTAL_URL = "https://bizportal.example/business_suite/index.php"
const val NEWSFEED_URL = "https://bizportal.example/newsfeed/index.php"
const val SERVICE_TICKET_URL = "https://bizportal.example/business_suite/service_ticket.php"

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs on every onCreate, so recreating the activity, such as on rotation, repeats the
        // registration before the UI is set.
        BusinessTokenRegistrar.registerOnAppOpen(this)
        setContent { YGABusinessApp() }
    }
}

@Composable
fun YGABusinessApp() {
    val showingSplash = remember { mutableStateOf(true) }
    // Null means no destination is chosen.
    val destination = remember { mutableStateOf<Destination?>(null) }
    val notificationsOpen = remember { mutableStateOf(false) }
    val notices = remember { mutableStateOf<List<BusinessNotice>>(emptyList()) }
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("business_notices", android.content.Context.MODE_PRIVATE) }
    // The "read" key may be absent, and the Elvis fallback turns that null into an empty set;
    // toSet gives the state its own set instead of the instance the preferences returned.
    val readIds = remember { mutableStateOf(prefs.getStringSet("read", emptySet())?.toSet() ?: emptySet()) }
    val noticeError = remember { mutableStateOf(false) }

    // Keyed on notificationsOpen, so this runs at first composition and again on every change of
    // the flag, whether opening or closing. A null result only raises the error flag and leaves
    // the previous notices shown; a loaded list replaces them and clears the flag.
    LaunchedEffect(notificationsOpen.value) {
        val loaded = loadBusinessNotices()
        if (loaded == null) noticeError.value = true else { notices.value = loaded; noticeError.value = false }
    }


    // The Unit key makes this run once while the composable stays composed, and the splash flag
    // drops 1900 ms after the first composition.
    LaunchedEffect(Unit) {
        delay(1900)
        showingSplash.value = false
    }

    MaterialTheme {
        Surface(Modifier.fillMaxSize(), color = Color.White) {
            // Holders are passed as MutableState rather than their values, so the content can both
            // read and change them; the trailing () invokes whatever YGABusinessAppContent
            // returns.
            YGABusinessAppContent(notificationsOpen, notices, readIds, noticeError, prefs, destination, showingSplash)()
        }
    }
}

@Composable
fun BusinessSplash() {
    Column(
        Modifier.fillMaxSize().background(Color.White).padding(horizontal = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This weighted spacer and the one below share the free height equally, which keeps the
        // logo midway between the top and the footer text.
        Spacer(Modifier.weight(1f))
        Image(
            painter = painterResource(R.drawable.yga4bus_logo),
            contentDescription = "YGA Business",
            modifier = Modifier.width(240.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.weight(1f))
        Text("Powered by", color = Color(0xFF6B7280), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        Image(
            painter = painterResource(R.drawable.nm_logo_v2),
            contentDescription = "Northwind Studio",
            modifier = Modifier.width(140.dp).height(54.dp),
            contentScale = ContentScale.Fit
        )
        Text("Version 2.2", color = Color(0xFF6B7280), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(42.dp))
    }
}

@Composable
fun BusinessHome(onDestination: (Destination) -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Color.White).padding(horizontal = 18.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Image(
            painter = painterResource(R.drawable.yga4bus_logo),
            contentDescription = "YGA Business",
            modifier = Modifier.align(Alignment.CenterHorizontally).width(150.dp).height(136.dp),
            contentScale = ContentScale.Fit
        )

        // Both tiles carry weight 1f, so they split evenly the height left after the logo, the
        // fixed button and the spacers.
        HomeAction("Business Manager", R.drawable.business_listing, Modifier.weight(1f)) {
            onDestination(Destination.MANAGER)
        }
        Spacer(Modifier.height(14.dp))
        HomeAction("Business Newsfeed", R.drawable.newsfeed_icon, Modifier.weight(1f)) {
            onDestination(Destination.NEWSFEED)
        }
        Spacer(Modifier.height(14.dp))
        // Unlike the weighted tiles, this entry keeps a fixed 50 dp height.
        Button(
            onClick = { onDestination(Destination.SERVICE_TICKET) },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE8F4FF), contentColor = Color(0xFF075489)),
            contentPadding = PaddingValues(horizontal = 16.dp)
        ) {
            // The full-width column centres the label inside the button's horizontal padding.
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Service Ticket", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(18.dp))

    }
}

@Composable
private fun HomeAction(
    title: String,
    image: Int,
    modifier: Modifier,
    onClick: () -> Unit
) {
    // The caller's modifier comes first, so its weight applies. The clip precedes background and
    // clickable, so the fill and the touch area follow the rounded corners. Padding follows
    // clickable, so the padded edge also responds to taps.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(Color(0xFFF2F9FF))
            .clickable(onClick = onClick)
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Image(
            painter = painterResource(image),
            contentDescription = null,
            modifier = Modifier.size(122.dp),
            contentScale = ContentScale.Fit
        )
        Spacer(Modifier.height(14.dp))
        Text(
            title,
            color = Color(0xFF082E4B),
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun BusinessWebScreen(destination: Destination, onClose: () -> Unit) {
    // System back calls onClose just like the Close text and does not step back through the web
    // view's page history.
    BackHandler(onBack = onClose)

    Column(Modifier.fillMaxSize().background(Color.White), horizontalAlignment = Alignment.Start) {
        Box(
            Modifier.fillMaxWidth().height(58.dp).background(Color.White)
                .padding(horizontal = 14.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            Text(
                "\u2039  Close",
                Modifier.clickable(onClick = onClose).padding(8.dp),
                color = Color(0xFF075489),
                fontWeight = FontWeight.Bold
            )
            // Aligned to the Box centre, the title stays centred whatever the width of the Close
            // text at the start.
            Text(
                destination.title,
                Modifier.align(Alignment.Center),
                color = Color(0xFF102F48),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold
            )
        }

        BusinessWebView(destination.url)
    }
}

@Composable
private fun BusinessWebView(url: String) {
    val context = LocalContext.current
    // With no key on remember, the view is built and loadUrl runs only once while this stays
    // composed; a later url argument does not reload the existing view.
    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // The default agent string is kept and the app marker is appended after a space.
            settings.userAgentString = settings.userAgentString + " YGA4BusinessApp/Android"
            setBackgroundColor(AndroidColor.WHITE)
            webViewClient = object : WebViewClient() {
                // Runs after every page that finishes, including redirects that land on portal
                // pages.
                override fun onPageFinished(view: WebView, url: String) {
                    super.onPageFinished(view, url)
                    val uri = Uri.parse(url)
                    val pageHost = (uri.host ?: "").lowercase()
                    val isYgaHost = pageHost == "bizportal.example" || pageHost.endsWith(".bizportal.example")
                    // A portal page carrying business_id and email links this device to that business
                    if (isYgaHost) {
                        val businessId = uri.getQueryParameter("business_id").orEmpty()
                        val email = uri.getQueryParameter("email").orEmpty()
                        if (businessId.isNotBlank() && email.isNotBlank()) BusinessTokenRegistrar.linkBusiness(context, businessId, email)
                    }
                }
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val target = request.url
                    val host = (target.host ?: "").lowercase()
                    val insideYga = host == "bizportal.example" || host.endsWith(".bizportal.example")
                    // Returning false lets the web view load http and https portal links itself.
                    if (target.scheme in setOf("http", "https") && insideYga) return false
                    // runCatching absorbs a failed launch, for example when no app handles the
                    // scheme, and true is returned either way, so the web view never loads these
                    // links.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, target)) }
                    return true
                }
            }
            loadUrl(url)
        }
    }
    // The factory returns the remembered instance, so recomposition reuses the same view and its
    // loaded page.
    AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())
}
