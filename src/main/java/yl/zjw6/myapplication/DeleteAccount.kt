/*
 * Runs the delete request on the IO dispatcher. If it succeeds, it shows a toast and then calls
 * onDeleted. Any exception fills error instead.
 */
package yl.zjw6.myapplication

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun deleteAccount(
    context: Context,
    onDeleted: () -> Unit,
    code: MutableState<String>,
    error: MutableState<String>,
    deleting: MutableState<Boolean>
) {
    try {
        withContext(Dispatchers.IO) {
            deleteAccountRequest(code)
        }
        toast(context, "账号及数据已注销")
        onDeleted()
    } catch (e: Exception) {
        // Connection failures leave the error text empty
        error.value = if (ApiClient.isConnectionError(e)) "" else ApiClient.userError(e)
    } finally {
        // This runs on success and failure alike, so the caller's deleting flag is reset either
        // way.
        deleting.value = false
    }
}
