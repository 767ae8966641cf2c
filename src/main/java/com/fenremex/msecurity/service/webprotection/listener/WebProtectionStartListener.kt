package com.fenremex.msecurity.service.webprotection.listener

/**
 * Callback that starts web protection for the requesting screen.
 */
interface WebProtectionStartListener {
    /**
     * @param isMain = return boolean value whether the fragment which requested is Main
     * fragment or not
     */
    fun startWebProtection(isMain: Boolean)
}
