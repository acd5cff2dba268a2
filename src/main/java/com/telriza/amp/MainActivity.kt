/*
 * Runs the app's single-activity Compose UI. There are two ways to get a Session: a sign-in flow
 * that requests an emailed code and verifies it, or a QR path that builds a Session straight from
 * scanned tunnel config. A main screen then polls the server and starts or stops the VPN. AmpApp
 * keeps the session and current screen as state and swaps screens through callbacks, while the
 * activity supplies the VPN consent step. MainScreen's polling loop and its buttons both go
 * through connect and disconnect, which launch on the screen's coroutine scope and report back
 * through status and connection callbacks.
 */
package com.telriza.amp

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.telriza.amp.data.Session
import com.telriza.amp.data.SessionStore
import com.telriza.amp.net.AmpApiClient
import com.telriza.amp.net.AmpApiException
import com.telriza.amp.net.DeviceNetworkInfo
import com.telriza.amp.net.WifiHomeDetector
import com.telriza.amp.net.currentDeviceNetworkInfo
import com.telriza.amp.net.isAdGuardActive
import com.telriza.amp.net.parseTunnelConfig
import com.telriza.amp.qr.QrScanScreen
import com.telriza.amp.ui.theme.AMPTheme
import com.telriza.amp.vpn.VpnManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts the Compose tree and owns the VPN consent dialog; vpnManager and sessionStore are lateinit
 * and only valid from onCreate on.
 */
class MainActivity : ComponentActivity() {
    private lateinit var vpnManager: VpnManager
    private lateinit var sessionStore: SessionStore
    /**
     * Holds the onGranted callback while the system consent dialog is open; only one is kept, so a
     * second request before the result arrives replaces the first.
     */
    private var pendingPermissionCallback: (() -> Unit)? = null

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED. The callback runs only on RESULT_OK, and it is cleared
     * in either case so that a later result cannot fire a stale callback.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            pendingPermissionCallback?.invoke()
        }
        pendingPermissionCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        vpnManager = VpnManager(applicationContext)
        sessionStore = SessionStore(applicationContext)
        setContent {
            AMPTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    AmpApp(
                        modifier = Modifier.padding(innerPadding),
                        vpnManager = vpnManager,
                        sessionStore = sessionStore,
                        requestVpnPermission = { onGranted ->
                            // The system dialog is only needed when VPN consent has not been given yet
                            val prepareIntent = VpnService.prepare(this)
                            if (prepareIntent != null) {
                                // The callback is stored before launching because the result comes
                                // back asynchronously through vpnPermissionLauncher.
                                pendingPermissionCallback = onGranted
                                vpnPermissionLauncher.launch(prepareIntent)
                            } else {
                                // Consent already exists, so the callback runs synchronously
                                // inside this call.
                                onGranted()
                            }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Routes between screens and owns the signed-in Session; every change to the session writes to
 * sessionStore and the state together, so a restart reloads what was last shown.
 */
@Composable
fun AmpApp(
    modifier: Modifier = Modifier,
    vpnManager: VpnManager,
    sessionStore: SessionStore,
    requestVpnPermission: (() -> Unit) -> Unit,
) {
    // load() runs only on the first composition; afterwards the state, not the store, is what the
    // UI reads.
    var session by remember { mutableStateOf(sessionStore.load()) }
    var screen by remember {
        mutableStateOf<AppScreen>(
            if (session != null) AppScreen.Main else AppScreen.EmailEntry
        )
    }
    val context = LocalContext.current

    // A grant moves straight to the scanner; a denial leaves the screen unchanged.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) screen = AppScreen.QrScan
        // If denied, stay on the current screen
    }

    // Checks first so the system prompt appears only when camera permission is not already held.
    fun goToQrScan() {
        val hasPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        if (hasPermission) screen = AppScreen.QrScan
        else cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // The sealed interface makes this when exhaustive, and binding current smart-casts CodeEntry
    // so its email can be read.
    when (val current = screen) {
        is AppScreen.EmailEntry -> EmailEntryScreen(
            modifier = modifier,
            onCodeRequested = { email -> screen = AppScreen.CodeEntry(email) },
            onUseQrInstead = { goToQrScan() },
        )
        is AppScreen.CodeEntry -> CodeEntryScreen(
            modifier = modifier,
            email = current.email,
            onVerified = { newSession ->
                sessionStore.save(newSession)
                session = newSession
                screen = AppScreen.Main
            },
            onBack = { screen = AppScreen.EmailEntry },
        )
        is AppScreen.Main -> {
            // Main is only set after a session is assigned, and log out resets both together; if
            // the session is null anyway, this return leaves AmpApp without drawing anything.
            val s = session ?: return
            MainScreen(
                modifier = modifier,
                session = s,
                vpnManager = vpnManager,
                requestVpnPermission = requestVpnPermission,
                onSessionUpdated = { updated ->
                    sessionStore.save(updated)
                    session = updated
                },
                onLogOut = {
                    sessionStore.clear()
                    session = null
                    screen = AppScreen.EmailEntry
                },
                onScanQr = { goToQrScan() },
            )
        }
        is AppScreen.QrScan -> Box(modifier = modifier.fillMaxSize()) {
            // A scanned config becomes a Session with an empty email and shareId and nodeId of -1.
            // MainScreen reads shareId <= 0 as "no home checks, connect once", and shows "—" for
            // the Puka number. The new session replaces any existing one, including a signed-in
            // one.
            QrScanScreen(
                modifier = Modifier.fillMaxSize(),
                onScan = { scannedConf ->
                    val newSession = Session(
                        email = "",
                        shareId = -1,
                        nodeId = -1,
                        pukaName = "your puka",
                        conf = scannedConf,
                    )
                    sessionStore.save(newSession)
                    session = newSession
                    screen = AppScreen.Main
                },
            )
            // Declared after the scanner so the Box draws it on top; it returns to Main if a
            // session exists, otherwise to email entry.
            Button(onClick = { screen = if (session != null) AppScreen.Main else AppScreen.EmailEntry }) {
                Text("Back")
            }
        }
    }
}

@Composable
private fun EmailEntryScreen(
    modifier: Modifier = Modifier,
    onCodeRequested: (String) -> Unit,
    onUseQrInstead: () -> Unit,
) {
    // Screen-local state, lost when this screen leaves composition; sending disables the button
    // while a request is in flight.
    var email by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val client = remember { AmpApiClient() }

    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("AMP", style = MaterialTheme.typography.headlineMedium)
        Text("Enter your email to get connected.")

        TextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("Email") },
            modifier = Modifier.fillMaxWidth(),
        )

        error?.let {
            Text(it)
        }

        Button(
            onClick = {
                sending = true
                error = null
                scope.launch {
                    try {
                        // Taken before the suspending call so the screen advances with the address
                        // that was actually sent, even if the field is edited while sending.
                        val address = email
                        client.requestCode(address)
                        onCodeRequested(address)
                    } catch (e: AmpApiException) {
                        error = e.message
                    } finally {
                        // Runs after onCodeRequested on success, and after the message is set on
                        // failure, so the button is re-enabled either way.
                        sending = false
                    }
                }
            },
            enabled = email.isNotBlank() && !sending,
        ) {
            Text(if (sending) "Sending..." else "Send Code")
        }

        TextButton(onClick = onUseQrInstead) {
            Text("Scan QR Code Instead")
        }
    }
}

@Composable
private fun CodeEntryScreen(
    modifier: Modifier = Modifier,
    email: String,
    onVerified: (Session) -> Unit,
    onBack: () -> Unit,
) {
    var code by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val client = remember { AmpApiClient() }
    // Sent with the code to verifyCode(); "Android" is used if the platform returns no model.
    val deviceModel = remember { Build.MODEL ?: "Android" }

    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Check your email", style = MaterialTheme.typography.headlineSmall)
        Text("We sent a code to $email")

        TextField(
            value = code,
            onValueChange = { code = it },
            label = { Text("Code") },
            modifier = Modifier.fillMaxWidth(),
        )

        error?.let {
            Text(it)
        }

        Button(
            onClick = {
                sending = true
                error = null
                scope.launch {
                    try {
                        // The verified result plus the email entered earlier make up the Session
                        // handed to AmpApp, which saves it and shows Main.
                        val result = client.verifyCode(email, code, deviceModel)
                        onVerified(
                            Session(
                                email = email,
                                shareId = result.shareId,
                                nodeId = result.nodeId,
                                pukaName = result.pukaName,
                                conf = result.conf,
                            )
                        )
                    } catch (e: AmpApiException) {
                        // Status 423 gets a fixed hint about a fresh code; other failures show the
                        // exception's own message.
                        if (e.statusCode == 423) {
                            error = "Too many attempts. Check your email for a fresh code."
                        } else {
                            error = e.message
                        }
                    } finally {
                        sending = false
                    }
                }
            },
            enabled = code.isNotBlank() && !sending,
        ) {
            Text(if (sending) "Verifying..." else "Verify")
        }

        TextButton(onClick = onBack) {
            Text("Back")
        }
    }
}

@Composable
private fun MainScreen(
    modifier: Modifier = Modifier,
    session: Session,
    vpnManager: VpnManager,
    requestVpnPermission: (() -> Unit) -> Unit,
    onSessionUpdated: (Session) -> Unit,
    onLogOut: () -> Unit,
    onScanQr: () -> Unit,
) {
    // All of this state is reset whenever MainScreen leaves and re-enters composition, for example
    // after a QR scan; isConnected always starts false, whatever the tunnel's actual state.
    var status by remember { mutableStateOf("Checking...") }
    var isConnected by remember { mutableStateOf(false) }
    var wanLocation by remember { mutableStateOf<String?>(null) }
    var deviceNetInfo by remember { mutableStateOf(DeviceNetworkInfo("Unknown", null)) }
    var currentSsid by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val client = remember { AmpApiClient() }
    val context = LocalContext.current
    val wifiHomeDetector = remember { WifiHomeDetector(context) }

    // Re-parsed only when the config text changes, and the AdGuard check only when the parsed
    // result changes.
    val parsedInfo = remember(session.conf) { parseTunnelConfig(session.conf) }
    val adGuardActive = remember(parsedInfo) { isAdGuardActive(parsedInfo.dns) }
    // Trace: a QR session (shareId -1) always shows "Relay"; a shared session shows "Relay" while
    // connected, and "LAN (direct)" when status is "Home — VPN not needed". Anything else, such as
    // "Checking...", shows "—".
    val transportMode = when {
        session.shareId <= 0 -> "Relay"
        isConnected -> "Relay"
        status.startsWith("Home") -> "LAN (direct)"
        else -> "—"
    }

    // Request ACCESS_FINE_LOCATION once when the screen first appears
    val fineLocationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* granted or not — we proceed regardless */ }

    // Keyed on Unit, so this runs once per entry into composition and prompts only if the
    // permission is missing.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) fineLocationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    // Positive shareIds get the repeating home-check loop; QR sessions with shareId -1 get a
    // single connect attempt.
    if (session.shareId > 0) {
        // isConnected is a key, so each connect or disconnect cancels the loop and restarts it at
        // the top, skipping the remaining delay. connect and disconnect launch on scope, not on
        // this effect's coroutine, so the restart does not cancel them.
        LaunchedEffect(session.shareId, isConnected) {
            while (true) {
                deviceNetInfo = currentDeviceNetworkInfo(context)
                currentSsid = wifiHomeDetector.currentSsid()
                // While connected, only the local SSID is checked, every 15 seconds; while
                // disconnected, the server is asked every 30 seconds.
                if (isConnected) {
                    // Check if user moved to their home WiFi
                    val ssid = currentSsid
                    // With no stored homeSsid (null), a visible SSID never matches, so the tunnel
                    // stays up.
                    if (ssid != null && ssid == session.homeSsid) {
                        disconnect(scope, vpnManager, { isConnected = it }, { status = it },
                            reason = "Home — VPN not needed")
                    }
                    delay(15_000L)
                } else {
                    try {
                        // Also refreshes wanLocation, which the Location section shows while
                        // disconnected.
                        val result = client.homeCheck(session.shareId)
                        wanLocation = result.wanLocation
                        if (result.isHome) {
                            status = "Home — VPN not needed"
                            // Persist SSID if we can see it and it differs from the stored one
                            val ssid = currentSsid
                            if (ssid != null && ssid != session.homeSsid) {
                                // Stores the visible SSID so the connected branch can later drop
                                // the VPN when that same network is seen.
                                onSessionUpdated(session.copy(homeSsid = ssid))
                            }
                        } else {
                            // Any answer other than home starts a connect, which may show the
                            // consent dialog if consent is missing.
                            connect(requestVpnPermission, scope, vpnManager, session,
                                { status = it }, { isConnected = it })
                        }
                    } catch (_: AmpApiException) {
                        // Ignored; checked again on the next poll
                    }
                    delay(30_000L)
                }
            }
        }
    } else {
        // Because isConnected starts false, this connects every time MainScreen enters composition
        // with such a session; wanLocation is never fetched on this path, so "Checking..." stays
        // until connected.
        LaunchedEffect(Unit) {
            deviceNetInfo = currentDeviceNetworkInfo(context)
            currentSsid = wifiHomeDetector.currentSsid()
            if (!isConnected) {
                connect(requestVpnPermission, scope, vpnManager, session,
                    { status = it }, { isConnected = it })
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("AMP", style = MaterialTheme.typography.headlineMedium)
        Text("Status: $status")

        // Manual toggle through the same helpers the loop uses; with a positive shareId the
        // resulting isConnected change also restarts the loop.
        Button(
            onClick = {
                if (isConnected) {
                    disconnect(scope, vpnManager, { isConnected = it }, { status = it },
                        reason = "Disconnected")
                } else {
                    connect(requestVpnPermission, scope, vpnManager, session,
                        { status = it }, { isConnected = it })
                }
            },
        ) {
            Text(if (isConnected) "Disconnect" else "Connect")
        }

        HorizontalDivider()

        // ── Location ─────────────────────────────────────────────────────
        Text("Location", style = MaterialTheme.typography.titleSmall)
        if (isConnected) {
            // While connected, the exit location is the session's puka name rather than the
            // server-reported WAN location.
            InfoRow(label = "Exit location", value = session.pukaName)
        } else {
            InfoRow(label = "Your location", value = wanLocation ?: "Checking...")
        }

        HorizontalDivider()

        // ── Network ──────────────────────────────────────────────────────
        Text("Network", style = MaterialTheme.typography.titleSmall)
        InfoRow(label = "Connection", value = deviceNetInfo.transport)
        InfoRow(label = "WiFi network", value = currentSsid ?: "—")
        InfoRow(label = "Device IP", value = deviceNetInfo.localIp ?: "—")

        HorizontalDivider()

        // ── VPN ──────────────────────────────────────────────────────────
        Text("VPN", style = MaterialTheme.typography.titleSmall)
        InfoRow(
            label = "Puka",
            value = if (session.nodeId > 0) "#${session.nodeId}" else "—",
        )
        InfoRow(label = "Puka IP", value = parsedInfo.address ?: "—")
        InfoRow(label = "DNS", value = parsedInfo.dns ?: "—")
        InfoRow(label = "Transport mode", value = transportMode)

        HorizontalDivider()

        // ── AdGuard ───────────────────────────────────────────────────────
        Text("AdGuard", style = MaterialTheme.typography.titleSmall)
        // Driven only by the DNS entry of the parsed tunnel config.
        if (adGuardActive) {
            InfoRow(label = "Status", value = "Active")
        } else {
            InfoRow(label = "Status", value = "Not active")
            Text(
                text = "AdGuard ad-blocking isn't active on this connection. " +
                    "Ask your host to enable it, or reach out to subscribe.",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        HorizontalDivider()

        OutlinedButton(onClick = onScanQr) {
            Text("Connect via QR Code")
        }

        TextButton(onClick = onLogOut) {
            Text("Sign out")
        }
    }
}

/**
 * Starts the tunnel only after requestVpnPermission invokes its callback, which happens
 * immediately if consent exists or after the dialog returns OK. On a denial nothing runs, and
 * status and isConnected stay as they were.
 */
private fun connect(
    requestVpnPermission: (() -> Unit) -> Unit,
    scope: CoroutineScope,
    manager: VpnManager,
    session: Session,
    onStatus: (String) -> Unit,
    onConnected: (Boolean) -> Unit,
) {
    // Start the tunnel once VPN permission has been granted
    requestVpnPermission {
        scope.launch {
            onStatus("Connecting...")
            try {
                manager.connect(session.conf)
                // isConnected is set before the status text; with a positive shareId this is what
                // restarts the polling loop into its connected branch.
                onConnected(true)
                onStatus("Connected")
            } catch (e: Exception) {
                // Any exception from the manager ends here, so isConnected stays false and the
                // message is shown in the status line.
                onStatus("Error: ${e.message}")
            }
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Text(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/**
 * Always marks the screen as disconnected with the given reason, even if stopping the tunnel
 * throws. The reason "Home — VPN not needed" also makes transportMode show "LAN (direct)".
 */
private fun disconnect(
    scope: CoroutineScope,
    manager: VpnManager,
    onConnected: (Boolean) -> Unit,
    onStatus: (String) -> Unit,
    reason: String,
) {
    scope.launch {
        try { manager.disconnect() } catch (_: Exception) {}
        onConnected(false)
        onStatus(reason)
    }
}
