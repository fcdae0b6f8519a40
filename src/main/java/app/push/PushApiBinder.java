/*
 * Assigns an OkHttp client builder directly to a provider's public builder field.
 */
package app.push;

import okhttp3.OkHttpClient;

public abstract class PushApiBinder {

    public static void setBuilder(PushApiProvider provider, OkHttpClient.Builder b) {
        provider.builder = b;
    }

}
