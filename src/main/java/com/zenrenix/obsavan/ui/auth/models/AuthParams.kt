/*
 * Holds sign-in and profile form state and converts it to and from JSON with the single-letter
 * keys set by @SerializedName. Both directions use a Gson that is built again on each access and
 * skips transient and static fields. The isEdited pair looks only at name, phone, mail and bDay,
 * so changes to the flags, code or credentials never count as an edit.
 */
package com.zenrenix.obsavan.ui.auth.models

import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.zenrenix.obsavan.provider.auth_provider.models.ConstAuthParams
import java.lang.reflect.Modifier

@Keep
data class AuthParams(
    @SerializedName("n") val name: String = "",
    @SerializedName("p") val phone: String = "",
    @SerializedName("m") val mail: String = "",
    @SerializedName("a") val policyAccepted: Boolean = false,
    @SerializedName("v") val mailValidated: Boolean = false,
    @SerializedName("c") val code: String = "",
    @SerializedName("b") val bDay: String = "",
    @SerializedName("q") val login: String? = null,
    @SerializedName("z") val password: String? = null,
    @SerializedName("y") val authToken: String? = null
)
{

    /**
     * A null argument counts as edited; otherwise any difference in name, phone, mail or bDay
     * does.
     */
    fun isEdited(params: ConstAuthParams?): Boolean{
        return params == null
                || params.name != this.name
                || params.phone != this.phone
                || params.mail != this.mail
                || params.bDay != this.bDay
    }

    fun isEdited(params: AuthParams?): Boolean{
        return params == null
                || params.name != this.name
                || params.phone != this.phone
                || params.mail != this.mail
                || params.bDay != this.bDay
    }

    /**
     * Maps an empty mail to null; any non-empty value passes through unchanged.
     */
    val mailForRequest: String? get() = if (mail.isNotEmpty()) mail else null

    fun isEmpty() = name.isEmpty() && phone.isEmpty() && mail.isEmpty()
    /**
     * This is not the negation of isEmpty, because bDay, login and password also count here. A
     * phone equal to prefix counts as blank: with prefix "+7", phone "+7" and every other field
     * empty, the result is false.
     */
    fun isNotEmpty(prefix: String) =
        name.isNotEmpty() || (phone.isNotEmpty() && phone != prefix) || mail.isNotEmpty()|| bDay.isNotEmpty() || (!login.isNullOrEmpty() || !password.isNullOrEmpty())

    fun toSerialize(): String{
        return gson.toJson(this)
    }

    companion object{
        private val gson: Gson
            get() = createGson()

        fun fromSerialize(serialized: String?): AuthParams{
            // When Gson returns null, as it does for null input, an all-default instance is
            // returned instead.
            val data: AuthParams = gson.fromJson<AuthParams>(serialized, object : TypeToken<AuthParams>() {}.type)
                ?: return AuthParams()
            return AuthParams(
                name = data.name,
                phone = data.phone,
                mail = data.mail,
                policyAccepted = data.policyAccepted,
                mailValidated = data.mailValidated,
                code = data.code,
                bDay = data.bDay,
                login = data.login,
                password = data.password,
                authToken = data.authToken
            )
        }


        private fun createGson(): Gson{
            return GsonBuilder()
                .excludeFieldsWithModifiers(Modifier.TRANSIENT, Modifier.STATIC)
                .create()
        }
    }

    override fun toString(): String {
        return "AuthParams(name='$name', phone='$phone', mail='$mail', policyAccepted=$policyAccepted, mailValidated=$mailValidated, code='$code', login='$login', password='$password', bDay='$bDay', "
    }


}
