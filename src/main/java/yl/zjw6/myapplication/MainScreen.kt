package yl.zjw6.myapplication

import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import yl.zjw6.myapplication.api.ApiClient
import yl.zjw6.myapplication.data.SessionStore

private val tabTitles = listOf("首页", "账号", "记录", "我的")

/** The four tabs over a bottom bar; the bar steps aside while a dialog is open. */
@Composable
internal fun MainScreen(reconnectTick: Int, onSignedOut: () -> Unit) {
    val tab = remember { mutableIntStateOf(0) }
    Box(Modifier.fillMaxSize()) {
        Box(Modifier.fillMaxSize().padding(bottom = 88.dp)) {
            when (tab.intValue) {
                0 -> HomeTab(reconnectTick, onSignedOut)
                1 -> AccountsTab(reconnectTick, onSignedOut)
                2 -> RunsTab(reconnectTick, onSignedOut)
                else -> MeTab(onSignedOut)
            }
        }
        if (!dialogOverlayOpen.value) {
            TabBar(tab.intValue, { tab.intValue = it }, Modifier.align(Alignment.BottomCenter).padding(16.dp))
        }
    }
    AppUpdateOffer()
    AppNotice()
}

/** Taps select a tab; dragging or flinging the bubble goes through LiquidGlassDragHandler. */
@Composable
private fun TabBar(tab: Int, onTab: (Int) -> Unit, modifier: Modifier) {
    val barWidth = remember { mutableIntStateOf(0) }
    val slotPx = barWidth.intValue / 4f
    val swiping = remember { mutableStateOf(false) }
    val dragCenterPx = remember { mutableFloatStateOf(0f) }
    val dragVelocity = remember { mutableFloatStateOf(0f) }
    val lastDragMs = remember { mutableStateOf(0L) }
    val visualTarget = remember { mutableIntStateOf(tab) }
    LaunchedEffect(tab) { visualTarget.intValue = tab }
    val settled = animateFloatAsState(slotPx * (visualTarget.intValue + 0.5f), label = "bubble")
    val bubbleCenter = remember { derivedStateOf { if (swiping.value) dragCenterPx.floatValue else settled.value } }
    val handler = LiquidGlassDragHandler(swiping, bubbleCenter, dragCenterPx, dragVelocity, lastDragMs, slotPx, tab, onTab, visualTarget)
    Box(
        modifier.fillMaxWidth().height(64.dp).testTag("tabBar")
            .background(D.surface, RoundedCornerShape(D.cardRadius))
            .onSizeChanged { barWidth.intValue = it.width }
            .pointerInput(tab, slotPx, handler),
    ) {
        Box(
            Modifier.offset { IntOffset((bubbleCenter.value - slotPx / 2).roundToInt(), 0) }
                .width(with(LocalDensity.current) { slotPx.toDp() }).fillMaxHeight()
                .background(D.accentSoft, RoundedCornerShape(D.cardRadius)),
        )
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            tabTitles.forEachIndexed { index, title ->
                Text(
                    title,
                    Modifier.weight(1f).fillMaxHeight().clickable { onTab(index) }.wrapContentHeight(),
                    color = if (index == tab) D.accentDeep else D.muted,
                    fontWeight = if (index == tab) FontWeight.Bold else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun TabColumn(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Title(title)
        content()
    }
}

private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

@Composable
internal fun HomeTab(reconnectTick: Int, onSignedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reload = remember { mutableIntStateOf(0) }
    val dashboard = load(reconnectTick, reload.intValue, onSignedOut = onSignedOut) { dashboardRequest() }
    TabColumn("你好，${ApiClient.username}") {
        ErrorText(dashboard.error.value)
        val data = dashboard.data.value
        if (data == null) {
            ComposableSingletons.overviewModuleSkeleton()
            ComposableSingletons.quickActionsModuleSkeleton()
            ComposableSingletons.accountsModuleSkeleton()
            ComposableSingletons.recentModuleSkeleton()
            return@TabColumn
        }
        Module(0, "概览") {
            val stats = data.optJSONObject("stats") ?: JSONObject()
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                listOf("accounts" to "账号", "runs" to "运行", "success" to "成功", "failed" to "失败").forEach { (key, label) ->
                    Text("$label ${stats.optInt(key)}", color = D.ink2)
                }
            }
        }
        Module(1, "快捷操作") {
            Button(onClick = {
                scope.launch {
                    try {
                        toast(context, withContext(Dispatchers.IO) { ApiClient.dailyRun() }.optString("message", "已开始运行"))
                        reload.intValue++
                    } catch (e: Exception) {
                        toast(context, ApiClient.userError(e))
                    }
                }
            }) { Text("立即运行全部") }
        }
        Module(2, "我的账号") { AccountRows(data.optJSONArray("accounts")) }
        Module(3, "最近运行") { RunRows(data.optJSONArray("recent")) }
    }
}

/** A dashboard module, revealed after its index's stagger. */
@Composable
private fun Module(index: Int, title: String, content: @Composable ColumnScope.() -> Unit) {
    val appeared = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { revealAfterDelay(index, appeared) }
    AnimatedVisibility(appeared.value, enter = fadeIn() + slideInVertically { it / 4 }) { Card(title, content) }
}

@Composable
private fun AccountRows(accounts: JSONArray?) {
    val list = accounts?.objects().orEmpty()
    if (list.isEmpty()) Text("还没有账号", color = D.muted)
    list.forEach { Text("${it.optString("display_name")} · ${it.optString("platform")}", color = D.ink2) }
}

@Composable
private fun RunRows(runs: JSONArray?) {
    val list = runs?.objects().orEmpty()
    if (list.isEmpty()) Text("暂无运行记录", color = D.muted)
    list.forEach { run ->
        val status = run.optString("status")
        Column {
            Row {
                Text(run.optString("display_name"), Modifier.weight(1f), color = D.ink, fontWeight = FontWeight.Bold)
                Text(
                    mapOf("success" to "成功", "failed" to "失败", "queued" to "排队中")[status] ?: status,
                    color = when (status) { "success" -> D.ok; "failed" -> D.bad; else -> D.muted },
                )
            }
            Text("${run.optString("created_at")} · ${run.optString("message")}", color = D.muted, fontSize = 12.sp)
        }
    }
}

@Composable
internal fun AccountsTab(reconnectTick: Int, onSignedOut: () -> Unit) {
    val reload = remember { mutableIntStateOf(0) }
    val accounts = load(reconnectTick, reload.intValue, onSignedOut = onSignedOut) { accountsList() }
    val queue = load(reconnectTick, reload.intValue, onSignedOut = onSignedOut) { accountsZeppQueue() }
    val adding = remember { mutableStateOf(false) }
    TabColumn("账号") {
        Button(onClick = { adding.value = true }) { Text("添加账号") }
        ErrorText(accounts.error.value)
        accounts.data.value?.let { Card("我的账号") { AccountRows(it) } }
        queue.data.value?.let { data ->
            Card("Zepp 排队") {
                data.optJSONArray("queue")?.objects()?.forEach {
                    Text("第 ${it.optInt("position")} 位 · ${it.optString("display_name")}", color = D.ink2)
                }
                Text("剩余加速 ${data.optInt("boosts_left")} 次", color = D.muted)
            }
        }
    }
    if (adding.value) {
        AddAccountDialog({ adding.value = false }) {
            adding.value = false
            reload.intValue++
        }
    }
}

/** Pick a platform, show its QR link, and poll every two seconds until the phone confirms. */
@Composable
private fun AddAccountDialog(onDismiss: () -> Unit, onAdded: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val platforms = load(Unit, onSignedOut = onDismiss) { platformsList() }
    val picked = remember { mutableStateOf("") }
    val qrState = remember { mutableStateOf("") }
    val qrUrl = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    LaunchedEffect(qrState.value) {
        while (qrState.value.isNotEmpty()) {
            delay(2000)
            try {
                if (withContext(Dispatchers.IO) { qrPollRequest(picked, qrState) }.optString("status") == "confirmed") {
                    toast(context, "账号已添加")
                    onAdded()
                    return@LaunchedEffect
                }
            } catch (e: Exception) {
                error.value = ApiClient.userError(e)
            }
        }
    }
    OverlayDialog("添加账号", onDismiss, { AccountsScreenDisposeEffect() }, {}) {
        if (qrUrl.value.isEmpty()) {
            ErrorText(platforms.error.value)
            platforms.data.value?.objects()?.forEach { platform ->
                TextButton(onClick = {
                    picked.value = platform.optString("key")
                    scope.launch {
                        try {
                            val started = withContext(Dispatchers.IO) { ApiClient.qrStart(picked.value, JSONObject()) }
                            qrUrl.value = started.optString("qr_url")
                            qrState.value = started.optString("state")
                        } catch (e: Exception) {
                            error.value = ApiClient.userError(e)
                        }
                    }
                }) { Text(platform.optString("name")) }
            }
        } else {
            Text("请用手机打开以下链接扫码登录，等待确认…", color = D.ink2)
            Text(qrUrl.value, color = D.blue, fontSize = 12.sp)
        }
        ErrorText(error.value)
    }
}

@Composable
internal fun RunsTab(reconnectTick: Int, onSignedOut: () -> Unit) {
    val runs = load(reconnectTick, onSignedOut = onSignedOut) { fetchRuns() }
    TabColumn("运行记录") {
        ErrorText(runs.error.value)
        runs.data.value?.let { Card("最近 50 次") { RunRows(it) } }
    }
}

/** Profile and node status, dark mode, log out and account deletion. */
@Composable
internal fun MeTab(onSignedOut: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val refreshing = remember { mutableStateOf(false) }
    val nodeOnline = remember { mutableStateOf(false) }
    val nodeDetail = remember { mutableStateOf("") }
    val email = remember { mutableStateOf(ApiClient.email) }
    val refresh = remember { RefreshProfileAction(refreshing, scope, nodeOnline, nodeDetail, context, email) }
    val deleteOpen = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { refresh() }
    TabColumn(ApiClient.username) {
        Card("账户") {
            Text("邮箱：${email.value}", color = D.ink2)
            Text("角色：${ApiClient.role}", color = D.ink2)
            Text("节点：${nodeDetail.value.ifEmpty { "未检测" }}", color = if (nodeOnline.value) D.ok else D.bad)
            Button(onClick = refresh, enabled = !refreshing.value) { Text(if (refreshing.value) "刷新中…" else "刷新") }
        }
        Card("外观") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("深色模式", Modifier.weight(1f), color = D.ink)
                Switch(appDarkMode.value, { sessionDarkOverride.value = !appDarkMode.value })
            }
        }
        Button(
            onClick = {
                scope.launch {
                    withContext(Dispatchers.IO) { ApiClient.logout() }
                    SessionStore.save(context)
                    onSignedOut()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("退出登录") }
        TextButton(onClick = { deleteOpen.value = true }) { Text("注销账号", color = D.bad) }
    }
    if (deleteOpen.value) {
        DeleteAccountDialog({ deleteOpen.value = false }) {
            SessionStore.save(context)
            onSignedOut()
        }
    }
}

@Composable
private fun DeleteAccountDialog(onDismiss: () -> Unit, onDeleted: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val code = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    OverlayDialog("注销账号", onDismiss, { DeleteAccountDialogDisposer() }, {
        Button(
            onClick = {
                deleting.value = true
                scope.launch { deleteAccount(context, onDeleted, code, error, deleting) }
            },
            enabled = !deleting.value,
            colors = ButtonDefaults.buttonColors(containerColor = D.bad),
        ) { Text("确认注销") }
    }) {
        Text("账号及全部数据将被删除。验证码将发送至 ${ApiClient.email}", color = D.ink2)
        CodeRow(code, "验证码") { cooldown, sending -> sendDeleteCode(context, ApiClient.email, error, cooldown, sending) }
        ErrorText(error.value)
    }
}

/** Each shows at most once while the app runs. */
internal val appUpdateShown = mutableStateOf(false)
internal val appNoticeShown = mutableStateOf(false)

/** Asks the service for a newer version and offers it in a dialog. */
@Composable
internal fun AppUpdateOffer() {
    val context = LocalContext.current
    val offer = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(Unit) {
        if (appUpdateShown.value) return@LaunchedEffect
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        val answer = runCatching {
            withContext(Dispatchers.IO) { appUpdateRequest(info.versionName.orEmpty(), info.longVersionCode) }
        }.getOrNull()
        if (answer != null && answer.optBoolean("update") && answer.optLong("code") > info.longVersionCode) {
            appUpdateShowOnce(appUpdateShown)
            offer.value = answer
        }
    }
    offer.value?.let { AppUpdateDialog(it) { offer.value = null } }
}

@Composable
private fun AppUpdateDialog(offer: JSONObject, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val downloading = remember { mutableStateOf(false) }
    val downloadedApk = remember { mutableStateOf<File?>(null) }
    val status = remember { mutableStateOf("") }
    val progress = remember { mutableStateOf(0) }
    val mainHandler = remember { Handler(Looper.getMainLooper()) }
    lateinit var launcher: ManagedActivityResultLauncher<Intent, ActivityResult>
    val update = {
        appUpdateStartAction(scope, downloading, downloadedApk, context, status, launcher, progress, offer.optString("url"), mainHandler)
    }
    // Back from the permission screen, the downloaded file installs.
    launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { update() }
    val confirm = @Composable { Button(onClick = update, enabled = !downloading.value) { Text("更新") } }
    OverlayDialog("发现新版本 ${offer.optString("version")}", onDismiss, { AppUpdateDialogDisposeEffect() }, confirm, "稍后") {
        Text(offer.optString("notes"), color = D.ink2)
        if (downloading.value) LinearProgressIndicator({ progress.value / 100f })
        if (status.value.isNotEmpty()) Text(status.value, color = D.muted)
    }
}

/** The service's notice, when it has a title. */
@Composable
internal fun AppNotice() {
    val notice = remember { mutableStateOf<JSONObject?>(null) }
    LaunchedEffect(Unit) {
        if (appNoticeShown.value) return@LaunchedEffect
        val answer = runCatching { withContext(Dispatchers.IO) { appNoticeRequest() } }.getOrNull()?.optJSONObject("notice")
        if (!answer?.optString("title").isNullOrEmpty()) {
            appNoticeShown.value = true
            notice.value = answer
        }
    }
    val shown = notice.value ?: return
    val close = { notice.value = null }
    OverlayDialog(shown.optString("title"), close, { DialogOverlayDisposer() }, { TextButton(onClick = close) { Text("知道了") } }, null) {
        Text(shown.optString("content"), color = D.ink2)
    }
}
