// Stand-in for the AMP server, which can't be reached here: a JDK HttpServer on 127.0.0.1 (port
// chosen when it starts) with the app's three endpoints and their logic: accounts, login codes
// and their attempts, a WireGuard config made for each device, and the home check.
package com.telriza.amp.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.interfaces.XECPrivateKey
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

class AmpServer {
    /** A share: its owner's email, its home address and the place that address stands for. */
    data class Account(
        val email: String,
        val shareId: Int,
        val nodeId: Int,
        val pukaName: String,
        val homeAddress: String,
        val place: String,
        val adGuard: Boolean,
    )

    private class PendingCode(val code: String, var wrongTries: Int = 0)

    private val accounts = ConcurrentHashMap<String, Account>()
    private val codes = ConcurrentHashMap<String, PendingCode>()
    private val nextHost = AtomicInteger(2)
    private val random = SecureRandom()
    private val pukaPublicKey = keyPair().second
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://${http.address.hostString}:${http.address.port}"

    fun addAccount(account: Account) { accounts[account.email] = account }

    /** The code last sent to [email], as the owner of that mailbox would read it. */
    fun sentCode(email: String): String? = codes[email]?.code

    fun start(): AmpServer {
        http.createContext("/api/app/request-code") { ex -> handle(ex) { requestCode(JSONObject(it)) } }
        http.createContext("/api/app/verify-code") { ex -> handle(ex) { verifyCode(JSONObject(it)) } }
        http.createContext("/api/app/home-check") { ex ->
            handle(ex) {
                val shareId = ex.requestURI.query.orEmpty().split("&")
                    .firstOrNull { p -> p.startsWith("share_id=") }?.substringAfter("=")?.toIntOrNull()
                homeCheck(shareId, ex.remoteAddress.address.hostAddress)
            }
        }
        http.start()
        return this
    }

    fun stop() = http.stop(0)

    private fun requestCode(body: JSONObject): Pair<Int, JSONObject> {
        val email = body.optString("email").trim()
        if (!accounts.containsKey(email)) return error(404, "No AMP account for $email")
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email] = PendingCode(code)
        println("AMP server stand-in: sent code $code to $email")
        return 200 to JSONObject().put("sent", true)
    }

    private fun verifyCode(body: JSONObject): Pair<Int, JSONObject> {
        val email = body.optString("email")
        val pending = codes[email] ?: return error(401, "Request a code first")
        if (pending.wrongTries >= MAX_TRIES) return error(423, "Code locked")
        if (body.optString("code") != pending.code) {
            pending.wrongTries++
            return if (pending.wrongTries >= MAX_TRIES) error(423, "Code locked")
            else error(401, "Wrong code")
        }
        codes.remove(email)
        val account = accounts.getValue(email)
        val (privateKey, _) = keyPair()
        val conf = """
            [Interface]
            PrivateKey = $privateKey
            Address = 10.8.0.${nextHost.getAndIncrement()}/32
            DNS = ${if (account.adGuard) "10.8.0.1" else "9.9.9.9"}

            [Peer]
            PublicKey = $pukaPublicKey
            Endpoint = ${http.address.hostString}:51820
            AllowedIPs = 0.0.0.0/0
        """.trimIndent()
        return 200 to JSONObject()
            .put("share_id", account.shareId)
            .put("node_id", account.nodeId)
            .put("puka_name", account.pukaName)
            .put("conf", conf)
    }

    private fun homeCheck(shareId: Int?, caller: String): Pair<Int, JSONObject> {
        val account = accounts.values.firstOrNull { it.shareId == shareId }
            ?: return error(404, "Unknown share")
        val place = accounts.values.firstOrNull { it.homeAddress == caller }?.place ?: "Unknown"
        return 200 to JSONObject()
            .put("is_home", caller == account.homeAddress)
            .put("puka_name", account.pukaName)
            .put("wan_location", place)
    }

    private fun error(status: Int, reason: String) = status to JSONObject().put("reason", reason)

    private fun handle(ex: HttpExchange, answer: (String) -> Pair<Int, JSONObject>) {
        val (status, json) = answer(ex.requestBody.readBytes().decodeToString())
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** A fresh X25519 key pair as WireGuard writes it: base64 private and public keys. */
    private fun keyPair(): Pair<String, String> {
        val pair = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        val private = (pair.private as XECPrivateKey).scalar.get()
        val public = pair.public.encoded.takeLast(32).toByteArray()
        val b64 = Base64.getEncoder()
        return b64.encodeToString(private) to b64.encodeToString(public)
    }

    private companion object {
        const val MAX_TRIES = 5
    }
}
