/*
 * Sorts log entries into three kinds; the declaration order fixes each constant's ordinal.
 */
package com.fenremex.msecurity.ui.fragment.log

enum class LogType {
    SCAN,
    ACTION,
    INFO;
}
