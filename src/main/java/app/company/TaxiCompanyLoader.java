package app.company;

import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.taxi_company_provider.models.TaxiCompanyTimestamped;

import java.io.IOException;

import api.client.ObsavanApiClient;
import app.parser.DraraRexParser;
import retrofit2.Response;

public abstract class TaxiCompanyLoader {

    /**
     * Loads taxi company info from the server.
     *
     * @param vtmKey vtm key for request
     * @return taxiCompany if everything was successful, else throws IOException
     */
    public static TaxiCompanyTimestamped fetchTaxiCompany(String vtmKey) throws IOException {
        Response<JsonObject> response = ObsavanApiClient.getInstance().getTaxiInfo(vtmKey);
        // A missing response, a non-2xx status or an empty body each become a bare IOException
        // with no message.
        if (response == null || !response.isSuccessful())
            throw new IOException();

        JsonObject body = response.body();
        if (body == null)
            throw new IOException();

        int code = body.get("code").getAsInt();
        // Only code 0 counts as success. Any other code ends in the IOException below.
        if (code == 0)
            return new DraraRexParser().parseTaxiCompany(body);

        throw new IOException();
    }
}
