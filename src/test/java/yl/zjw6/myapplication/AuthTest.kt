/*
 * Robolectric UI tests of the sign-in, register and reset screens, driven through
 * createComposeRule with ServiceStandIn as the backend. Mailed codes are read from
 * ServiceStandIn's outbox, keyed "purpose:email". A test that must start on the auth screen signs
 * its user out first.
 */
package yl.zjw6.myapplication

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import example.service.ServiceStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yl.zjw6.myapplication.api.ApiClient
import yl.zjw6.myapplication.data.SessionStore

@RunWith(RobolectricTestRunner::class)
class AuthTest {
    @get:Rule val rule = createComposeRule()

    /**
     * signUp leaves a saved session, so this logs out and saves again, and the next startApp reads
     * the logged-out state. It returns the user's email.
     */
    private fun signedOutUser(name: String): String = signUp(name).also {
        ApiClient.logout()
        SessionStore.save(RuntimeEnvironment.getApplication())
    }

    /**
     * Fields are found by their label text. performTextInput adds to what a field holds, which is
     * why the retry below uses performTextReplacement for the password.
     */
    private fun logIn(login: String, password: String) {
        rule.onNodeWithText("用户名或邮箱").performTextInput(login)
        rule.onNodeWithText("密码").performTextInput(password)
        rule.onNodeWithText("登录").performClick()
    }

    @Test
    fun loginRefusesAWrongPasswordAndSignsInWithTheRightOne() {
        signedOutUser("alice")
        val activity = startApp()
        rule.show(activity)
        logIn("alice", "wrong-password")
        // The wrong password must bring up the service's error text before the retry.
        rule.waitForText("用户名或密码错误")
        rule.onNodeWithText("密码").performTextReplacement("secret1")
        rule.onNodeWithText("登录").performClick()
        rule.waitForText("首页")
    }

    @Test
    fun registerWithTheMailedCodeKeepsTheSession() {
        val activity = startApp()
        rule.show(activity)
        rule.onNodeWithText("没有账号？去注册").performClick()
        rule.onNodeWithText("用户名").performTextInput("bob")
        rule.onNodeWithText("邮箱").performTextInput("bob@mail.example")
        rule.onNodeWithText("发送验证码").performClick()
        // The code never leaves the process; the test waits up to 10 s for the send to reach the
        // outbox under register and the email.
        rule.waitUntil(10_000) { ServiceStandIn.outbox.containsKey("register:bob@mail.example") }
        // Waiting until no node reads the send label means the reply has reached the screen, not
        // only the outbox, before the code is typed.
        rule.waitUntil { rule.onAllNodesWithText("发送验证码").fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("邮箱验证码").performTextInput(ServiceStandIn.outbox.getValue("register:bob@mail.example"))
        rule.onNodeWithText("密码").performTextInput("secret1")
        rule.onNodeWithText("注册").performClick()
        rule.waitForText("首页")
        // Only the in-memory session is cleared. A fresh start must then find it again, which
        // proves it came back from preferences.
        ApiClient.clearSession()
        startApp()
        assertTrue(ApiClient.hasSession())
        assertEquals("bob", ApiClient.username)
    }

    @Test
    fun resetPasswordThenLogInWithTheNewOne() {
        val email = signedOutUser("carol")
        val activity = startApp()
        rule.show(activity)
        rule.onNodeWithText("忘记密码").performClick()
        rule.onNodeWithText("注册邮箱").performTextInput(email)
        rule.onNodeWithText("发送验证码").performClick()
        rule.waitUntil(10_000) { ServiceStandIn.outbox.containsKey("reset:$email") }
        rule.onNodeWithText("验证码").performTextInput(ServiceStandIn.outbox.getValue("reset:$email"))
        rule.onNodeWithText("新密码").performTextInput("renewed1")
        rule.onNodeWithText("重置").performClick()
        // The test takes the reset dialog closing as the end of the reset, and only then logs in
        // with the new password.
        rule.waitUntil(10_000) { !dialogOverlayOpen.value }
        logIn(email, "renewed1")
        rule.waitForText("首页")
    }
}
