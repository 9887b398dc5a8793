/*
 * Category record whose fields all have defaults, so Category() gives empty ids and a null parent.
 */
package com.vallemex.app.data

data class Category(
    val category_id: String = "",
    val category_name: String = "",
    val parent_id: Int? = null,
)
