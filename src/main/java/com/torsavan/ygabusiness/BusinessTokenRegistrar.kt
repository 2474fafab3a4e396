/*
 * Sends this device's push token, device details and any linked business to a registration
 * endpoint as JSON. A token arrives either through registerOnAppOpen, which asks Firebase
 * Messaging for the current token, or straight from the messaging service when the token changes.
 * linkBusiness stores a business id and email, then registers again so they are included. Every
 * method shares one private SharedPreferences file holding a generated install id and the business
 * pair. The HTTP post runs on a new background thread and only logs its result.
 */
package com.torsavan.ygabusiness

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.util.Patterns
import com.google.firebase.messaging.FirebaseMessaging
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONObject

object BusinessTokenRegistrar {
    private const val tag = "YGABusinessPush"
    private const val prefsName = "yga_business_push"
    private const val installIdKey = "install_id"
    private const val businessIdKey = "business_id"
    private const val businessEmailKey = "business_email"
    private const val endpoint = "https://portal.example/business_suite/business_app_token_register.php"

    /**
     * The token is fetched asynchronously and registered with the application context; a failure
     * is only logged and nothing retries.
     */
    fun registerOnAppOpen(context: Context) {
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener { token ->
                register(context.applicationContext, token, "app_open")
            }
            .addOnFailureListener { error ->
                Log.w(tag, "FCM token could not be loaded", error)
            }
    }

    fun register(context: Context, token: String, source: String) {
        // A blank token is dropped without sending any request.
        if (token.isBlank()) return
        val payload = JSONObject().apply {
            put("device_type", "android")
            put("token", token)
            put("device_id", installId(context))
            put("app_version", appVersion(context))
            put("device_model", Build.MANUFACTURER + " " + Build.MODEL)
            put("os_version", Build.VERSION.RELEASE)
            put("locale", Locale.getDefault().toString())
            put("timezone", TimeZone.getDefault().id)
            put("source", source)
            // The business fields go in together or not at all, because linkedBusiness returns two
            // nulls unless both stored values are non-blank.
            linkedBusiness(context).also { (businessId, businessEmail) ->
                businessId?.let { put("business_id", it) }
                businessEmail?.let { put("business_email", it) }
            }
        }
        // Each registration gets its own thread so the network call stays off the caller's thread;
        // this method returns before the request finishes.
        Thread { post(payload) }.start()
    }

    fun linkBusiness(context: Context, businessId: String, email: String) {
        // Ids outside 1 to 80 letters, digits, underscores or hyphens, and malformed emails, are
        // ignored without storing or registering; "shop_42" passes, "shop 42" does not.
        if (!Regex("[A-Za-z0-9_-]{1,80}").matches(businessId) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) return
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
            .putString(businessIdKey, businessId)
            .putString(businessEmailKey, email)
            .apply()
        // apply() updates the in-memory preferences at once, so the registration that follows
        // already reads the new business fields.
        registerOnAppOpen(context)
    }

    private fun post(payload: JSONObject) {
        try {
            val connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 15000
            connection.readTimeout = 20000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // The body must be written before responseCode is read, since reading the code sends
            // the request; use closes the writer.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { it.write(payload.toString()) }
            val code = connection.responseCode
            // For non-2xx replies the body is on errorStream, which can be null, hence the safe
            // call and orEmpty.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code in 200..299) {
                Log.d(tag, "Business token registered: $body")
            } else {
                Log.w(tag, "Business token registration failed HTTP $code: $body")
            }
            connection.disconnect()
        } catch (error: Exception) {
            // Any I/O or HTTP failure is logged and swallowed, so the thread ends without
            // crashing.
            Log.e(tag, "Business token registration request failed", error)
        }
    }

    private fun installId(context: Context): String {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        // The id is generated on first use, saved and reused afterwards, so every registration
        // from this install sends the same device_id.
        return prefs.getString(installIdKey, null) ?: UUID.randomUUID().toString().also { generated ->
            prefs.edit().putString(installIdKey, generated).apply()
        }
    }

    private fun linkedBusiness(context: Context): Pair<String?, String?> {
        val prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
        val businessId = prefs.getString(businessIdKey, null)?.takeIf { it.isNotBlank() }
        val email = prefs.getString(businessEmailKey, null)?.takeIf { it.isNotBlank() }
        // Only one of the two values being stored counts as no linked business.
        return if (businessId != null && email != null) Pair(businessId, email) else Pair(null, null)
    }

    private fun appVersion(context: Context): String {
        // API 33 and newer take a flags object; older versions use the deprecated int overload.
        val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        // Gives "versionName (versionCode)", e.g. "1.4 (27)"; a null versionName yields " (27)".
        return "${packageInfo.versionName ?: ""} ($versionCode)"
    }
}
