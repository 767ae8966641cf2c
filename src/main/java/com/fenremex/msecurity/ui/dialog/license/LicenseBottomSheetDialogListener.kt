/*
 * Host callbacks for starting an activity and handling a successful license.
 */
package com.fenremex.msecurity.ui.dialog.license

interface LicenseBottomSheetDialogListener {

    fun onStartActivityListener(zVersion: String)

    fun handleLicenseSuccess()

}
