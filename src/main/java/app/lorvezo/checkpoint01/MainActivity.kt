/*
 * Hosts the Compose app and turns incoming deep links and lifecycle events into state signals that
 * the UI observes. onCreate builds the registration entry, parses the launch intent and sets the
 * content with all three signals. onNewIntent parses later links in the same way. Recovery links
 * run asynchronously in callbackScope, which onDestroy cancels. Every resume after the first
 * requests a session check.
 */
package app.lorvezo.checkpoint01

import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.ui.graphics.toArgb
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen

import app.lorvezo.checkpoint01.account.RegistrationEntry
import app.lorvezo.checkpoint01.login.LoginColors

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope, and the Main
     * dispatcher runs callbacks on the UI thread.
     */
    private val callbackScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var entry: RegistrationEntry? = null
    internal val signupReturnSignal = SignupReturnSignal()
    internal val recoveryReturnSignal = RecoveryReturnSignal()
    internal val sessionCheckSignal = SessionCheckSignal()
    /**
     * Stays false until the first onResume, so the resume that follows creation does not request a
     * session check.
     */
    private var completedInitialResume = false

    // Handles deep links returning from signup confirmation or password recovery.
    private fun receiveAuthReturn(incoming: Intent?) {
        // Links arrive only as ACTION_VIEW intents; a null or launcher intent returns without
        // touching its data.
        if (incoming?.action != Intent.ACTION_VIEW) return
        val data = incoming.data
        // Clearing the data marks the link as consumed, so it is not processed again if this
        // intent is read later.
        incoming.data = null
        val signupReturn = data != null && data.isHierarchical &&
            data.scheme == "app.lorvezo.mobile" &&
            data.encodedAuthority == "auth" &&
            data.encodedPath == "/signup-confirmed" &&
            data.port == -1 && data.userInfo == null
        val callbackCode = if (
            data != null && data.isHierarchical &&
            data.scheme == "app.lorvezo.mobile" &&
            data.encodedAuthority == "auth" &&
            data.encodedPath == "/password-recovery" &&
            data.port == -1 && data.userInfo == null && data.fragment == null &&
            data.queryParameterNames == setOf("code")
        ) {
            // A failure inside getQueryParameter is treated as having no code.
            try {
                data.getQueryParameter("code")
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
        if (callbackCode != null && data != null) {
            val codes = data.getQueryParameters("code")
            // queryParameterNames is a set, so a repeated key passes the earlier check; this test
            // rejects ?code=a&code=b.
            if (codes?.size == 1) {
                callbackScope.launch {
                    try {
                        // The account returns to login first. With no entry or no recovery, the
                        // coroutine stops after that step.
                        entry?.account?.returnToLogin()
                        val recovery = entry?.recovery ?: return@launch
                        recovery.recoveryReturned(callbackCode)
                        recoveryReturnSignal.requestReset()
                    } catch (e: Exception) {
                        // Any failure in the recovery steps falls back to a login request instead
                        // of a reset.
                        signupReturnSignal.requestLogin()
                    }
                }
            }
        }
        incoming.data = null
        if (signupReturn) {
            signupReturnSignal.requestLogin()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        installSplashScreen()
        super.onCreate(savedInstanceState)
        // The entry is created before receiveAuthReturn so that a launch link can reach its
        // account and recovery.
        entry = androidRegistrationEntry(this)
        receiveAuthReturn(intent)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(LoginColors.Night.toArgb()),
        )
        val noticeDisplayStore = AndroidNoticeDisplayStore(this)
        // The local val gives the content lambda a fixed value instead of the mutable property.
        val registrationEntry = entry
        setContent {
            LorveZoApp(
                noticeDisplayStore,
                signupReturnSignal,
                sessionCheckSignal = sessionCheckSignal,
                registrationEntry = registrationEntry,
                recoveryReturnSignal = recoveryReturnSignal,
                onExitApp = { finish() },
            )
        }
    }

    override fun onDestroy() {
        // Stops any recovery coroutine still running when the activity is destroyed.
        callbackScope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // The first resume after onCreate only sets the flag. A later return from the background
        // increments the revision, for example from 0 to 1.
        if (completedInitialResume) {
            sessionCheckSignal.requestCheck()
        } else {
            completedInitialResume = true
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        receiveAuthReturn(intent)
    }
}
