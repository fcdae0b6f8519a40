/*
 * Turns a parsed JsonObject into a RouteWrapper with one Gson instance, which is built when the
 * parser is created and carries a custom adapter for that type.
 */
package routes;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.zenrenix.obsavan.provider.routes_provider.internal.RouteWrapperAdapter;
import com.zenrenix.obsavan.provider.routes_provider.models.wrappers.RouteWrapper;

import java.lang.reflect.Modifier;

public class RouteParser {
    /**
     * excludeFieldsWithModifiers replaces Gson's default exclusions, so reflective mapping skips
     * final fields as well as transient and static ones.
     */
    public final Gson gson = new GsonBuilder()
            .registerTypeAdapter(RouteWrapper.class, new RouteWrapperAdapter())
            .excludeFieldsWithModifiers(
                    Modifier.TRANSIENT,
                    Modifier.FINAL,
                    Modifier.STATIC
            )
            .create();

    /**
     * The registered RouteWrapperAdapter handles the top-level object, and Gson instances can be
     * shared across threads.
     */
    public RouteWrapper parseRoute(JsonObject json) {
        return gson.fromJson(json, RouteWrapper.class);
    }
}
