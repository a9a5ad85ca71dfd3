/*
 * Shared Robolectric setup for the start and the tests. startApp brings up ServiceStandIn and
 * internet before building MainActivity, and signUp registers through ApiClient so a later start
 * finds a session. The other helpers toggle the shadow network, drain the main looper and wait on
 * Compose text.
 */
package yl.zjw6.myapplication

import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import example.service.ServiceStandIn
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yl.zjw6.myapplication.api.ApiClient
import yl.zjw6.myapplication.data.SessionStore

/** The device the start and the tests share: the service stand-in up, a network with internet. */
internal fun connectivity(): ConnectivityManager =
    RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!

internal fun setInternet(on: Boolean) {
    // Only NET_CAPABILITY_INTERNET on the active network's shadow capabilities changes; the other
    // capabilities stay as they are.
    val capabilities = shadowOf(connectivity().getNetworkCapabilities(connectivity().activeNetwork))
    if (on) capabilities.addCapability(NET_CAPABILITY_INTERNET) else capabilities.removeCapability(NET_CAPABILITY_INTERNET)
}

internal fun startApp(): MainActivity {
    // start returns at once when the server is already up, so every test may call it.
    ServiceStandIn.start()
    setInternet(true)
    // setup drives the activity through create, start and resume before returning it.
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

/** Registers a new user on the stand-in and saves the session, as a finished sign-up would. */
internal fun signUp(name: String): String {
    ServiceStandIn.start()
    setInternet(true)
    val email = "$name@mail.example"
    ApiClient.sendVerification(email, "register")
    ApiClient.register(name, email, "secret1", ServiceStandIn.outbox.getValue("register:$email"))
    SessionStore.save(RuntimeEnvironment.getApplication())
    return email
}

internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The text is matched as a substring, and the wait fails the test after 10 s.
 */
internal fun ComposeContentTestRule.waitForText(text: String) =
    waitUntil(10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/**
 * content is null until the activity has called setContent.
 */
internal fun ComposeContentTestRule.show(activity: MainActivity) = setContent { activity.content!!() }
