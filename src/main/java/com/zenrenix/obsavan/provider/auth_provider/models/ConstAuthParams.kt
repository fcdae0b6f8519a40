/*
 * An immutable snapshot of name, phone, mail and bDay that AuthParams.isEdited compares against.
 */
package com.zenrenix.obsavan.provider.auth_provider.models

import androidx.annotation.Keep

@Keep
class ConstAuthParams constructor(
    val name: String = "",
    val phone: String = "",
    val mail: String = "",
    val bDay: String = ""
)
