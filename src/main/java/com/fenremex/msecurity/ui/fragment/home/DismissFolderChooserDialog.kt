/*
 * Singleton callback that dismisses the MaterialDialog passed to it, for the folder chooser.
 */
package com.fenremex.msecurity.ui.fragment.home

import com.afollestad.materialdialogs.MaterialDialog

internal object DismissFolderChooserDialog : Function1<MaterialDialog, Unit> {
    override fun invoke(dialog: MaterialDialog) {
        dialog.dismiss()
    }
}
