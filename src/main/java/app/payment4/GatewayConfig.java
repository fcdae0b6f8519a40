package app.payment4;

/**
 * The payment gateway that Google Pay tokenizes cards for: the gateway's name and this merchant's
 * id on it, as PaymentRequestFactory puts them into the gateway parameters.
 */
public class GatewayConfig {
    private final String gateway;
    private final String gatewayMerchantId;
    private final String merchantName;

    public GatewayConfig(String gateway, String gatewayMerchantId, String merchantName) {
        this.gateway = gateway;
        this.gatewayMerchantId = gatewayMerchantId;
        this.merchantName = merchantName;
    }

    public String getGateway() {
        return gateway;
    }

    public String getGatewayMerchantId() {
        return gatewayMerchantId;
    }
}
