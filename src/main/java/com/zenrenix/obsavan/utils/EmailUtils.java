/*
 * Opens an email app with a prefilled recipient, subject and body, and reports failures through an
 * optional callback that receives a string resource id. The static $default method nulls optional
 * arguments according to a bit mask and then delegates to sendEmail on the instance passed in.
 */
package com.zenrenix.obsavan.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import com.zenrenix.obsavan.R;

import org.jetbrains.annotations.Nullable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import logging.ErrorLogger;

public final class EmailUtils {
    public static final EmailUtils INSTANCE = new EmailUtils();

    public static void sendEmailWithDefaults$default(EmailUtils emailUtils, Context context, String email, String subject, String bodyText, Function1 onError, int mask, Object obj) {
        // Bit 4 clears subject, bit 8 clears bodyText and bit 16 clears onError, e.g. a mask of 12
        // nulls subject and body but keeps onError; context and email are always passed through.
        if ((mask & 4) != 0) {
            subject = null;
        }
        if ((mask & 8) != 0) {
            bodyText = null;
        }
        if ((mask & 16) != 0) {
            onError = null;
        }
        emailUtils.sendEmail(context, email, subject, bodyText, onError);
    }

    public final void sendEmail(@Nullable Context context, @Nullable String email, @Nullable String subject, @Nullable String bodyText, @Nullable Function1<? super Integer, Unit> onError) {
        // A missing address or context is reported as an address format error, and nothing is
        // launched.
        if (email == null || email.length() == 0 || context == null) {
            if (onError != null) {
                onError.invoke(R.string.email_address_format_error);
            }
            return;
        }

        try {
            // ACTION_SENDTO with a bare mailto: URI limits matching apps to email clients, while
            // the recipient travels in EXTRA_EMAIL as a one-element array.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            // An empty subject or body is left out rather than sent as an empty extra.
            if (subject != null && subject.length() != 0) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (bodyText != null && bodyText.length() != 0) {
                intent.putExtra(Intent.EXTRA_TEXT, bodyText);
            }
            context.startActivity(intent);
        } catch (ParseException e) {
            // Each failure is logged and then mapped to its own message: a parse failure gives the
            // address format error, a missing handling activity gives the no-email-client string,
            // and any other exception gives a third string resource.
            ErrorLogger.getInstance().logError(e);
            if (onError != null) {
                onError.invoke(R.string.email_address_format_error);
            }
        } catch (ActivityNotFoundException e) {
            ErrorLogger.getInstance().logError(e);
            if (onError != null) {
                onError.invoke(R.string.activity_taxi_company_no_email_client);
            }
        } catch (Exception e) {
            ErrorLogger.getInstance().logError(e);
            if (onError != null) {
                onError.invoke(R.string.dialog_about_unable_to_cancel_order_title);
            }
        }
    }
}
