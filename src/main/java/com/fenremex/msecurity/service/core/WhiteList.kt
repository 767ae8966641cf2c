/*
 * Keeps a set of whitelisted file path strings in memory and mirrors it to persistent storage
 * through Utils under the key "white_list". Every add or remove rewrites the whole stored array.
 * getInstance creates the one shared instance and loads the stored set into it once, so callers
 * should obtain the list through getInstance.
 */
package com.fenremex.msecurity.service.core

import com.fenremex.msecurity.util.Utils

import java.util.HashSet

class WhiteList : Iterable<String> {

    private val whiteList: MutableSet<String> = HashSet()

    override fun iterator(): Iterator<String> {
        return whiteList.iterator()
    }

    fun size(): Int {
        return whiteList.size
    }

    fun isWhiteListed(file: String?): Boolean {
        return whiteList.contains(file)
    }

    fun addToWhiteList(file: String?) {
        // A null argument throws NullPointerException here, before anything is saved. Adding a
        // path that is already present leaves the set unchanged but still saves it.
        whiteList.add(file!!)
        saveToFile()
    }

    fun removeFromWhiteList(file: String?) {
        whiteList.remove(file)
        saveToFile()
    }

    private fun saveToFile() {
        val whiteList: Array<String> = whiteList.toTypedArray()

        Utils.setObject("white_list", whiteList)
    }

    fun loadFromFile() {
        // Clearing first makes a load replace the set rather than merge into it; when nothing is
        // stored, the set stays empty.
        whiteList.clear()

        val whiteList = Utils.getObject("white_list", Array<String>::class.java)

        if (whiteList != null) {
            this.whiteList.addAll(whiteList)
        }
    }

    companion object {

        private var instance: WhiteList? = null

        @Synchronized
        fun getInstance(): WhiteList {
            if (instance == null) {
                instance = WhiteList().apply { loadFromFile() }
            }

            return instance!!
        }
    }
}
