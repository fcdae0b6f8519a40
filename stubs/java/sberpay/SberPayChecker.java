// Stand-in for the bank's SberPay SDK checker (not served by the registries): tells whether an
// app on the device opens SberPay deeplinks, asking the package manager.
package sberpay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class SberPayChecker {
    public boolean check(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sberpay://"));
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }
}
