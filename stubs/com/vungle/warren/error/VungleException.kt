/* Stand-in for the Vungle ads SDK's error. */
package com.vungle.warren.error

class VungleException(message: String) : Exception(message)
