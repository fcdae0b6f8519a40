package geoclient;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * The geocoder's one method (its path is the opaque key ObsavanApiParamsKeeper.geocoderSearchMethod
 * gives): a text search around a point, or, with no text, the address and time zone at a point.
 */
public interface GeocoderApiService {

    @GET
    Call<JsonObject> search(@Url String url,
                            @Query("text") String text,
                            @Query("coords") String embeddedCoordinates,
                            @Query("tag") String tag,
                            @Query("house") Boolean house,
                            @Query("point") Boolean point,
                            @Query("street") Boolean street,
                            @Query("city") Boolean city,
                            @Query("max_count") Integer maxCount,
                            @Query("lat") double lat,
                            @Query("lon") double lon,
                            @Query("radius") Double radius,
                            @Query("regional") Boolean regional,
                            @Query("provider") String providerType);
}
