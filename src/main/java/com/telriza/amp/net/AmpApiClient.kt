package com.telriza.amp.net

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/** The server; the JVM system property amp.base_url points runs and tests at another one. */
internal val BASE_URL: String
    get() = System.getProperty("amp.base_url") ?: "https://tunnel.amp.example"

/**
 * toRequestBody encodes request strings with this declared UTF-8 charset.
 */
internal val JSON = "application/json; charset=utf-8".toMediaType()

/**
 * Thin client for the AMP tunnel node's login endpoints:
 *  - [requestCode]  → asks the server to send a login code to the given email
 *  - [verifyCode]   → exchanges the code for share_id / node_id / puka_name / conf
 *  - [homeCheck]    → server-side home check
 *
 * Errors surface as [AmpApiException] with a user-facing message.
 */
class AmpApiClient {

    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /** POST /api/app/request-code */
    suspend fun requestCode(email: String) = withContext(Dispatchers.IO) {
        val body = JSONObject().put("email", email).toString().toRequestBody(JSON)
        val request = Request.Builder()
            .url("$BASE_URL/api/app/request-code")
            .post(body)
            .build()
        // The parsed body is discarded, so the function returns Unit.
        execute(request)   // throws AmpApiException with the server's reason on failure
        Unit
    }

    /** POST /api/app/verify-code */
    suspend fun verifyCode(email: String, code: String, deviceLabel: String): LoginResult =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("email", email)
                .put("code", code)
                .put("device_label", deviceLabel)
                .toString()
                .toRequestBody(JSON)
            val request = Request.Builder()
                .url("$BASE_URL/api/app/verify-code")
                .post(body)
                .build()
            val json = execute(request)
            // getInt and getString throw if share_id, node_id or conf is missing. Only puka_name
            // has a default.
            LoginResult(
                shareId = json.getInt("share_id"),
                nodeId = json.getInt("node_id"),
                pukaName = json.optString("puka_name", "your puka"),
                conf = json.getString("conf"),
            )
        }

    /**
     * GET /api/app/home-check?share_id=X
     * Returns [HomeCheckResult].
     */
    suspend fun homeCheck(shareId: Int): HomeCheckResult = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$BASE_URL/api/app/home-check?share_id=$shareId")
            .get()
            .build()
        val json = execute(request)
        HomeCheckResult(
            isHome     = json.getBoolean("is_home"),
            pukaName   = json.optString("puka_name", ""),
            wanLocation = json.optString("wan_location", ""),
        )
    }

    /** Runs [request], returns the parsed JSON body, or throws [AmpApiException]. */
    private fun execute(request: Request): JSONObject {
        // Network failures become the same user-facing message, and the original IOException is
        // not kept as a cause.
        val response = try {
            client.newCall(request).execute()
        } catch (e: IOException) {
            throw AmpApiException("Couldn't reach AMP — check your internet connection")
        }
        // use() closes the response on every path, including the throws inside.
        response.use {
            val text = try {
                it.body?.string().orEmpty()
            } catch (e: IOException) {
                throw AmpApiException("Couldn't reach AMP — check your internet connection")
            }
            // An empty body, or one that isn't JSON (such as a gateway's HTML error page), becomes
            // an empty object, so the error path below falls back to the status-code message. A
            // successful answer that isn't JSON fails with its own message.
            val json = try {
                if (text.isNotEmpty()) JSONObject(text) else JSONObject()
            } catch (e: JSONException) {
                if (it.isSuccessful) throw AmpApiException("Unexpected response from AMP (${it.code})", it.code)
                JSONObject()
            }
            if (!it.isSuccessful) {
                // For example, a 500 response with no "reason" gives "Server error (500)".
                throw AmpApiException(json.optString("reason", "Server error (${it.code})"), it.code)
            }
            return json
        }
    }
}
