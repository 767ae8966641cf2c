/*
 * Receives each ScanResult that a Scan produces.
 */
package com.fenremex.msecurity.service.core.scan

import com.fenremex.msecurity.model.ScanResult

interface ScanResultPass {
    fun passResult(scanRes: ScanResult)
}
