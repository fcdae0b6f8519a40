package com.zenrenix.obsavan.provider.auth_provider.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * An agreement the client is asked to accept at sign-in (server key "user_agreements").
 */
@Keep
class UserAgreement(
    @SerializedName("id")
    var id: Int = 0,

    @SerializedName("name")
    var name: String? = null,

    @SerializedName("url")
    var url: String? = null,

    @SerializedName("accepted")
    var isAccepted: Boolean = false
) {
    constructor(other: UserAgreement) : this(other.id, other.name, other.url, other.isAccepted)
}
