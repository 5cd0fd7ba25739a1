/*
 * Exception that carries an integer status beside its message, both readable as properties when
 * caught.
 */
package com.rallelio.staging

class ApiException(val status: Int, override val message: String) : Exception(message)
