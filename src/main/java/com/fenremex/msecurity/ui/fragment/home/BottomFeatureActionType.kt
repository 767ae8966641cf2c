/*
 * Actions for the home screen's bottom feature items, each with an integer code from 0 to 8 in
 * declaration order.
 */
package com.fenremex.msecurity.ui.fragment.home

enum class BottomFeatureActionType(val value: Int) {
    FIX_THREATS(0),
    PREMIUM(1),
    RATE(2),
    FEEDBACK(3),
    CHECK_BLOG(4),
    CHECK_WEBSITE(5),
    ENABLE_REAL_TIME(6),
    ENABLE_WEB_PROTECTION(7),
    ENABLE_ANTI_KEYLOGGER(8),
}
