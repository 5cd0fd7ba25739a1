/*
 * Pairs a religion code with its display label string.
 */
package com.rallelio.staging

data class ReligionOption(val code: String, val label: String)
