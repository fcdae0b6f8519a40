/*
 * Carries one account's id, Type category, name, amount and balance-visibility flag, with two
 * optional fields; being Serializable, it can travel inside Intents.
 */
package com.zenrenix.obsavan.ui.balance_detail.models

import androidx.annotation.Keep
import java.io.Serializable

data class AccountModel(
    val id: Int,
    val type: Type,
    val name: String,
    val value: Double,
    val showBalance: Boolean,
    val accountName: String? = null,
    val accountKind: Int? = null
) : Serializable {

    @Keep
    enum class Type {
        BUSINESS, PERSONAL, BONUS, FAMILY, ADDITIONAL
    }
}
