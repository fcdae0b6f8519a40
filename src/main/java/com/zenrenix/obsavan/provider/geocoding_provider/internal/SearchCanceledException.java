/*
 * Unchecked exception for a user-canceled search, with a fixed message.
 */
package com.zenrenix.obsavan.provider.geocoding_provider.internal;

public class SearchCanceledException extends RuntimeException {
    @Override
    public String getMessage() {
        return "Searching canceled by user";
    }
}
