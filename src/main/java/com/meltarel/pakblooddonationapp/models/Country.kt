/*
 * A country's name paired with its dial code, such as "+92".
 */
package com.meltarel.pakblooddonationapp.models

data class Country(val name: String, val dialCode: String)
