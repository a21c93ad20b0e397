/*
 * Carries a message and an optional integer server code. The one-argument constructor sets
 * errorCode to null.
 */
package com.dalvaren.maoqiudaily.net.api

class ApiException(
    val errorCode: Int?,
    val errorMessage: String,
) : RuntimeException(errorMessage) {
    constructor(errorMessage: String) : this(null, errorMessage)

    override fun toString(): String = "ApiException(code=$errorCode, message=$errorMessage)"
}
