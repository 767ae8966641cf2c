/*
 * Deletes a file on a secondary storage volume through the Storage Access Framework by mapping its
 * filesystem path to a DocumentFile under the granted treeUri. deleteFile calls getDocumentFile.
 * That method canonicalizes the path and uses getExtSdCardFolder and getExtSdCardPaths to find the
 * volume root holding it. It then walks down from treeUri one path segment at a time. A failure at
 * any step yields null, and deleteFile then returns false rather than throwing.
 */
package com.fenremex.msecurity.util

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException

class SAFUtil(private val context: Context, private val treeUri: Uri) {
    fun deleteFile(file: File): Boolean {
        val documentFile = getDocumentFile(file)
        // A null document is only logged; the && then short-circuits, so delete() is never called
        // and false is returned.
        if (documentFile == null) Log.d("deleteThreatLog", "document is null")
        return documentFile != null && documentFile.delete()
    }

    private fun getDocumentFile(file: File): DocumentFile? {
        val canonicalPath: String
        try {
            canonicalPath = file.canonicalPath
        } catch (e: IOException) {
            Log.d("deleteThreatLog", "documentfile exception: " + e.message)
            e.printStackTrace()
            return null
        }
        val baseFolder = getExtSdCardFolder(file)
        if (baseFolder == null) {
            Log.d("deleteThreatLog", "baseFolder val is null")
            return null
        }
        // Drops the root and the separator after it, e.g. root /storage/ABCD-1234 and file
        // /storage/ABCD-1234/Download/a.apk give Download/a.apk; the walk assumes treeUri points
        // at that root.
        val relativePath = canonicalPath.substring(baseFolder.length + 1)
        var document = DocumentFile.fromTreeUri(
            context, treeUri
        )
        // Once findFile misses a segment, document stays null through every remaining segment.
        val parts = relativePath.split("\\/".toRegex()).toTypedArray()
        for (part in parts) {
            document = document?.findFile(part)
        }
        return document
    }

    private fun getExtSdCardFolder(file: File): String? {
        val extSdCardPaths = getExtSdCardPaths()
        for (path in extSdCardPaths) {
            try {
                if (file.canonicalPath.startsWith(path)) return path
            } catch (e: IOException) {
                e.printStackTrace()
                return null
            }
        }
        return null
    }

    private fun getExtSdCardPaths(): Array<String> {
        val paths: MutableList<String> = ArrayList()
        // Entries can be null for unavailable volumes; the entry equal to getExternalFilesDir
        // belongs to the primary volume and is skipped.
        for (file in context.getExternalFilesDirs("external")) {
            if (file != null && file != context.getExternalFilesDir("external")) {
                // Cutting at /Android/data leaves the volume root, e.g.
                // /storage/ABCD-1234/Android/data/pkg/files/external gives /storage/ABCD-1234.
                val index = file.absolutePath.lastIndexOf("/Android/data")
                if (index >= 0) {
                    var path = file.absolutePath.substring(0, index)
                    try {
                        path = File(path).canonicalPath
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    paths.add(path)
                }
            }
        }
        return paths.toTypedArray()
    }
}
