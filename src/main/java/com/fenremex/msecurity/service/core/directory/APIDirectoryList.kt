/*
 * Builds the list of storage roots to scan from the app's external files directories, taking each
 * one's storage root and falling back to the primary external storage when none is found. Its
 * eliminateDuplicates rebuilds the list against a reference list. There it prefers a reference
 * directory that already contains an external files directory over that directory's own root.
 */
package com.fenremex.msecurity.service.core.directory

import android.content.Context
import android.os.Environment

import androidx.core.content.ContextCompat

import com.fenremex.msecurity.util.Utils

import java.io.File
import java.util.Queue

class APIDirectoryList(context: Context) : DirectoryList(context) {

    /**
     * Declared before the init block, so it is already filled when that block runs. Entries can be
     * null for storage that is not available, and both passes skip them.
     */
    private var externalStorageDirs: Array<File?> = ContextCompat.getExternalFilesDirs(context, null)

     init {
        this.context = context

        for (dir in externalStorageDirs) {
            var targetDir: String? = null

            if (dir != null) {
                targetDir = Utils.getStorageRootFolder(dir)
            }

            if (targetDir != null && targetDir != "/") {
                Utils.addUniqueDir(outputList, File(targetDir))
            }
        }

        if (outputList.isEmpty()) {
            Utils.addUniqueDir(outputList, Environment.getExternalStorageDirectory())
        }
    }

    override fun eliminateDuplicates(referenceList: Queue<File>) {
        var processingExternalDir: Boolean

        outputList.clear()

        for (processingDir in externalStorageDirs) {
            if (processingDir != null) {
                processingExternalDir = false

                for (referenceDir in referenceList) {
                    // This is a prefix match on absolute paths. For
                    // /storage/emulated/0/Android/data/x/files and a reference
                    // /storage/emulated/0, the reference directory is added and the search stops
                    // at that first match.
                    if (processingDir.absolutePath.startsWith(referenceDir.absolutePath)) {
                        Utils.addUniqueDir(outputList, referenceDir)

                        processingExternalDir = true
                        break
                    }
                }

                if (!processingExternalDir) {
                    val targetDir = Utils.getStorageRootFolder(processingDir)

                    if (targetDir != null && targetDir != "/") {
                        Utils.addUniqueDir(outputList, File(targetDir))
                    }
                }
            }
        }

        if (outputList.isEmpty()) {
            Utils.addUniqueDir(outputList, Environment.getExternalStorageDirectory())
        }
    }
}
