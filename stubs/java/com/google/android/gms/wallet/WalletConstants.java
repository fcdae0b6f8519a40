// Stand-in for Google Pay's wallet library (play-services-wallet, not served by the registries):
// the option values the app passes.
package com.google.android.gms.wallet;

public final class WalletConstants {
    public static final int ENVIRONMENT_PRODUCTION = 1;
    public static final int THEME_LIGHT = 1;

    private WalletConstants() {
    }
}
