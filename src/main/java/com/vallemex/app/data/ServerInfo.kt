/*
 * Server address, ports and protocol, all nullable strings defaulting to null.
 */
package com.vallemex.app.data

data class ServerInfo(
    val url: String? = null,
    val port: String? = null,
    val https_port: String? = null,
    val server_protocol: String? = null,
)
