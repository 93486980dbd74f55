/*
 * Builds the app's single navigation graph and chooses where it opens based on what secure storage
 * holds about accounts and the last logged-in profile. Two nested graphs split the flow. "signing"
 * takes the user from welcome through login or registration, an optional crypto phrase check and
 * PIN setup, and "main" holds the post-login screens. Screens receive callbacks rather than the
 * controller, and this host turns each callback into a route change. Moving between the two graphs
 * also sets the shared InactivityTracker.isAuthenticated flag, true when PIN setup finishes and
 * false on logout.
 */
package com.calvenix.app.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.navigation
import androidx.navigation.compose.rememberNavController
import com.calvenix.app.ui.main.AccountScreen
import com.calvenix.app.ui.main.ContactsScreen
import com.calvenix.app.ui.main.ControlScreen
import com.calvenix.app.ui.main.LevelScreen
import com.calvenix.app.ui.security.InactivityTracker
import com.calvenix.app.ui.signing.CryptoPhraseScreen
import com.calvenix.app.ui.signing.LoginScreen
import com.calvenix.app.ui.signing.RegisterScreen
import com.calvenix.app.ui.signing.WelcomeScreen
import com.calvenix.app.ui.signing.setup.SetupPinScreen
import com.calvenix.crypto.SecureStorageManager
import com.calvenix.shared.session.SessionSetupManager

@Composable
fun AppNavHost() {
    val navController = rememberNavController()
    val context = LocalContext.current
    val secureStorage = SecureStorageManager(context)

    // Check if any account is already registered on this device
    val hasAnyAccount = secureStorage.hasAnyAccount()
    // Check if a profile was logged in last time (-1 means none)
    val lastProfileId = secureStorage.lastLoggedInProfileId
    // Both conditions must hold. If an account is stored but lastProfileId is -1, the user lands
    // on "signing" and its welcome screen rather than "main".
    val startDestination = if (hasAnyAccount && lastProfileId != -1) "main" else "signing"

    NavHost(
        navController  = navController,
        startDestination = startDestination,
        modifier       = Modifier
            .fillMaxSize()
            .imePadding()    // push all screens up when keyboard opens
    ) {
        // ── Signing / Auth flow ──────────────────────────────────────────────────
        navigation(startDestination = "welcome", route = "signing") {
            composable("welcome") {
                WelcomeScreen(
                    onStart    = { navController.navigate("login") },
                    onRegister = { navController.navigate("register") }
                )
            }
            composable("login") {
                LoginScreen(
                    onLoginSuccess = {
                        if (SessionSetupManager.needsCryptoPhraseVerification) {
                            navController.navigate("crypto_phrase_verify")
                        } else {
                            navController.navigate("setup_pin")
                        }
                    },
                    onNavigateSignUp = { navController.navigate("register") }
                )
            }
            composable("crypto_phrase_verify") {
                CryptoPhraseScreen(
                    onPhraseVerified = { navController.navigate("setup_pin") }
                )
            }
            composable("register") {
                RegisterScreen(
                    onBack       = { navController.popBackStack() },
                    onRegistered = { navController.navigate("setup_pin") }
                )
            }
            composable("setup_pin") {
                SetupPinScreen(
                    onComplete = {
                        InactivityTracker.isAuthenticated = true
                        navController.navigate("main") {
                            // Removing the whole signing graph from the back stack means Back from
                            // the main screens cannot return to PIN setup or login.
                            popUpTo("signing") { inclusive = true }
                        }
                    }
                )
            }
        }

        // ── Main app (post-login) ────────────────────────────────────────────────
        navigation(startDestination = "control", route = "main") {
            composable("control")  { ControlScreen() }
            composable("contacts") { ContactsScreen() }
            composable("account")  { AccountScreen(onLogout = { 
                InactivityTracker.isAuthenticated = false
                navController.navigate("signing") {
                    // Popping up to the root graph id inclusively clears every destination, so
                    // after logout the back stack holds only the signing flow, starting at
                    // welcome.
                    popUpTo(navController.graph.id) { inclusive = true }
                }
            }) }
            composable("level")    { LevelScreen() }
        }
    }
}
