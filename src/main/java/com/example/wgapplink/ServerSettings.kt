package com.example.wgapplink

/** Server host, port and access token, as taken from an enrollment URI. */
data class ServerSettings(val host: String, val port: Int, val token: String) {
    val baseUrl: String get() = "https://$host:$port"
}
