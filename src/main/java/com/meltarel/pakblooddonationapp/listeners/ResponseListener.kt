/*
 * Callback that receives one successful response of type T.
 */
package com.meltarel.pakblooddonationapp.listeners

interface ResponseListener<T> {
    fun onSuccess(response: T)
}
