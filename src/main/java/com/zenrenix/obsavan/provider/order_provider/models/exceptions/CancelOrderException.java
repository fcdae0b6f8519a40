package com.zenrenix.obsavan.provider.order_provider.models.exceptions;

import java.io.IOException;

/**
 * The server refused to cancel the order (code 169): the order can no longer be cancelled.
 */
public class CancelOrderException extends IOException {

    private static final long serialVersionUID = 1L;

    public CancelOrderException() {
        super("order can not be cancelled");
    }
}
