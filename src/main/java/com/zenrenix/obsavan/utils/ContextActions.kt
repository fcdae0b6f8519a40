package com.zenrenix.obsavan.utils

import android.content.Context
import logging.ErrorLogger

// Kotlin forms of the phone and link helpers, called on the context that starts the activity.

fun Context.dialPhone(phone: CharSequence?) = PhoneUtils.dialPhone(this, phone)

fun Context.openHttpUrl(url: String, loggingProvider: ErrorLogger) = UrlOpener.openHttpUrl(this, url, loggingProvider)
