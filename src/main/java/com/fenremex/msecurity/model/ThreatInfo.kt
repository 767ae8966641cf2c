package com.fenremex.msecurity.model

import java.io.Serializable

/**
 * As a data class, two entries with equal values in all four fields are equal and hash alike.
 */
data class ThreatInfo(val threat: String, val fileName: String, val packageName: String, val scanId: String) : Serializable
