/*
 * Describes one country's phone input settings as read by Gson from snake_case keys. Equality and
 * hashing depend only on countryCode, so entries from the same country match even when their masks
 * or regexps differ. isNotEmpty checks that every field is filled.
 */
package com.zenrenix.obsavan.provider.auth_provider.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PhoneParams(
    @SerializedName("code")
    var countryCode: String? = null,

    @SerializedName("phone_prefix")
    var phonePrefix: String? = null,

    @SerializedName("phone_mask")
    var phoneMask: String? = null,

    @SerializedName("ios_phone_mask")
    var iosPhoneMask: String? = null,

    @SerializedName("phone_regexp")
    var phoneRegexp: String? = null
) {
    /**
     * This replaces the data-class equals. For example, two objects with countryCode "US" but
     * different phoneMask values are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // The exact-class check means an instance of a subclass never equals a PhoneParams.
        if (javaClass != other?.javaClass) return false

        other as PhoneParams

        if (countryCode != other.countryCode) return false

        return true
    }

    override fun hashCode(): Int {
        // This matches equals by hashing only countryCode, and a null code hashes to 0.
        return countryCode?.hashCode() ?: 0
    }

    fun isNotEmpty(): Boolean {
        // A single null or empty field out of the five makes the result false.
        return !countryCode.isNullOrEmpty() && !phonePrefix.isNullOrEmpty()
                && !phoneMask.isNullOrEmpty() && !iosPhoneMask.isNullOrEmpty()
                && !phoneRegexp.isNullOrEmpty()
    }

    override fun toString(): String {
        return "PhoneParams(countryCode=$countryCode, phonePrefix=$phonePrefix, phoneMask=$phoneMask, iosPhoneMask=$iosPhoneMask, phoneRegexp=$phoneRegexp)"
    }
}
