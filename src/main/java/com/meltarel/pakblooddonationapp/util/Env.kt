/*
 * Holds a mutable global flag for showing logs, off by default.
 */
package com.meltarel.pakblooddonationapp.util

class Env {

    companion object {
        var SHOW_LOGS = false
    }
}
