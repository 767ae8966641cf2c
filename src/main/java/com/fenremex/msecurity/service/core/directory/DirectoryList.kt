/*
 * Holds a queue of candidate storage directories that subclasses fill at construction. It drops
 * entries that reach the same storage by writing a hidden flag file into each directory.
 * getDirectoryList returns the live queue rather than a copy, so changes made by
 * eliminateDuplicates are seen by anyone holding it.
 */
package com.fenremex.msecurity.service.core.directory

import android.content.Context
import android.util.Log

import com.fenremex.msecurity.R

import java.io.File
import java.util.LinkedList
import java.util.Queue

abstract class DirectoryList(context: Context) {

    protected var outputList: Queue<File> = LinkedList()

    protected var context: Context = context

    open fun eliminateDuplicates(referenceList: Queue<File>) {
        // outputList entries come before referenceList entries, so the first path to a storage
        // creates the flag and later paths to it find that flag. For example, with
        // /storage/emulated/0 and then /sdcard on the same storage, /sdcard is removed. Removal
        // matches by path, so a reference entry only removes an equal outputList path.
        val tempList: Queue<File> = LinkedList(outputList)

        tempList.addAll(referenceList)

        //delete any leftover hidden flag files first
        tempList.forEach { file -> File(file.absolutePath + File.separator + ".fenremex").delete() }

        //then create a flag file in each directory; an already existing one marks a duplicate
        for (file in tempList) {
            val flagFile = File(file.absolutePath + File.separator + ".fenremex")

            if (flagFile.exists()) {
                outputList.remove(file)
            } else {
                //create the flag file
                try {
                    if (flagFile.createNewFile()) {
                        Log.d(this.javaClass.name, context.getString(R.string.create_new_file_success))
                    } else {
                        Log.e(this.javaClass.name, context.getString(R.string.create_new_file_error))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    open fun getDirectoryList(): Queue<File> {
        return outputList
    }
}
