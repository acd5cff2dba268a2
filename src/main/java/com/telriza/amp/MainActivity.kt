package com.telriza.amp

import android.app.Activity
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import com.telriza.amp.data.SessionStore
import com.telriza.amp.ui.theme.AMPTheme
import com.telriza.amp.vpn.VpnManager

class MainActivity : ComponentActivity() {
    private lateinit var vpnManager: VpnManager
    private lateinit var sessionStore: SessionStore
    private var pendingPermissionCallback: (() -> Unit)? = null

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts, or registration throws.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            pendingPermissionCallback?.invoke()
        }
        // Cleared after every result, denial included, so an old callback never fires on a later
        // grant.
        pendingPermissionCallback = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content is drawn under the system bars, and Scaffold's innerPadding keeps it clear of
        // them.
        enableEdgeToEdge()
        // Built from the application context so they hold no reference to this activity.
        vpnManager = VpnManager(applicationContext)
        sessionStore = SessionStore(applicationContext)
        setContent {
            AMPTheme {
                Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
                    AmpApp(
                        modifier = Modifier.padding(innerPadding),
                        vpnManager = vpnManager,
                        sessionStore = sessionStore,
                        launchVpnPermission = { onGranted ->
                            // The system dialog is only needed when VPN consent has not been given yet
                            val prepareIntent = VpnService.prepare(this)
                            if (prepareIntent != null) {
                                // Only one request is tracked, so a second launch before the
                                // result replaces this callback.
                                pendingPermissionCallback = onGranted
                                vpnPermissionLauncher.launch(prepareIntent)
                            } else {
                                onGranted()
                            }
                        }
                    )
                }
            }
        }
    }
}
