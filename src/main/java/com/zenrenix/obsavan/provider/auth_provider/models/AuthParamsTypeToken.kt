/*
 * A Gson TypeToken that captures AuthParams as a concrete type for deserialization.
 */
package com.zenrenix.obsavan.provider.auth_provider.models

import com.google.gson.reflect.TypeToken

class AuthParamsTypeToken : TypeToken<AuthParams>()
