/*
 * Declares MainRepository as an empty class with no members.
 */
package com.fenremex.msecurity.repository

class MainRepository
