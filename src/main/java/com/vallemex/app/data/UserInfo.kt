package com.vallemex.app.data

/**
 * auth is 1 for a signed-in user; it may be absent.
 */
data class UserInfo(val auth: Int? = null)
