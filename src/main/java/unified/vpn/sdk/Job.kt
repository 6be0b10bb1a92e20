/*
 * Declares one operation, cancel, for work that can be stopped.
 */
package unified.vpn.sdk

interface Job {
    fun cancel()
}
