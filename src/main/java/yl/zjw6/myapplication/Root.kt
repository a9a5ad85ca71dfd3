package yl.zjw6.myapplication

import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import yl.zjw6.myapplication.api.ApiClient
import yl.zjw6.myapplication.data.SessionStore

/** The auth screen without a session, the main screen with one, and the server-unreachable banner. */
@Composable
internal fun Root() {
    val context = LocalContext.current
    val signedIn = remember { mutableStateOf(ApiClient.hasSession()) }
    val connectionFailed = remember { mutableStateOf(false) }
    val connectionWarning = remember { mutableStateOf(false) }
    val reconnectTick = remember { mutableIntStateOf(0) }
    DisposableEffect(Unit) {
        ApiClient.onConnectionFailure = {
            connectionFailed.value = true
            connectionWarning.value = true
        }
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        val callback = RootNetworkCallback(Handler(Looper.getMainLooper()), connectionFailed, connectionWarning, reconnectTick)
        connectivity.registerDefaultNetworkCallback(callback)
        RootConnectivityDisposable(this, connectivity, callback)
    }
    // The banner steps aside after a while; connectionFailed stays until a validated network.
    LaunchedEffect(connectionWarning.value) {
        if (connectionWarning.value) {
            delay(4000)
            connectionWarning.value = false
        }
    }
    Box(Modifier.fillMaxSize()) {
        if (signedIn.value) {
            MainScreen(reconnectTick.intValue) { signedIn.value = false }
        } else {
            AuthScreen { signedIn.value = true }
        }
        AnimatedVisibility(
            connectionWarning.value,
            Modifier.align(Alignment.TopCenter).padding(top = 48.dp),
            content = ComposableSingletons.unreachableServerBanner,
        )
    }
}

/** Log in or register; "忘记密码" opens the reset dialog. */
@Composable
internal fun AuthScreen(onSignedIn: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val isRegister = remember { mutableStateOf(false) }
    val user = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val emailCode = remember { mutableStateOf("") }
    val err = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val resetOpen = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Title(if (isRegister.value) "创建账号" else "欢迎回来")
        Field(user, if (isRegister.value) "用户名" else "用户名或邮箱")
        if (isRegister.value) {
            Field(email, "邮箱")
            CodeRow(emailCode, "邮箱验证码") { codeCooldown, sendingCode -> sendAuthVerificationCode(context, email, err, codeCooldown, sendingCode) }
        }
        Field(pass, "密码", password = true)
        ErrorText(err.value)
        Button(
            onClick = {
                busy.value = true
                err.value = ""
                scope.launch {
                    try {
                        withContext(Dispatchers.IO) { authSubmit(isRegister, user, email, pass, emailCode) }
                        SessionStore.save(context)
                        onSignedIn()
                    } catch (e: Exception) {
                        // A connection error shows no text here: the banner speaks for it.
                        err.value = if (ApiClient.isConnectionError(e)) "" else ApiClient.userError(e)
                    } finally {
                        busy.value = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) { Text(if (isRegister.value) "注册" else "登录") }
        TextButton(onClick = { isRegister.value = !isRegister.value; err.value = "" }) {
            Text(if (isRegister.value) "已有账号？去登录" else "没有账号？去注册")
        }
        TextButton(onClick = { resetOpen.value = true }) { Text("忘记密码") }
    }
    if (resetOpen.value) ResetPasswordDialog { resetOpen.value = false }
}

@Composable
private fun ResetPasswordDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    OverlayDialog("重置密码", onDismiss, { DialogOverlayDisposer() }, {
        Button(
            onClick = {
                busy.value = true
                scope.launch { resetPasswordAndClose(context, onDismiss, email, code, password, error, busy) }
            },
            enabled = !busy.value,
        ) { Text("重置") }
    }) {
        Field(email, "注册邮箱")
        CodeRow(code, "验证码") { cooldown, sending -> sendResetCode(context, email, error, cooldown, sending) }
        Field(password, "新密码", password = true)
        ErrorText(error.value)
    }
}

@Composable
internal fun Field(state: MutableState<String>, label: String, modifier: Modifier = Modifier.fillMaxWidth(), password: Boolean = false) {
    OutlinedTextField(
        state.value, { state.value = it }, modifier,
        label = { Text(label) },
        singleLine = true,
        shape = RoundedCornerShape(D.fieldRadius),
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
    )
}

@Composable
internal fun ErrorText(text: String) {
    if (text.isNotEmpty()) Text(text, color = D.bad, fontSize = 13.sp)
}

@Composable
internal fun Title(text: String) {
    Text(text, color = D.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun Card(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth().background(D.surface, RoundedCornerShape(D.cardRadius)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = D.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** A code field and its send button, which counts the cooldown down after a send. */
@Composable
internal fun CodeRow(code: MutableState<String>, label: String, send: suspend (cooldown: MutableIntState, sending: MutableState<Boolean>) -> Unit) {
    val scope = rememberCoroutineScope()
    val cooldown = remember { mutableIntStateOf(0) }
    val sending = remember { mutableStateOf(false) }
    LaunchedEffect(cooldown.intValue) {
        if (cooldown.intValue > 0) {
            delay(1000)
            cooldown.intValue -= 1
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Field(code, label, Modifier.weight(1f))
        TextButton(
            onClick = {
                sending.value = true
                scope.launch { send(cooldown, sending) }
            },
            enabled = !sending.value && cooldown.intValue == 0,
        ) { Text(if (cooldown.intValue > 0) "${cooldown.intValue}s" else "发送验证码") }
    }
}

/** A dialog that marks the overlay open while it shows; disposer makes the effect that clears it. */
@Composable
internal fun OverlayDialog(
    title: String,
    onDismiss: () -> Unit,
    disposer: () -> DisposableEffectResult,
    confirm: @Composable () -> Unit,
    dismissText: String? = "取消",
    content: @Composable ColumnScope.() -> Unit,
) {
    DisposableEffect(Unit) {
        dialogOverlayOpen.value = true
        disposer()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = confirm,
        dismissButton = dismissText?.let { { TextButton(onClick = onDismiss) { Text(it) } } },
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp), content = content) },
    )
}

internal class Loaded<T> {
    val data = mutableStateOf<T?>(null)
    val error = mutableStateOf("")
}

/** Loads off the main thread whenever a key changes; a lost session (401) returns to the auth screen. */
@Composable
internal fun <T> load(vararg keys: Any?, onSignedOut: () -> Unit, request: suspend () -> T): Loaded<T> {
    val context = LocalContext.current
    val loaded = remember { Loaded<T>() }
    LaunchedEffect(*keys) {
        try {
            loaded.data.value = withContext(Dispatchers.IO) { request() }
            loaded.error.value = ""
        } catch (e: Exception) {
            loaded.error.value = ApiClient.userError(e)
            if (!ApiClient.hasSession()) {
                SessionStore.save(context)
                onSignedOut()
            }
        }
    }
    return loaded
}
