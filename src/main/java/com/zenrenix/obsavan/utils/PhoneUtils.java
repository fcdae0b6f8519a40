/*
 * Opens the dialer for a phone number and cleans up text that may hold several numbers.
 * splitPhoneNumbers strips letters and whitespace, splits on dots, commas and semicolons, and
 * passes the parts to distinctTrimmed, which drops empty and repeated entries. When no dialer can
 * handle the intent, showNoPhoneClientMessage shows the message inside a PermissionsActivity, or
 * as a toast otherwise.
 */
package com.zenrenix.obsavan.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.view.activities.base.PermissionsActivity;

import java.util.ArrayList;
import java.util.List;

import logging.ErrorLogger;

public abstract class PhoneUtils {

    public static void dialPhone(Context context, @Nullable CharSequence phone) {
        if (phone == null) {
            return;
        }

        try {
            // ACTION_DIAL only opens the dialer with the number filled in; a missing dialer app
            // leads to the user message, while a SecurityException is only logged.
            final String phoneUri = "tel:" + phone;

            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse(phoneUri));

            try {
                context.startActivity(callIntent);
            } catch (ActivityNotFoundException e) {
                showNoPhoneClientMessage(context);
            }
        } catch (SecurityException e) {
            ErrorLogger.getInstance().logError(e);
        }
    }

    @NonNull
    public static String[] splitPhoneNumbers(String phone) {
        if (phone == null) {
            return new String[]{""};
        }
        // Example: "tel 123 45, 678;123 45" loses its letters and spaces to become
        // 12345,678;12345, and then yields the two unique parts 12345 and 678.
        phone = phone.replaceAll("\\p{Alpha}+", "");
        phone = phone.replaceAll("\\s", "");
        return distinctTrimmed(phone.split("[.,;]"));
    }

    public static void showNoPhoneClientMessage(Context context) {
        if (context instanceof PermissionsActivity) {
            ((PermissionsActivity) context).showContentMessageRes(R.string.activity_taxi_company_no_phone_client);
        } else {
            Toast.makeText(context, R.string.activity_taxi_company_no_phone_client, Toast.LENGTH_SHORT).show();
        }
    }

    public static String[] distinctTrimmed(String[] phones) {
        // Null or empty input gives a single empty string instead of an empty array, matching the
        // null case in splitPhoneNumbers; input that is present but holds only empty parts gives
        // an empty array.
        if (phones == null || phones.length == 0) {
            return new String[]{""};
        }
        List<String> resultList = new ArrayList<>();
        for (String phone : phones) {
            // Duplicates are judged on the trimmed text, so " 123" and "123" count as one entry.
            if (!TextUtils.isEmpty(phone) && !resultList.contains(phone.trim())) {
                resultList.add(phone.trim());
            }
        }
        return resultList.toArray(new String[resultList.size()]);
    }
}
