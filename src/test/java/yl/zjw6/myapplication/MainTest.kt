/*
 * Robolectric tests of the signed-in app: tabs, home numbers, adding accounts, runs, the profile
 * screen, update and notice dialogs, and ApiClient's account calls. Each test signs up a fresh
 * user, so startApp opens on the main screen. It then drives the UI, or calls ApiClient directly,
 * and checks the screen or ServiceStandIn. Tests that depend on the update or notice dialogs reset
 * their shown flags first, and restoreTheService puts the offered code and notice back after each
 * test.
 */
package yl.zjw6.myapplication

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import example.service.ServiceStandIn
import java.io.File
import java.net.URL
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import yl.zjw6.myapplication.api.ApiClient
import yl.zjw6.myapplication.data.SessionStore

@RunWith(RobolectricTestRunner::class)
class MainTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Creates a bilibili account through ApiClient, skipping the UI, and returns its id;
     * ServiceStandIn finishes runs of such accounts at once.
     */
    private fun addAccount(name: String) =
        ApiClient.createAccount(JSONObject().put("platform", "bilibili").put("display_name", name)).getLong("id")

    @Test
    fun tabsFollowTapsAndSwipesOnTheBar() {
        signUp("tabby")
        rule.show(startApp())
        rule.onNodeWithText("账号").performClick()
        rule.waitForText("添加账号")
        // From the bubble on tab 1 to the last slot.
        rule.onNodeWithTag("tabBar").performTouchInput {
            // The swipe takes 300 ms at mid-height, from 37.5% to 90% of the bar's width. With
            // four equal slots, 0.375 is the centre of the second one (1.5 / 4) and 0.9 lies in
            // the fourth.
            swipe(Offset(width * 0.375f, centerY), Offset(width * 0.9f, centerY), 300)
        }
        // The log-out button sits on the last tab (see logOutReturnsToTheAuthScreenForGood), so
        // finding it proves the swipe moved there.
        rule.waitForText("退出登录")
    }

    @Test
    fun homeShowsTheNumbersAndRunsAllNow() {
        signUp("homer")
        addAccount("主号")
        rule.show(startApp())
        // The numbers come from the service: one account and, before any run, zero runs.
        rule.waitForText("账号 1")
        rule.onNodeWithText("运行 0").assertExists()
        rule.onNodeWithText("立即运行全部").performClick()
        // The bilibili run finishes at once on ServiceStandIn, so the count rises to 1 and that
        // run's done message appears.
        rule.waitForText("运行 1")
        rule.waitForText("运行完成")
    }

    @Test
    fun addAnAccountByQr() {
        signUp("scanner")
        rule.show(startApp())
        rule.onNodeWithText("账号").performClick()
        rule.onNodeWithText("添加账号").performClick()
        rule.waitForText("哔哩哔哩")
        rule.onNodeWithText("哔哩哔哩").performClick()
        rule.waitForText("/qr/scan")
        // The phone scans the code.
        URL(rule.onNodeWithText("/qr/scan", substring = true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text).readText()
        // No display name was given, so ServiceStandIn names the account after the platform
        // followed by 账号.
        rule.waitForText("哔哩哔哩 账号 · bilibili")
    }

    @Test
    fun runsTabListsTheRuns() {
        signUp("runner")
        // The run exists before launch, so the runs tab can only show it by loading it from the
        // service.
        ApiClient.runAccount(addAccount("跑步号"))
        rule.show(startApp())
        rule.onNodeWithText("记录").performClick()
        rule.waitForText("运行完成")
        rule.onNodeWithText("跑步号").assertExists()
    }

    /**
     * Returns the email because some tests need it to find the mailed code in the outbox.
     */
    private fun openMe(name: String): String {
        val email = signUp(name)
        rule.show(startApp())
        rule.onNodeWithText("我的").performClick()
        return email
    }

    @Test
    fun refreshShowsTheServiceEmailAndTheNode() {
        signUp("meg")
        // A wrong email is saved locally, so the right one can only appear on screen by being
        // fetched from the service.
        ApiClient.email = "stale@mail.example"
        SessionStore.save(RuntimeEnvironment.getApplication())
        rule.show(startApp())
        rule.onNodeWithText("我的").performClick()
        rule.waitForText("邮箱：meg@mail.example")
        // waitForText matches substrings, so any on-screen text containing ms satisfies this.
        rule.waitForText("ms")
    }

    @Test
    fun darkSwitchFlipsTheMode() {
        openMe("dusk")
        val before = appDarkMode.value
        // onNode fails unless exactly one toggleable node is on screen.
        rule.onNode(isToggleable()).performClick()
        rule.waitUntil { appDarkMode.value != before }
        // The override has to outlive the activity, so it is checked after a second MainActivity
        // has been set up.
        Robolectric.buildActivity(MainActivity::class.java).setup(Bundle()) // a rotation recreates it
        assertEquals(!before, sessionDarkOverride.value)
    }

    @Test
    fun logOutReturnsToTheAuthScreenForGood() {
        openMe("leaver")
        rule.onNodeWithText("退出登录").performClick()
        rule.waitForText("欢迎回来")
        // The test expects a fresh start to find no session, so the log-out must have reached
        // preferences, not only memory.
        startApp()
        assertFalse(ApiClient.hasSession())
    }

    @Test
    fun deleteNeedsTheMailedCode() {
        val email = openMe("dora")
        rule.onNodeWithText("注销账号").performClick()
        rule.onNodeWithText("发送验证码").performClick()
        rule.waitUntil(10_000) { ServiceStandIn.outbox.containsKey("delete:$email") }
        // The wrong code must be refused with the service's message while the user still exists,
        // so the real code can be tried next.
        rule.onNodeWithText("验证码").performTextInput("wrong")
        rule.onNodeWithText("确认注销").performClick()
        rule.waitForText("验证码错误或已过期")
        // Replacement, not input, because input would add to the wrong code already in the field.
        rule.onNodeWithText("验证码").performTextReplacement(ServiceStandIn.outbox.getValue("delete:$email"))
        rule.onNodeWithText("确认注销").performClick()
        rule.waitForText("欢迎回来")
        // The deleted user can no longer log in; the test expects ApiException.
        assertThrows(ApiClient.ApiException::class.java) { ApiClient.login("dora", "secret1") }
    }

    /**
     * Runs after every test and resets the offered code to 1 and the notice to empty, because the
     * update and notice tests change them on the shared ServiceStandIn object.
     */
    @After
    fun restoreTheService() {
        ServiceStandIn.latestCode = 1
        ServiceStandIn.notice = JSONObject()
    }

    @Test
    fun updateDownloadsAsksForInstallRightsThenInstalls() {
        // Raised to 2 so that app/update offers an update to this client. At the default of 1,
        // noticeShowsOnceAndNoUpdateWithoutANewerCode sees no offer.
        ServiceStandIn.latestCode = 2
        // Cleared so an earlier test that showed the dialog cannot suppress it here.
        appUpdateShown.value = false
        signUp("updater")
        val activity = startApp()
        rule.show(activity)
        rule.waitForText("发现新版本")
        rule.onNodeWithText("更新").performClick()
        val shadow = shadowOf(activity)
        // Each poll drains the main looper, so queued main-thread work after the download can
        // start the permission request within the 10 s wait.
        rule.waitUntil(10_000) { idleMain(); shadow.peekNextStartedActivityForResult() != null }
        val permission = shadow.peekNextStartedActivityForResult().intent
        // The first request is for the unknown-sources right, not for the install itself.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, permission.action)
        // The downloaded file must match ServiceStandIn.apk byte for byte.
        assertArrayEquals(ServiceStandIn.apk, File(activity.cacheDir, "updates/update.apk").readBytes())
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // receiveResult looks up the request code this Intent was started with and calls
        // onActivityResult, which hands the result to the launcher registered under that code.
        shadow.receiveResult(permission, Activity.RESULT_OK, null)
        // nextStartedActivity pops started intents in order and gives null at the end. first skips
        // those that are not ACTION_VIEW, and it fails if no install intent was started.
        val install = generateSequence { shadow.nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        // getUriForFile builds this from the content scheme, the provider authority, and updates/
        // followed by the file's path under cache/updates.
        assertEquals("content://yl.zjw6.myapplication.fileprovider/updates/update.apk", install.dataString)
    }

    @Test
    fun noticeShowsOnceAndNoUpdateWithoutANewerCode() {
        appUpdateShown.value = false
        appNoticeShown.value = false
        // A non-empty notice makes app/notice serve it; restoreTheService empties it again
        // afterwards.
        ServiceStandIn.notice = JSONObject().put("title", "维护通知").put("content", "今晚维护")
        signUp("reader")
        rule.show(startApp())
        rule.waitForText("今晚维护")
        rule.onNodeWithText("知道了").performClick()
        rule.onNodeWithText("维护通知").assertDoesNotExist()
        // latestCode stays at 1 here, so no update dialog may appear.
        rule.onNodeWithText("发现新版本", substring = true).assertDoesNotExist()
        assertTrue(appNoticeShown.value)
    }

    @Test
    fun apiClientAccountCallsChangeTheService() {
        signUp("api")
        // A zepp account, so on ServiceStandIn its runs wait in the zepp queue instead of
        // finishing.
        val id = ApiClient.createAccount(JSONObject().put("platform", "zepp").put("display_name", "步数")).getLong("id")
        ApiClient.renameAccount(id, "改名")
        ApiClient.rebindCredentials(id, JSONObject().put("token", "t"))
        ApiClient.postOptions(id, JSONObject().put("steps", 20000))
        // This stores 07:30, weekdays 1 and 3, and enabled false; the checks below read them back.
        ApiClient.saveSchedule(id, "07:30", listOf("1", "3"), false)
        ApiClient.getAccount(id).let {
            assertEquals("改名", it.getString("display_name"))
            // ServiceStandIn stores only when credentials were rebound, so their presence is all
            // there is to check.
            assertTrue(it.has("credentials_at"))
            assertEquals(20000, it.getJSONObject("options").getInt("steps"))
            assertEquals("07:30", it.getString("schedule_time"))
            assertFalse(it.getBoolean("enabled"))
        }
        ApiClient.runAccount(id)
        // Two runs queue in order. Boosting the second moves it to the front, so queue[0] is that
        // run and boosts_left drops from 3 to 2.
        val second = ApiClient.runAccount(id).getLong("id")
        ApiClient.useZeppBoost(second)
        ApiClient.zeppQueue().let {
            assertEquals(second, it.getJSONArray("queue").getJSONObject(0).getLong("run_id"))
            assertEquals(2, it.getInt("boosts_left"))
        }
        // Only enabled accounts run daily, and saveSchedule disabled the only one, so the count is
        // 0.
        assertEquals(0, ApiClient.dailyRun().getInt("count"))
        ApiClient.clearRuns()
        // Clearing runs also removes this user's entries from the zepp queue.
        assertEquals(0, ApiClient.runs().length())
        ApiClient.baiduLogin(JSONObject())
        ApiClient.acfunLogin(JSONObject())
        ApiClient.deleteAccount(id)
        // Each of the two logins adds an account for its platform. Once the zepp account is
        // deleted, the list holds exactly baidu then acfun, in insertion order.
        assertEquals(listOf("baidu", "acfun"), ApiClient.accounts().let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("platform") } })
        ApiClient.changePassword("secret1", "changed1")
        ApiClient.logout()
        // The change is proved by logging in with the new password after the log-out.
        ApiClient.login("api", "changed1")
    }
}
