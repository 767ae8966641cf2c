/*
 * Fills the directory list from a fixed set of common mount points. It then adds the storage root
 * of every external files directory of the app, and finally the root of the primary one.
 */
package com.fenremex.msecurity.service.core.directory

import android.content.Context

import com.fenremex.msecurity.util.Utils

import java.io.File

class HCDirectoryList(context: Context) : DirectoryList(context){

    init {

        //common storage mount points
        val defaultDirs = arrayOf(
                        "/storage/emulated/0/",
                        "/storage/sdcard1/",
                        "/mnt/sdcard2/",
                        "/mnt/extSdCard/")
        defaultDirs.forEach { directory ->
            Utils.addUniqueDir(outputList, File(directory))
        }

        for (additionalDir in context.getExternalFilesDirs(null)) {
            // Roots that Utils.getStorageRootFolder returns as null are skipped. Entries of
            // getExternalFilesDirs may themselves be null and are passed to it as they are.
            val storageRootFolder = Utils.getStorageRootFolder(additionalDir)
            if (storageRootFolder != null) {
                Utils.addUniqueDir(outputList, File(storageRootFolder))
            }
        }

        val storageRootFolder = Utils.getStorageRootFolder(context.getExternalFilesDir(null))
        if (storageRootFolder != null)
            Utils.addUniqueDir(outputList, File(storageRootFolder))
    }
}
