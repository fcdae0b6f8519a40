/*
 * Handles the SMS Retriever broadcast. On success it passes the consent intent from the extras to
 * the listener, and on timeout it calls onTimeout. Any other status code is ignored.
 */
package app.sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/**
 * Broadcasts with any other action are ignored by onReceive.
 */
private const val SMS_RECEIVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED"

class SmsReceiver : BroadcastReceiver() {

    /**
     * Must be assigned before a matching broadcast arrives, or reading this lateinit property
     * throws.
     */
    lateinit var smsBroadcastListener: SmsListener

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null && intent.action == SMS_RECEIVED_ACTION) {
            val extras: Bundle? = intent.extras
            // The status extra is cast straight to Status, and its code picks the branch below.
            val status = extras?.get(SmsRetriever.EXTRA_STATUS) as Status

            when (status.statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    // Get the consent intent
                    val consentIntent: Intent? = extras?.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT)
                    // Send the intent's payload to the caller
                    smsBroadcastListener.onConsentIntent(consentIntent)
                }
                CommonStatusCodes.TIMEOUT -> {
                    // Waiting for SMS timed out
                    smsBroadcastListener.onTimeout()
                }
            }
        }
    }

    /**
     * Callers receive either the consent intent, which may be null, or a timeout notice.
     */
    interface SmsListener {
        fun onConsentIntent(intent: Intent?)

        fun onTimeout()
    }
}
