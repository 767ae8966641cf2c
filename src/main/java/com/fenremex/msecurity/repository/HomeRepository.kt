/*
 * Declares an empty class with no state, members or behavior.
 */
package com.fenremex.msecurity.repository

class HomeRepository
