/*
 * Immutable feature-card data. It can only be built through the fluent Builder because the
 * constructor is private, and any field left unset stays null.
 */
package com.fenremex.msecurity.model

import com.fenremex.msecurity.ui.fragment.home.BottomFeatureActionType

class BottomFeature private constructor(val title: String?, val description: String?,
                                        val recommended: String?, val icon: Int?, val action: String?,
                                        val actionType: BottomFeatureActionType?) {
    /**
     * Each setter returns this same Builder through apply, so calls chain in any order.
     */
    data class Builder(
            var title: String? = null,
            var description: String? = null,
            var recommended: String? = null,
            var icon: Int? = null,
            var action: String? = null,
            var actionType: BottomFeatureActionType? = null
            ) {
        fun title(title: String) = apply { this.title = title }
        fun description(description: String) = apply { this.description = description }
        fun recommended(recommended: String) = apply { this.recommended = recommended }
        fun icon(icon: Int) = apply { this.icon = icon }
        fun action(action: String) = apply { this.action = action }
        fun actionType(actionType: BottomFeatureActionType) = apply { this.actionType = actionType }
        /**
         * build copies the current values, so one Builder can produce several BottomFeature
         * objects, and later setter calls leave earlier results unchanged.
         */
        fun build() = BottomFeature(title, description, recommended, icon, action, actionType)
    }
}
