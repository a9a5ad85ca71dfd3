package yl.zjw6.myapplication

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import yl.zjw6.myapplication.api.ApiClient
import yl.zjw6.myapplication.data.SessionStore

/** Reloads the user's email and measures the node; a second tap while busy does nothing. */
internal fun refreshProfile(
    refreshing: MutableState<Boolean>,
    scope: CoroutineScope,
    nodeOnline: MutableState<Boolean>,
    nodeDetail: MutableState<String>,
    context: Context,
    email: MutableState<String>
) {
    if (refreshing.value) return
    refreshing.value = true
    scope.launch {
        try {
            val user = withContext(Dispatchers.IO) { fetchMe() }.optJSONObject("user")
            ApiClient.email = user?.optString("email", ApiClient.email) ?: ApiClient.email
            email.value = ApiClient.email
            SessionStore.save(context)
            nodeDetail.value = withContext(Dispatchers.IO) { checkNodeLatency() }
            nodeOnline.value = true
        } catch (e: Exception) {
            nodeOnline.value = false
            toast(context, ApiClient.userError(e))
        } finally {
            refreshing.value = false
        }
    }
}
