/*
 * Holds editable user profile and credential data, which Gson serializes under one-letter JSON
 * keys. isEdited compares the profile fields against a ConstAuthParams snapshot. Two emptiness
 * checks use different rules, and toSerialize writes the object to JSON.
 */
package com.zenrenix.obsavan.provider.auth_provider.models

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Modifier

@Keep
class AuthParams constructor(
    @SerializedName("n")
    var name: String = "",

    @SerializedName("p")
    var phone: String = "",

    @SerializedName("m")
    var mail: String = "",

    @SerializedName("a")
    var policyAccepted: Boolean = false,

    @SerializedName("v")
    var mailValidated: Boolean = false,

    @SerializedName("c")
    var code: String = "",

    @SerializedName("b")
    var bDay: String = "",

    @SerializedName("q")
    var login: String? = null,

    @SerializedName("z")
    var password: String? = null
) {
    /**
     * With no snapshot the result is true. Otherwise it is true when any of name, phone, mail or
     * bDay differs. The other five fields are not compared.
     */
    fun isEdited(originalParams: ConstAuthParams?): Boolean {
        if (originalParams == null) {
            return true
        }

        return !(originalParams.name == name
                && originalParams.phone == phone
                && originalParams.mail == mail
                && originalParams.bDay == bDay)
    }

    companion object {
        /**
         * A new Gson is built on each call. The Kotlin var backing fields are not final, so all
         * nine constructor properties are written out.
         */
        private fun createGson(): Gson = GsonBuilder()
            .excludeFieldsWithModifiers(
                Modifier.FINAL,
                Modifier.TRANSIENT,
                Modifier.STATIC
            )
            .create()
    }

    /**
     * An empty mail is sent as null.
     */
    val mailForRequest: String?
        get() {
            if (mail.isNotEmpty()) {
                return mail
            }
            return null
        }

    fun isEmpty(): Boolean {
        return name.isEmpty() && phone.isEmpty() && mail.isEmpty()
    }

    /**
     * This is not the negation of isEmpty, which ignores bDay and counts any phone. For example,
     * with phone "+7", emptyPhonePrefix "+7" and all else empty, both methods return false.
     */
    fun isNotEmpty(emptyPhonePrefix: String): Boolean {
        return name.isNotEmpty()
                || (phone.isNotEmpty() && phone != emptyPhonePrefix)
                || mail.isNotEmpty()
                || bDay.isNotEmpty()
    }

    fun toSerialize(): String = createGson().toJson(this)

    override fun toString(): String {
        // login and password are left out of this text.
        return "AuthParams(name='$name', phone='$phone', mail='$mail', policyAccepted=$policyAccepted, mailValidated=$mailValidated, code='$code', bDay='$bDay')"
    }
}
