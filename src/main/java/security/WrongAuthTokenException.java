/*
 * An IOException with a fixed message; isWrongAuthToken reports whether a response code equals
 * 100.
 */
package security;

import java.io.IOException;

public class WrongAuthTokenException extends IOException {

    public static boolean isWrongAuthToken(int responseCode) {
        return responseCode == 100;
    }

    @Override
    public String getMessage() {
        return "Wrong auth token";
    }
}
