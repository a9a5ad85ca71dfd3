/*
 * Resolves the node host, times one health request, and returns host, first resolved address and
 * latency as one line of text.
 */
package yl.zjw6.myapplication

import java.net.InetAddress
import java.net.URI
import yl.zjw6.myapplication.api.ApiClient

internal suspend fun checkNodeLatency(): String {
    val host = URI("https://node.example").host
    val ip = InetAddress.getAllByName(host).firstOrNull()?.hostAddress ?: "未解析"
    val startedAt = System.nanoTime()
    ApiClient.health()
    // Integer division truncates, so 2,999,999 ns reports 2ms.
    val latency = (System.nanoTime() - startedAt) / 1_000_000
    return "$host → $ip · ${latency}ms"
}
