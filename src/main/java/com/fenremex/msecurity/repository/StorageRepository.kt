/*
 * Gathers storage directories from several DirectoryList sources chosen by SDK level, and lists or
 * deletes files under them. getAvailableStorageDirs rebuilds the storageList field on each call.
 * It takes the HC results first, then calls eliminateDuplicates with the queue and appends the XML
 * results, and on KitKat or later it returns the API source's list instead. getAllFilesPathsOfDirs
 * walks each returned directory and flattens the file paths into one list.
 */
package com.fenremex.msecurity.repository

import android.content.Context
import android.os.Build
import android.util.Log
import com.fenremex.msecurity.service.core.directory.APIDirectoryList
import com.fenremex.msecurity.service.core.directory.DirectoryList
import com.fenremex.msecurity.service.core.directory.HCDirectoryList
import com.fenremex.msecurity.service.core.directory.XmlDirectoryList
import java.io.File
import java.io.Serializable
import java.util.ArrayList
import java.util.LinkedList
import java.util.Queue
import org.apache.commons.io.FileUtils
import org.apache.commons.io.filefilter.DirectoryFileFilter
import org.apache.commons.io.filefilter.RegexFileFilter

class StorageRepository(val context: Context) : Serializable {

    /**
     * A field, started afresh on each call.
     */
    private var storageList: Queue<File> = LinkedList()

    fun getAvailableStorageDirs(): Queue<File>{
        storageList = LinkedList()
        val sdk = Build.VERSION.SDK_INT
        // The HC list is gathered on every SDK level.
        val dirs : DirectoryList = HCDirectoryList(context)
        storageList.addAll(dirs.getDirectoryList())

        if (sdk >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Any exception from the XML source is printed and ignored, and the method goes on
            // with whatever the queue holds.
            try {
                val xmlDirectoryList: DirectoryList = XmlDirectoryList(context)
                xmlDirectoryList.eliminateDuplicates(storageList)
                storageList.addAll(xmlDirectoryList.getDirectoryList())
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        if (sdk >= Build.VERSION_CODES.KITKAT) {
            val dirList: DirectoryList = APIDirectoryList(context)
            dirList.eliminateDuplicates(storageList)
            // Assignment replaces rather than appends, so on these levels the result is the API
            // source's own queue.
            storageList =  dirList.getDirectoryList()
        }

        Log.e("StorageRepo", "Found storage paths:")
        for (dir in storageList)
            Log.e("StorageRepo", "path: ${dir.absolutePath}")

        return storageList
    }

    fun getExternalStorage(type: String?): File? {
        // Per the Android API this can return null when shared storage is unavailable.
        return context.getExternalFilesDir(type)
    }

    fun getAllFilesPathsOfDirs (dirs: Queue<File>): ArrayList<String>{
        val filePaths = ArrayList<String>()
        for (dir in dirs){
            // The regex matches every name, and DirectoryFileFilter.DIRECTORY makes listFiles
            // recurse into all subdirectories; only files are returned, so an empty queue gives an
            // empty list.
            for (file in FileUtils.listFiles(
                dir,
                RegexFileFilter(".*"),
                DirectoryFileFilter.DIRECTORY))
                filePaths.add(file.absolutePath)
        }
        return filePaths
    }

    fun deleteFile(file: File){
        // A false return, as for a missing file or a non-empty directory, is ignored, so callers
        // get no signal.
        if(file.delete()){
            //File successfully removed
        }
    }


}
