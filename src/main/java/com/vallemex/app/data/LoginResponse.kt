/*
 * Pairs optional user and server details; either may be null.
 */
package com.vallemex.app.data

data class LoginResponse(
    val user_info: UserInfo? = null,
    val server_info: ServerInfo? = null,
)
