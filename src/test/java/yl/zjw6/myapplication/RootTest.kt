/*
 * Robolectric tests of which screen a start shows with and without a saved session, of the
 * connection banner following network state, and of ApiClient's shared rules. Those rules cover a
 * 401 ending the session, cached GETs answering offline, and addresses in error text collapsing to
 * 服务 one for one.
 */
package yl.zjw6.myapplication

import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import yl.zjw6.myapplication.api.ApiClient

@RunWith(RobolectricTestRunner::class)
class RootTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun startWithoutSessionShowsAuthScreen() {
        rule.show(startApp())
        // The forgot-password link marks the auth screen, and the 首页 tab marks the main one.
        rule.onNodeWithText("忘记密码").assertExists()
        rule.onNodeWithText("首页").assertDoesNotExist()
    }

    @Test
    fun startWithSavedSessionShowsMainScreen() {
        // signUp leaves a saved session, so startApp restores it, username included, before
        // anything is shown.
        signUp("saved")
        rule.show(startApp())
        rule.onNodeWithText("首页").assertExists()
        assertEquals("saved", ApiClient.username)
    }

    @Test
    fun connectionFailureShowsBannerUntilNetworkValidates() {
        val activity = startApp()
        // With auto-advance off, only advanceTimeBy moves Compose time, so each check sees a known
        // point in time.
        rule.mainClock.autoAdvance = false
        rule.show(activity)
        setInternet(false)
        // With INTERNET removed the call fails with IOException; the banner must show once a
        // second of Compose time has passed.
        assertThrows(IOException::class.java) { ApiClient.health() }
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithText("无法连接服务器").assertExists()
        val validated = ShadowNetworkCapabilities.newInstance()
        shadowOf(validated).addCapability(NET_CAPABILITY_VALIDATED)
        // A capabilities object carrying VALIDATED is passed to every registered network callback,
        // as the system does when a network validates.
        shadowOf(connectivity()).networkCallbacks.forEach { it.onCapabilitiesChanged(connectivity().activeNetwork!!, validated) }
        // Callbacks may post to the main looper, so it is drained before the next frame is
        // checked.
        idleMain()
        rule.mainClock.advanceTimeBy(1000)
        rule.onNodeWithText("无法连接服务器").assertDoesNotExist()
    }

    @Test
    fun apiClientRules() {
        // A 401 ends the session.
        signUp("expiring")
        // A token no session knows makes the service answer 401. The test expects ApiException
        // with that code, and expects the session to be gone afterwards.
        ApiClient.token = "stale"
        assertEquals(401, assertThrows(ApiClient.ApiException::class.java) { ApiClient.me() }.code)
        assertFalse(ApiClient.hasSession())
        // Cached GETs answer offline; others fail as connection errors.
        signUp("offline")
        // Initialized again after the second signUp, before the GET whose reply should be cached.
        ApiClient.initializeCache(RuntimeEnvironment.getApplication())
        ApiClient.createAccount(org.json.JSONObject().put("platform", "bilibili"))
        assertEquals(1, ApiClient.accounts().length())
        setInternet(false)
        // Offline, the same GET must still give the one-item list from the online call above.
        assertEquals(1, ApiClient.accounts().length())
        // me fails offline with IOException, and userError turns that into the connection message.
        assertEquals(ApiClient.userError(assertThrows(IOException::class.java) { ApiClient.me() }), "无法连接服务器")
        // Addresses are scrubbed from messages.
        assertEquals("服务 失败：服务 服务 服务",
            ApiClient.userError(Exception("https://service.example/x 失败：/api/v1/runs api.example.com 10.1.2.3:8443")))
    }
}
