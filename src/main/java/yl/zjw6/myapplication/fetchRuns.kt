/*
 * Requests runs from ApiClient with a fixed argument of 50 and returns the result.
 */
package yl.zjw6.myapplication

import yl.zjw6.myapplication.api.ApiClient

internal suspend fun fetchRuns() = ApiClient.runs(50)
