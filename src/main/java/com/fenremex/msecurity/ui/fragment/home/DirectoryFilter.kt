/*
 * Singleton predicate on File that accepts only entries that are directories.
 */
package com.fenremex.msecurity.ui.fragment.home

import java.io.File

internal object DirectoryFilter : Function1<File, Boolean> {
    override fun invoke(file: File) = file.isDirectory
}
