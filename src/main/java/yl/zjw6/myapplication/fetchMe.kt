/*
 * Returns whatever ApiClient.me yields, suspending until that call finishes.
 */
package yl.zjw6.myapplication

import yl.zjw6.myapplication.api.ApiClient

internal suspend fun fetchMe() = ApiClient.me()
