/*
 * Toggleable notification setting: name, description, checked state and NotificationType.
 */
package com.fenremex.msecurity.model

import com.fenremex.msecurity.service.notification.NotificationType

class NotificationEntry(var name: String, var description: String, var isChecked: Boolean, var type: NotificationType)
