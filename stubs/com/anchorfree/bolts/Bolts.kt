/*
 * Stand-in for the maker's bolts fork (com.anchorfree.bolts, not served): type aliases of the served
 * com.parse.bolts classes, which do the real work.
 */
package com.anchorfree.bolts

typealias Task<T> = bolts.Task<T>

typealias CancellationTokenSource = bolts.CancellationTokenSource
