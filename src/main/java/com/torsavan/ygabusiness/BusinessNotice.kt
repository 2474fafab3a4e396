/*
 * Holds one notice's identifier, title, body and date as plain strings.
 */
package com.torsavan.ygabusiness

data class BusinessNotice(
    val id: String,
    val title: String,
    val body: String,
    val date: String
)
