package com.zenrenix.obsavan.provider.client_info_provider.models;

import androidx.annotation.Keep;

/**
 * An empty client, used where no client is loaded yet or for the employee id a QR code shows.
 */
@Keep
public class FakeClientInfo extends ClientInfo {
}
