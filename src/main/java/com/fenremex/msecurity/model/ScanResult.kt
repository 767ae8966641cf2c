/*
 * Pairs an AppInfo with its scan result as raw JSON text.
 */
package com.fenremex.msecurity.model

class ScanResult(var appInfo: AppInfo, var jsonResult: String)
