/*
 * Abstracts installer access; returnedFromInstaller does nothing unless an implementation
 * overrides it.
 */
package tv.tornelia.app

internal interface TvUpdateInstaller {
    fun allowed(): Boolean

    fun openInstaller(update: TvVerifiedUpdate): Boolean

    fun openPermissionSettings(): Boolean

    fun returnedFromInstaller() = Unit
}
