/*
 * Stand-in for WireGuard's tunnel library (com.wireguard.android.backend, its Android AAR is not
 * served): a named tunnel that hears its state changes.
 */
package com.wireguard.android.backend

interface Tunnel {

    fun getName(): String

    fun onStateChange(state: State)

    enum class State { DOWN, TOGGLE, UP }
}
