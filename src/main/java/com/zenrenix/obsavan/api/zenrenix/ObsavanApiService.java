/*
 * Declares the client app's calls to its main order server. They cover sign-in and password
 * recovery, profile and agreements, saved addresses, and order creation, state and history. They
 * also cover order bundles, chats, photos, crews on the map, geocoding, feedback and account
 * settings. Every method takes its full target as @Url, so callers build each address and the
 * interface fixes only the verb, headers and parameter names. Retrofit drops any @Query or @Header
 * whose argument is null, so boxed or String parameters can be left out while primitive ones are
 * always sent.
 */
package com.zenrenix.obsavan.api.zenrenix;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit creates the proxy. Since no method has a fixed path, the instance's base URL matters
 * only when a passed url is relative, in which case Retrofit resolves it against that base.
 */
public interface ObsavanApiService {

    /**
     * Sends the stored session in X-Auth together with the phone; a null phone removes the phone
     * query entirely.
     */
    @GET
    Call<JsonObject> checkAuth(@Url String url,
                               @Header("X-Auth") String x_auth,
                               @Header("X-Application-Id") String x_application_id,
                               @Query("phone") String phone);

    /**
     * The Java parameter useNewsInformation is sent under the use_email_informing key.
     * verify_disabled is a String, so its text reaches the query unchanged.
     */
    @GET
    Call<JsonObject> fastAuth(@Url String url,
                               @Header("X-Application-Id") String x_application_id,
                               @Query("name") String name,
                               @Query("phone") String phone,
                               @Query("verify_disabled") String verify_disabled,
                               @Query("email") String email,
                               @Query("birthday") String birthday,
                               @Query("use_email_informing") Boolean useNewsInformation,
                               @Query("user_agreements") String userAgreements);

    /**
     * No headers at all: name, phone, login, password and agreements are all query parameters,
     * each left out when null.
     */
    @GET
    Call<JsonObject> startAuth(@Url String url,
                               @Query("name") String name,
                               @Query("phone") String phone,
                               @Query("login") String login,
                               @Query("password") String password,
                               @Query("user_agreements") String userAgreements);

    /**
     * Carries the code plus the same identity fields as startAuth, and adds X-Application-Id; a
     * null useEmailInforming omits that flag.
     */
    @GET
    Call<JsonObject> finishAuth(@Url String url,
                                @Header("X-Application-Id") String x_application_id,
                                @Query("phone") String phone,
                                @Query("code") String code,
                                @Query("login") String login,
                                @Query("password") String password,
                                @Query("name") String name,
                                @Query("email") String email,
                                @Query("use_email_informing") Boolean useEmailInforming,
                                @Query("user_agreements") String userAgreements);

    /**
     * Agreement acceptance is a POST with a JSON body and the session header, while
     * getUserAgreements reads them with a GET.
     */
    @POST
    Call<JsonObject>acceptUserAgreements(@Url String url,
                                         @Header("X-Auth") String x_Auth,
                                         @Body JsonObject body);

    /**
     * First of the two recovery calls, keyed only by phone and sent without any header.
     */
    @GET
    Call<JsonObject> startPasswordRecovery(@Url String url, @Query("phone") String phone);

    /**
     * Second recovery call, with phone and code together as query parameters.
     */
    @GET
    Call<JsonObject> finishPasswordRecovery(@Url String url,
                                            @Query("phone") String phone,
                                            @Query("code") String code);

    /**
     * client_id is a primitive int, so it can never be left out; a caller without an ID still
     * sends a number such as 0.
     */
    @GET
    Call<JsonObject> checkPromotionCode(@Url String url,
                                        @Header("X-Auth") String x_auth,
                                        @Header("X-Application-Id") String x_application_id,
                                        @Query("code") String code,
                                        @Query("client_id") int clientId);

    /**
     * Sends X-TM-Key only, with no X-Auth.
     */
    @GET
    Call<JsonObject> getTaxiInfo(@Url String url,
                                 @Header("X-TM-Key") String x_tm_key);

    @GET
    Call<JsonObject> getUserAgreements(@Url String url,
                                       @Header("X-Auth") String x_auth);

    /**
     * Sends options with X-Application-Id and no X-Auth.
     */
    @POST
    Call<JsonObject> setOptions(@Url String url,
                                @Header("X-Application-Id") String x_application_id,
                                @Body JsonObject body);

    /**
     * The photo travels inside the JSON body, in whatever form the caller puts it there.
     */
    @POST
    Call<JsonObject> sendClientPhoto(@Url String url,
                                     @Header("X-Auth") String x_auth,
                                     @Body JsonObject body);

    /**
     * Filters addresses by the state query, which is omitted when null.
     */
    @GET
    Call<JsonObject> getNewAddresses(@Url String url,
                                     @Header("X-Auth") String x_auth,
                                     @Query("state") String state);

    /**
     * Create, update and delete for these addresses are all POSTs with a JSON body, so which
     * action happens depends only on the url passed.
     */
    @POST
    Call<JsonObject> createNewAddress(@Url String url,
                                      @Header("X-Auth") String x_auth,
                                      @Body JsonObject body);

    @POST
    Call<JsonObject> updateNewAddress(@Url String url,
                                      @Header("X-Auth") String x_auth,
                                      @Body JsonObject body);

    /**
     * Deletion is a POST, not an HTTP DELETE, so it carries a JSON body.
     */
    @POST
    Call<JsonObject> deleteNewAddress(@Url String url,
                                      @Header("X-Auth") String x_auth,
                                      @Body JsonObject body);

    /**
     * An unauthenticated GET whose only input is the url; getVtmGroup and getCrewGroups below have
     * the same shape.
     */
    @GET
    Call<JsonObject> getServerTime(@Url String url);

    @GET
    Call<JsonObject> getVtmGroup(@Url String url);

    @GET
    Call<JsonObject> getCrewGroups(@Url String url);

    /**
     * Paging uses the primitive ints orders_count and orders_offset, which are always sent;
     * passing 20 and 40 yields orders_count=20&orders_offset=40 in the query. The boolean flags
     * are also primitive and go as true or false. The three String filters drop out when null.
     */
    @GET
    Call<JsonObject> getOrdersHistory(@Url String url,
                                      @Header("X-Auth") String x_auth,
                                      @Query("only_obsavan_orders") boolean only_obsavan_orders,
                                      @Query("vtm_key") String vtm_key,
                                      @Query("orders_count") int orders_count,
                                      @Query("orders_offset") int orders_offset,
                                      @Query("special_transport") boolean special_transport,
                                      @Query("finish_time_lower_than") String finish_time_lower_than,
                                      @Query("special_transport_date") String special_transport_date);

    /**
     * special_transport is a String here, unlike the primitive boolean in getOrdersHistory, so
     * passing null omits it.
     */
    @GET
    Call<JsonObject> getMyOrdersDates(@Url String url,
                                      @Header("X-Auth") String x_auth,
                                      @Query("only_obsavan_orders") boolean only_obsavan_orders,
                                      @Query("vtm_key") String vtm_key,
                                      @Query("special_transport") String special_transport);

    /**
     * order_ids is a single String, so a caller with several IDs must join them into one value
     * before the call. Every boolean flag here is primitive and always sent.
     */
    @GET
    Call<JsonObject> getExistingOrders(@Url String url,
                                       @Header("X-Auth") String x_auth,
                                       @Query("only_obsavan_orders") boolean only_obsavan_orders,
                                       @Query("order_ids") String order_Ids,
                                       @Query("vtm_key") String vtm_key,
                                       @Query("need_route") boolean need_route,
                                       @Query("need_check_polls") boolean need_check_polls,
                                       @Query("special_transport") String special_transport,
                                       @Query("special_transport_date") String special_transport_date,
                                       @Query("need_operator_chat_client_unread_messages_count") boolean need_operator_chat_client_unread_messages_count);
    /**
     * Of the many flags, only need_last_version is a boxed Boolean that null can omit; every other
     * flag is a primitive boolean and always sent. The Strings order_id, crew_track_time,
     * orders_count_order_ids and vtm_key drop out when null.
     */
    @GET
    Call<JsonObject> getOrderState(@Url String url,
                                   @Header("X-Auth") String x_auth,
                                   @Query("order_id") String order_id,
                                   @Query("need_feed_back") boolean need_feed_back,
                                   @Query("need_route_to_source_address") boolean need_route_to_source_address,
                                   @Query("need_route") boolean need_route,
                                   @Query("crew_track_time") String crew_track_time,
                                   @Query("need_orders_count") boolean need_orders_count,
                                   @Query("orders_count_only_obsavan_orders") boolean orders_count_only_obsavan_orders,
                                   @Query("orders_count_order_ids") String orders_count_order_ids,
                                   @Query("vtm_key") String vtm_key,
                                   @Query("need_route_to_dest_address") boolean need_route_to_dest_address,
                                   @Query("need_check_polls") boolean need_check_polls,
                                   @Query("need_operator_chat_client_unread_messages_count") boolean need_operator_chat_client_unread_messages_count,
                                   @Query("need_last_version") Boolean need_last_version);
    /**
     * order_id is a primitive long and always sent. The call carries both X-Auth and X-TM-Key,
     * which come after the query in the parameter list.
     */
    @GET
    Call<JsonObject> getFactOrderRoute(@Url String url,
                                       @Query("order_id") long order_id,
                                       @Header("X-Auth") String x_auth,
                                       @Header("X-TM-Key") String x_tm_key);

    /**
     * news_ids is one String, and the header follows it in the parameter order.
     */
    @GET
    Call<JsonObject> getNews(@Url String url,
                             @Query("news_ids") String newsIds,
                             @Header("X-Auth") String x_auth);

    @GET
    Call<JsonObject> getNewsVersion(@Url String url,
                                    @Header("X-Auth") String x_auth);

    @GET
    Call<JsonObject> getClientInfo(@Url String url,
                                   @Header("X-Auth") String x_auth);

    /**
     * order_id is a primitive long, so it is always in the query.
     */
    @GET
    Call<JsonObject> getClientAgreement(@Url String url,
                                        @Header("X-Auth") String x_auth,
                                        @Query("order_id") long order_id);

    @POST
    Call<JsonObject> updateClientInfo(@Url String url,
                                      @Header("X-Auth") String x_auth,
                                      @Header("X-TM-Key") String x_tm_key,
                                      @Body @NonNull JsonObject body);
    /**
     * These three profile reads all take client_id as a primitive int, so it is always present in
     * the query.
     */
    @GET
    Call<JsonObject> getClientPromoCodes(@Url String url,
                                       @Header("X-Auth") String x_auth,
                                         @Query("client_id") int client_id);

    @GET
    Call<JsonObject> getClientPhoto(@Url String url,
                                         @Header("X-Auth") String x_auth,
                                    @Query("client_id") int client_id);

    @GET
    Call<JsonObject> getAchievements(@Url String url,
                                     @Header("X-Auth") String x_auth,
                                     @Query("client_id") int client_id);

    /**
     * limit and id_lower_than are primitive ints and always sent; limit 10 with id_lower_than 500
     * produces limit=10&id_lower_than=500.
     */
    @GET
    Call<JsonObject> getAchievementHistory(@Url String url,
                                           @Header("X-Auth") String x_auth,
                                           @Query("client_id") int client_id,
                                           @Query("limit") int limit,
                                           @Query("id_lower_than") int id_lower_than);

    /**
     * Cost calculation is a POST whose whole input is the JSON body.
     */
    @POST
    Call<JsonObject> calculateOrderCost(@Url String url,
                                        @Header("X-Auth") String x_auth,
                                        @Body JsonObject body);

    /**
     * duplicate-lock is an ordinary header, and a null value removes it from the request.
     */
    @POST
    Call<JsonObject> createOrder(@Url String url,
                                 @Header("X-Auth") String x_auth,
                                 @Header("duplicate-lock") String duplicate_lock,
                                 @Body JsonObject body);

    /**
     * Sends the same duplicate-lock header as createOrder, here for a bundle.
     */
    @POST
    Call<JsonObject> createOrderBundle(@Url String url,
                                 @Header("X-Auth") String x_auth,
                                 @Header("duplicate-lock") String duplicate_lock,
                                 @Body JsonObject body);

    /**
     * Updates go as POST with a JSON body, not PATCH.
     */
    @POST
    Call<JsonObject> updateOrder(@Url String url,
                                 @Header("X-Auth") String x_auth,
                                 @Body JsonObject body);

    @GET
    Call<JsonObject> getOrderCancelReasons(@Url String url,
                                           @Header("X-Auth") String x_auth);

    @GET
    Call<JsonObject> getPolls(@Url String url,
                              @Header("X-Auth") String x_auth);

    /**
     * The answer goes out as a JSON body with only the session header.
     */
    @POST
    Call<JsonObject> sendPollAnswer(@Url String url,
                                    @Header("X-Auth") String x_auth,
                                    @Body JsonObject body);

    /**
     * The long named order_id is sent under the order_bundle_id key. Both flags are primitive and
     * always present.
     */
    @GET
    Call<JsonObject> getOrdersByBundle(@Url String url,
                                  @Query("order_bundle_id") long order_id,
                                  @Header("X-Auth") String x_auth,
                                       @Header("X-TM-Key") String x_tm_key,
                                       @Query("need_check_polls") boolean need_check_polls,
                                       @Query("need_operator_chat_client_unread_messages_count") boolean need_operator_chat_client_unread_messages_count);
    /**
     * count is sent as order_bundles_count and is always present, since it is a primitive int.
     */
    @GET
    Call<JsonObject> getOrderBundlesHistory(@Url String url,
                                       @Query("order_bundles_count") int count,
                                       @Header("X-Auth") String x_auth,
                                            @Header("X-TM-Key") String x_tm_key);
    /**
     * Lists bundles with the same two always-sent flags as getOrdersByBundle.
     */
    @GET
    Call<JsonObject> getOrderBundles(@Url String url,
                                     @Header("X-Auth") String x_auth,
                                     @Header("X-TM-Key") String x_tm_key,
                                     @Query("need_check_polls") boolean need_check_polls,
                                     @Query("need_operator_chat_client_unread_messages_count") boolean need_operator_chat_client_unread_messages_count);

    /**
     * Sends X-Group-Key, not X-TM-Key, alongside X-Auth.
     */
    @GET
    Call<JsonObject> getOrderFrameUrl(@Url String url,
                                  @Query("order_id") String order_id,
                                  @Header("X-Auth") String x_auth,
                                      @Header("X-Group-Key") String group_key);

    /**
     * The boxed paging values drop out when null, so a caller can give one bound only. For
     * example, messages_count 50 and greater-than ID 120 with a null lesser-than ID gives
     * messages_count=50&get_messages_greater_than_id=120. order_id is a primitive long and always
     * sent.
     */
    @GET
    Call<JsonObject> getChatMessages(@Url String url,
                                     @Header("X-Auth") String x_auth,
                                     @Header("X-TM-Key") String x_tm_key,
                                     @Query("order_id") long order_id,
                                     @Query("messages_count") Integer messages_count,
                                     @Query("get_messages_greater_than_id") Long getMessagesGreaterThanId,
                                     @Query("get_messages_lesser_than_id") Long getMessagesLesserThanId,
                                     @Query("need_get_client_messages") Boolean need_get_client_messages);

    /**
     * Same paging as getChatMessages, but keyed by client_id and with an optional change-time
     * bound passed as a String.
     */
    @GET
    Call<JsonObject> getChatMessagesWithOperator(@Url String url,
                                                 @Header("X-Auth") String x_auth,
                                                 @Header("X-TM-Key") String x_tm_key,
                                                 @Query("client_id") long client_id,
                                                 @Query("messages_count") Integer messages_count,
                                                 @Query("get_messages_greater_than_id") Long getMessagesGreaterThanId,
                                                 @Query("get_messages_lesser_than_id") Long getMessagesLesserThanId,
                                                 @Query("get_messages_change_time_greater_than") String getMessagesChangeTimeGreaterThan);

    @POST
    Call<JsonObject> sendChatMessage(@Url String url,
                                     @Header("X-Auth") String x_auth,
                                     @Header("X-TM-Key") String x_tm_key,
                                     @Body @NonNull JsonObject body);

    /**
     * Operator-chat counterpart of sendChatMessage, with the same two headers.
     */
    @POST
    Call<JsonObject> sendChatMessageToOperator(@Url String url,
                                     @Header("X-Auth") String x_auth,
                                     @Header("X-TM-Key") String x_tm_key,
                                     @Body @NonNull JsonObject body);

    /**
     * A POST with a JSON body and both headers.
     */
    @POST
    Call<JsonObject> setMessageRead(@Url String url,
                                    @Header("X-Auth") String x_auth,
                                    @Header("X-TM-Key") String x_tm_key,
                                    @Body @NonNull JsonObject body);

    @POST
    Call<JsonObject> changeEmployee(@Url String url,
                                    @Header("X-Auth") String x_auth,
                                    @Body JsonObject body);

    /**
     * Cancellation is a POST with a body and only X-Auth; cancelOrderBundle also sends X-TM-Key.
     */
    @POST
    Call<JsonObject> cancelOrder(@Url String url,
                                 @Header("X-Auth") String x_auth,
                                 @Body JsonObject body);

    @POST
    Call<JsonObject> clientStartOrder(@Url String url,
                                    @Header("X-Auth") String x_auth,
                                    @Body JsonObject body);

    @POST
    Call<JsonObject> clientFinishOrder(@Url String url,
                                     @Header("X-Auth") String x_auth,
                                     @Body JsonObject body);

    /**
     * Removing from history is a POST, not DELETE, so it carries a body.
     */
    @POST
    Call<JsonObject> deleteOrderFromHistory(@Url String url,
                                            @Header("X-Auth") String x_auth,
                                            @Body JsonObject body);

    /**
     * The Java parameter widht is sent as width; width and height are primitive ints and always
     * sent.
     */
    @GET
    Call<JsonObject> getCarPhoto(@Url String url,
                                 @Header("X-Auth") String x_auth,
                                 @Query("car_id") String car_id,
                                 @Query("width") int widht,
                                 @Query("height") int height);

    /**
     * Same size parameters as getCarPhoto, keyed by driver_id.
     */
    @GET
    Call<JsonObject> getDriverPhoto(@Url String url,
                                    @Header("X-Auth") String x_auth,
                                    @Query("driver_id") String driver_id,
                                    @Query("width") int width,
                                    @Query("height") int height);


    @GET
    Call<JsonObject> getCrewPhoto(@Url String url,
                                  @Header("X-Auth") String x_auth,
                                  @Query("crew_id") String crew_id,
                                  @Query("width") int width,
                                  @Query("height") int height );

    /**
     * Header order here is X-TM-Key then X-Auth, the reverse of most calls, so swapped arguments
     * compile silently. radius, lon, lat, special_transport, maxCrewsCount and need_car_info are
     * boxed and drop out when null. crewGroupIds goes under crew_group_id.
     */
    @GET
    Call<JsonObject> getCrewsTracks(@Url String url,
                                    @Header("X-TM-Key") String x_tm_key,
                                    @Header("X-Auth") String x_auth,
                                    @Query("time") String time,
                                    @Query("radius") Double radius,
                                    @Query("lon") Double lon,
                                    @Query("lat") Double lat,
                                    @Query("crew_ids") String crewIds,
                                    @Query("crew_group_id") String crewGroupIds,
                                    @Query("need_crews_on_order") boolean need_crews_on_order,
                                    @Query("need_crews_on_break") boolean need_crews_on_break,
                                    @Query("special_transport") Boolean special_transport,
                                    @Query("max_crews_count") Integer maxCrewsCount,
                                    @Query("need_car_info") Boolean need_car_info);

    /**
     * The query comes before the header in the parameter list; a null special_transport omits it.
     */
    @GET
    Call<JsonObject> getCrewsCoords(@Url String url,
                                    @Query("special_transport") Boolean special_transport,
                                    @Header("X-Auth") String x_auth);

    /**
     * lat and lon are primitive doubles, always sent in their Java string form, so 55.75 goes as
     * lat=55.75.
     */
    @GET
    Call<JsonObject> getEntrancePoints(@Url String url,
                                      @Header("X-Auth") String x_auth,
                                      @Query("address") String address,
                                      @Query("lat") double lat,
                                      @Query("lon") double lon);
    /**
     * Both connect calls are POSTs with a body and X-Auth only.
     */
    @POST
    Call<JsonObject> connectClientAndDriver(@Url String url,
                                      @Header("X-Auth") String x_auth,
                                      @Body JsonObject body);

    @POST
    Call<JsonObject> connectClientAndDispatcher(@Url String url,
                                            @Header("X-Auth") String x_auth,
                                            @Body JsonObject body);

    /**
     * Route data sends X-Group-Key together with X-Auth and X-TM-Key; getRoutesVersion and
     * getRouteStops take the same three headers.
     */
    @GET
    Call<JsonObject> getRoutes(@Url String url,
                                      @Header("X-Auth") String x_auth,
                                      @Header("X-TM-Key") String x_tm_key,
                                      @Header("X-Group-Key") String x_group_key);

    @GET
    Call<JsonObject> getRoutesVersion(@Url String url,
                               @Header("X-Auth") String x_auth,
                               @Header("X-TM-Key") String x_tm_key,
                               @Header("X-Group-Key") String x_group_key);

    @GET
    Call<JsonObject> getRouteStops(@Url String url,
                               @Header("X-Auth") String x_auth,
                               @Header("X-TM-Key") String x_tm_key,
                               @Header("X-Group-Key") String x_group_key);

    /**
     * Sent as a POST, so the criteria travel in the JSON body rather than the query.
     */
    @POST
    Call<JsonObject> getOptimalCrews(@Url String url,
                             @Header("X-Auth") String x_auth,
                             @Body JsonObject body);

    /**
     * Sends no header; all input goes in the body.
     */
    @POST
    Call<JsonObject> forwardGeocodeWithTM(@Url String url,
                                          @Body JsonObject body);

    /**
     * The search_in_* and get_* switches are primitive booleans and always sent. lat, lon and
     * radius are boxed Doubles dropped when null, and max_addresses_count is passed as a String.
     */
    @GET
    Call<JsonObject> reverseGeocodeWithTM(@Url String url,
                                          @Query("get_cities") boolean get_cities,
                                          @Query("get_streets") boolean get_streets,
                                          @Query("get_points") boolean get_points,
                                          @Query("get_houses") boolean get_houses,
                                          @Query("street") String street,
                                          @Query("house") String house,
                                          @Query("city") String city,
                                          @Query("max_addresses_count") String max_addresses_count,
                                          @Query("search_in_google") boolean search_in_google,
                                          @Query("search_in_tm") boolean search_in_tm,
                                          @Query("search_in_2gis") boolean search_in_2gis,
                                          @Query("search_in_mapmd") boolean search_in_mapmd,
                                          @Query("search_in_dadata") boolean search_in_dadata,
                                          @Query("lat") Double lat,
                                          @Query("lon") Double lon,
                                          @Query("radius") Double radius,
                                          @Query("place_id") String place_id,
                                          @Query("search_text") String search_text);

    /**
     * Sends no header and no query.
     */
    @GET
    Call<JsonObject> getRequirements(@Url String url);

    @GET
    Call<JsonObject> getOrderBundleTypes(@Url String url,
                                         @Header("X-Auth") String x_auth,
                                         @Header("X-TM-Key") String x_tm_key);

    /**
     * Accepting and cancelling an auction are both POSTs with a body and X-Auth.
     */
    @POST
    Call<JsonObject> acceptAuction(@Url String url,
                                    @Header("X-Auth") String x_auth,
                                    @Body JsonObject body);

    @POST
    Call<JsonObject> cancelAuction(@Url String url,
                                   @Header("X-Auth") String x_auth,
                                   @Body JsonObject body);

    /**
     * The payment details go in the body, with X-Auth as the only header.
     */
    @POST
    Call<JsonObject> setOrderPaymentDetails(@Url String url,
                                            @Header("X-Auth") String x_auth,
                                            @Body JsonObject body);

    /**
     * order_id (long) and number (int) are primitives, so both are always in the query.
     */
    @GET
    Call<JsonObject> loadFeedbackPhoto(@Url String url,
                                       @Header("X-Auth") String x_auth,
                                       @Query("order_id") long order_id,
                                       @Query("number") int number);

    @POST
    Call<JsonObject> sendFeedbackPhoto(@Url String url,
                                    @Header("X-Auth") String x_auth,
                                    @Body JsonObject body);

    @POST
    Call<JsonObject> sendFeedback(@Url String url,
                                       @Header("X-Auth") String x_auth,
                                       @Body JsonObject body);

    @POST
    Call<JsonObject> createInvoiceForPayment(@Url String url,
                                             @Header("X-Auth") String x_auth,
                                             @Body JsonObject body);

    /**
     * Sends no header.
     */
    @GET
    Call<JsonObject> getCustomization(@Url String url);

    @POST
    Call<JsonObject> deleteAccount(@Url String url,
                                   @Header("X-Auth") String x_auth);

    @POST
    Call<JsonObject> setPushTokenStatus(@Url String url,
                                        @Header("X-Auth") String x_auth,
                                        @Body JsonObject body);

    /**
     * Sent as a POST, so the request data is the JSON body; X-TM-Key goes with X-Auth.
     */
    @POST
    Call<JsonObject> getCarsForOrderBundle(@Url String url,
                                        @Header("X-Auth") String x_auth,
                                           @Header("X-TM-Key") String x_tm_key,
                                        @Body JsonObject body);

    @POST
    Call<JsonObject> setClientIsComing(@Url String url,
                                        @Header("X-Auth") String x_auth,
                                        @Body JsonObject body);

    @POST
    Call<JsonObject> setCrew(@Url String url,
                                       @Header("X-Auth") String x_auth,
                                       @Body JsonObject body);

    /**
     * Road event types, events and event creation all send both X-Auth and X-TM-Key.
     */
    @GET
    Call<JsonObject> getRoadEventTypes(@Url String url,
                                       @Header("X-Auth") String x_auth,
                                       @Header("X-TM-Key") String x_tm_key);

    @GET
    Call<JsonObject> getRoadEvents(@Url String url,
                                       @Header("X-Auth") String x_auth,
                                       @Header("X-TM-Key") String x_tm_key);

    @POST
    Call<JsonObject> createRoadEvent(@Url String url,
                                          @Header("X-Auth") String x_auth,
                                          @Header("X-TM-Key") String x_tm_key,
                                          @Body JsonObject body);

    /**
     * limit and offset are Strings here rather than ints, so null omits them; passing "20" and
     * "40" gives limit=20&offset=40. The headers come last in the parameter list.
     */
    @GET
    Call<JsonObject> getAccountOperationsHistory(@Url String url,
                                     @Query("account_kind") String account_kind,
                                     @Query("client_id") String client_id,
                                     @Query("limit") String limit,
                                     @Query("offset") String offset,
                                     @Header("X-Auth") String x_auth,
                                     @Header("X-TM-Key") String x_tm_key);

    /**
     * A GET with order_id as a String query; both headers come after it.
     */
    @GET
    Call<JsonObject> checkCancelOrderPenalty(@Url String url,
                                             @Query("order_id") String order_id,
                                             @Header("X-Auth") String x_auth,
                                             @Header("X-TM-Key") String x_tm_key);

    @POST
    Call<JsonObject> setFamilyAccountOptions(@Url String url,
                                   @Header("X-Auth") String x_auth,
                                   @Body JsonObject body);

    /**
     * Sends only X-Auth and the body.
     */
    @POST
    Call<JsonObject> createAlarm(@Url String url,
                                             @Header("X-Auth") String x_auth,
                                             @Body JsonObject body);

    /**
     * This call and cancelOrderBundle send X-TM-Key in addition to X-Auth.
     */
    @POST
    Call<JsonObject> finishSharingOrder(@Url String url,
                                         @Header("X-Auth") String x_auth,
                                         @Header("X-TM-Key") String x_tm_key,
                                         @Body JsonObject body);

    @POST
    Call<JsonObject> cancelOrderBundle(@Url String url,
                                        @Header("X-Auth") String x_auth,
                                        @Header("X-TM-Key") String x_tm_key,
                                        @Body JsonObject body);

    /**
     * crew_group is a primitive long named crew_group_key in Java, so it is always sent;
     * getSharingCars uses the same parameter.
     */
    @GET
    Call<JsonObject> getSharingParkings(@Url String url,
                                                   @Header("X-Auth") String x_auth,
                                                   @Header("X-TM-Key") String x_tm_key,
                                        @Query("crew_group") long crew_group_key);

    @GET
    Call<JsonObject> getSharingCars(@Url String url,
                                    @Header("X-Auth") String x_auth,
                                    @Header("X-TM-Key") String x_tm_key,
                                    @Query("crew_group") long crew_group_key);

    /**
     * Sends all three keys: X-Auth, X-TM-Key and X-Group-Key.
     */
    @GET
    Call<JsonObject> getWorkCalendarDayTypes(@Url String url,
                                             @Header("X-Auth") String x_auth,
                                             @Header("X-TM-Key") String x_tm_key,
                                             @Header("X-Group-Key") String x_group_key);

}
