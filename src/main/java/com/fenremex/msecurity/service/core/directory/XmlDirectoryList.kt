/*
 * Reads the platform's storage_list XML resource and adds the mountPoint attribute of every
 * storage element to the directory list. The pull parser is walked event by event until
 * END_DOCUMENT. I/O and parse errors propagate out of the constructor as declared.
 */
package com.fenremex.msecurity.service.core.directory

import android.content.Context
import android.content.res.Resources

import com.fenremex.msecurity.util.Utils

import java.io.File
import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

class XmlDirectoryList @Throws(IOException::class, XmlPullParserException::class) constructor(context: Context) : DirectoryList(context){

    init {

        //Need to use the String argument, system packages cannot address resource by R.
        val resId = Resources.getSystem().getIdentifier("storage_list", "xml", "android")
        val parser = context.resources.getXml(resId)

        //can't use the regular parser here: the storages list format is
        // <storage></storage> <storage></storage> <storage></storage>...
        var eventType = parser.eventType

        while (eventType != XmlPullParser.END_DOCUMENT) {
            //the sequence we need to check for is <storage ordered attributes/>
            if (parser.name != null && eventType == XmlPullParser.START_TAG) {

                if (parser.name.equals("storage", ignoreCase = true)) {

                    var directory: String? = null

                    //we just need the mountPoint attribute to add to the directoryList
                    val count = parser.attributeCount
                    for (i in 0 until count) {

                        if ((parser.getAttributeName(i) != null)
                                && parser.getAttributeName(i).equals("mountPoint", ignoreCase = true)) {

                            // Only the first matching attribute is used. For example, <storage
                            // mountPoint="/mnt/sdcard" .../> adds /mnt/sdcard, while a storage
                            // element without the attribute adds nothing.
                            directory = parser.getAttributeValue(i)
                            break
                        }
                    }
                    //we found a MountPoint attribute, add it to the list
                    if (directory != null) {
                        Utils.addUniqueDir(outputList, File(directory))
                    }
                }
            }
            eventType = parser.next()
        }
    }
}
