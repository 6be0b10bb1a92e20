/*
 * Stand-in for the maker's toolkit (com.anchorfree.toolkit, not served): the one helper this
 * transport calls.
 */
package com.anchorfree.toolkit.utils

object ObjectHelper {

    @JvmStatic
    fun <T> requireNonNull(value: T?): T {
        return value ?: throw NullPointerException("value must not be null")
    }
}
