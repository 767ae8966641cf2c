/*
 * Lists the categories of notification the service can show.
 */
package com.fenremex.msecurity.service.notification

enum class NotificationType {
    TYPE_PERSISTENT,
    TYPE_SCAN,
    TYPE_REALTIME,
    TYPE_CLOUD,
    TYPE_WEB_PROTECTION,
    TYPE_DB_UPDATE,
}
