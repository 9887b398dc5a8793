/*
 * Holds an account's name, server, username and password as immutable values with value equality.
 */
package com.vallemex.app.data

data class Account(val name: String, val server: String, val username: String, val password: String)
