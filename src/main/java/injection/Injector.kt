package injection

import app.analytics.AnalyticsManager
import app.canceling.CancelingRepository
import app.di.AllaLinApiProvider
import app.di.ApplicationProviderHolder
import app.di.AuthManagerProviderHolder
import app.di.ErrorLoggerProviderHolder
import app.di.LanguageManagerProviderHolder
import app.di.LocationStoreProviderHolder
import app.di.MediaCacheProviderHolder
import app.di.ObsavanApiServiceHolder
import app.di.ObsavanApiServiceProvider
import app.di.OrdersHistoryManagerProviderHolder
import app.di.PaymentGateServiceHolder
import app.di.PaymentManagerProviderHolder
import app.di.PushApiProvider
import app.di.PushMessageHandlerProviderHolder
import app.di.RequirementsRepositoryProviderHolder
import app.di.SavedAddressesProviderHolder
import app.di.TaxiCompanyRepositoryProviderHolder
import app.di.TmGeoserviceApiServiceHolder
import app.di.YandexApiProvider
import app.di3.AppComponent
import app.di3.AppMembersInjector
import app.drararex.DraraRexManager
import app.geocoding.GeocodingManager
import app.location.LocationStore
import app.media.MediaCache
import app.newaddresses.NewAddressManager
import app.news.NewsManager
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import app.payment.PaymentManager
import app.polls.PollStore
import app.promotion.PromoCodeController
import app.push2.PushMessageHandler
import app.routes.RoutesState
import app.sharing.DralaRixOrderManager
import app.vtm.selection.VtmCityManager
import appcontext.AppModule
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.api.tmgeoservice.TMGeoserviceApiService
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider
import company.cache.TaxiCompanyRepository
import config.AuthManager
import crew.gps.RoadEventsRepository
import crews.CrewListManager
import history.provider.OrdersHistoryManager
import interactor.Interactor
import jaldato.JaldaToRepository
import language.LanguageManager
import logging.ErrorLogger
import media.MediaContentProvider
import modules.AboutInteractorModule
import modules.AnalyticsManagerModule
import modules.CancelingRepositoryModule
import modules.ClientInfoManagerModule
import modules.CrewListManagerModule
import modules.CrewTypesManagerModule
import modules.GeocodingManagerModule
import modules.MediaContentProviderModule
import modules.NewAddressManagerModule
import modules.NewsManagerModule
import modules.OrderFacadeModule
import modules.OrderTimeManagerModule
import modules.PollStoreModule
import modules.PromoCodeControllerModule
import modules.RoadEventsRepositoryModule
import modules.RoutesStateModule
import modules.SpecialTransportRepositoryModule
import modules.VehicleSharingOrderManagerModule
import modules.VtmCityManagerModule
import network.ApiServiceFactory
import payment.PaymentGateProvider
import requirements.RequirementsRepository

/**
 * The app-wide object graph, built once in ObsavanApplication.onCreate. Callers fill their
 * fields through component, e.g. `injector.component.injectAboutView(this)`.
 */
class Injector(application: ObsavanApplication) {
    @JvmField
    val component: AppMembersInjector = AppComponent.newBuilder()
        .setAppModule(AppModule(application))
        .setApiModule(VtmCityManagerModule(VtmCityManager.getInstance()))
        .setDatabaseModule(TaxiCompanyRepositoryProviderHolder(TaxiCompanyRepository.getInstance()))
        .setCardModule(LanguageManagerProviderHolder(LanguageManager.getInstance()))
        .setNewsModule(ErrorLoggerProviderHolder(ErrorLogger.getInstance()))
        .setDialogModule(AuthManagerProviderHolder(AuthManager.getInstance()))
        .setFeedModule(ClientInfoManagerModule(ClientInfoManager.getInstance()))
        .setServiceHolder(PushMessageHandlerProviderHolder(PushMessageHandler.getInstance()))
        .setRouteModule(MediaCacheProviderHolder(MediaCache.getInstance()))
        .setAuthModule(AnalyticsManagerModule(AnalyticsManager.getInstance()))
        .setPushModuleLegacy(NewsManagerModule(NewsManager.getInstance()))
        .setFundsModule(LocationStoreProviderHolder(LocationStore.getInstance()))
        .setDispatcherModule(PromoCodeControllerModule(PromoCodeController.getInstance()))
        .setCacheModule(ApplicationProviderHolder(ApplicationProvider.getInstance()))
        .setHistoryModule(PaymentManagerProviderHolder(PaymentManager.getInstance()))
        .setAchievementModule(OrderFacadeModule(OrderFacade.getInstance()))
        // updateClientInfo and updateOrder go through the second service, which sends nulls
        // so that fields can be cleared.
        .setPreferencesModule(ObsavanApiServiceProvider(ApiServiceFactory().createService()))
        .setContextModule(ObsavanApiServiceHolder(ApiServiceFactory().createServiceSerializingNulls()))
        .setChatModule(MediaContentProviderModule(MediaContentProvider.getInstance()))
        .setPaymentModule(SpecialTransportRepositoryModule(JaldaToRepository.getInstance()))
        .setTariffModule(CrewTypesManagerModule(DraraRexManager.getInstance()))
        .setProviderModule(OrderTimeManagerModule(OrderTimeManager.getInstance()))
        .setTimeStartModule(RequirementsRepositoryProviderHolder(RequirementsRepository.getInstance()))
        .setNetworkModule(SavedAddressesProviderHolder(SavedAddressesProvider.getInstance()))
        .setSharingModule(GeocodingManagerModule(GeocodingManager.getInstance()))
        .setSettingsModule(TmGeoserviceApiServiceHolder(TMGeoserviceApiService.create()))
        .setAddressModule(PaymentGateServiceHolder(PaymentGateProvider().createPaymentGateService()))
        .setCurrentOrdersModule(PushApiProvider(app.push.PushApiProvider().createService()))
        .setLocationModule(YandexApiProvider(geocode.YandexApiProvider().createApiService()))
        .setUserModule(AllaLinApiProvider(obsavan.allalin.AllaLinApiProvider().apiService))
        .setBalanceModule(OrdersHistoryManagerProviderHolder(OrdersHistoryManager.getInstance()))
        .setOrderModule(CrewListManagerModule(CrewListManager.getInstance()))
        .setGuideModule(AboutInteractorModule(Interactor.getInstance()))
        .setPushModule(RoutesStateModule(RoutesState.getInstance()))
        .setSavedAddressModule(PollStoreModule(PollStore.getInstance()))
        .setVehicleModule(NewAddressManagerModule(NewAddressManager.getInstance()))
        .setMapModule(RoadEventsRepositoryModule(RoadEventsRepository.getInstance()))
        .setBundleModule(CancelingRepositoryModule(CancelingRepository.getInstance()))
        .setAnalyticsModule(VehicleSharingOrderManagerModule(DralaRixOrderManager.getInstance()))
        .build()
}
