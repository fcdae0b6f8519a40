/*
 * Builds the object that hands shared app services to screens, views, adapters and API clients.
 * Builder gathers 39 module objects, and build() refuses to go on while any is missing, then
 * passes them all to AppComponentImpl, whose constructor runs initialize to turn each module into
 * a DoubleCheck-wrapped Provider kept in a field. Each public inject method delegates to a helper
 * that calls get() on the holders its target needs and hands the results to static setters on a
 * per-target injector class. Because DoubleCheck caches, every target injected by one
 * AppComponentImpl receives the same instance of a given service, created on the first get() that
 * reaches it.
 */
package app.di3;

import app.about.bindings.AboutPresenterBinder;
import interactor.Interactor;
import app.accountdelete.AccountDeleteFieldInjector;
import achievementlist.AchievementListAdapterInjector;
import achievements.AchievementsPresenter;
import achievements.ViewInjector;
import app.addcard.AddCardFieldInjector;
import app.newaddresses.NewAddressManager;
import agreement.AgreementPresenter;
import agreement.ViewModelInjector;
import app.analytics.AnalyticsManager;
import appcontext.AppModule;
import app.context.ContextProvider;
import config.AuthManager;
import app.auth.AuthInjectors;
import app.balance.BalanceDetailAdapterInjector;
import app.balancedetail.BalanceDetailPresenterInjector;
import injection.BundleDisplayModes;
import injection.LoggerInjector;
import bundleshistory.BundleInfoViewInjector;
import app.bundles.views.BundlesHistoryAttrsView;
import bundleshistory.BundlesHistoryAttrsViewInjector;
import app.renvino.BundlesHistoryDetailInjector;
import bundlesimplehistory.BundleSimpleHistoryPresenterInjector;
import app.ui.binding.ActivityFieldBinder;
import app.canceling.CancelingRepository;
import clientinfo.ClientInfoManager;
import company.cache.TaxiCompanyRepository;
import crews.CrewListManager;
import app.crews.ui.BundleSelectView;
import app.crews.ui.DialogFieldSetter;
import app.crews.ui.DialogModel;
import app.crews.ui.PanelFieldSetter;
import app.crews.ui.JaldaToDetailView;
import app.crews.ui.OrderScreenFieldSetter;
import app.drararex.DraraRexManager;
import app.currentorders.CurrentOrdersFieldSetters;
import dispatcher.chat.DispatcherChatPresenterInjector;
import app.allalin.AllaLinClient;
import app.allalin.AllaLinClientInjector;
import family.FamilyViewInjector;
import favorite.FavoriteActivityInjector;
import feedbacks.FeedbackPresenterInjector;
import finishorder.FinishOrderChoiceAdapterInjector;
import app.ixsabex.IxsaBexFieldsBinder;
import app.geocoding.GeocodingManager;
import cynonix.GuidesFieldBinder;
import history.provider.OrdersHistoryManager;
import historyadapters.BundlesSimpleHistoryFinishOrderChoiceAdapterInjector;
import ui.adapters2.OrdersHistoryAdapter;
import historyadapters.OrdersHistoryAdapterInjector;
import app.orderhistory.HistoryAddressesBinder;
import app.orderhistory.HistoryCrewTypeBinder;
import app.orderhistory.HistoryTimeStartBinder;
import language.LanguageManager;
import app.location.LocationStore;
import logging.ErrorLogger;
import app.media.MediaCache;
import media.MediaContentProvider;
import modules.AboutInteractorFactory;
import modules.AboutInteractorModule;
import modules.AnalyticsManagerFactory;
import modules.AnalyticsManagerModule;
import app.di.ApplicationProviderFactory;
import app.di.ApplicationProviderHolder;
import modules.AuthManagerFactory;
import app.di.AuthManagerProviderHolder;
import modules.CancelingRepositoryFactory;
import modules.CancelingRepositoryModule;
import modules.ClientInfoManagerFactory;
import modules.ClientInfoManagerModule;
import modules.CrewListManagerFactory;
import modules.CrewListManagerModule;
import modules.CrewTypesManagerFactory;
import modules.CrewTypesManagerModule;
import app.di.AllaLinApiFactory;
import app.di.AllaLinApiProvider;
import modules.ErrorLoggerFactory;
import app.di.ErrorLoggerProviderHolder;
import modules.GeocodingManagerFactory;
import modules.GeocodingManagerModule;
import app.di.GeoserviceApiFactory;
import modules.LanguageManagerFactory;
import app.di.LanguageManagerProviderHolder;
import modules.LocationStoreFactory;
import app.di.LocationStoreProviderHolder;
import modules.MediaCacheFactory;
import app.di.MediaCacheProviderHolder;
import modules.MediaContentProviderFactory;
import modules.MediaContentProviderModule;
import modules.NewAddressManagerFactory;
import modules.NewAddressManagerModule;
import modules.NewsManagerFactory;
import modules.NewsManagerModule;
import modules.OrderFacadeFactory;
import modules.OrderFacadeModule;
import modules.OrderTimeManagerFactory;
import modules.OrderTimeManagerModule;
import modules.OrdersHistoryManagerFactory;
import app.di.OrdersHistoryManagerProviderHolder;
import modules.PaymentGateDependencyFactory;
import app.di.PaymentGateServiceHolder;
import modules.PaymentManagerFactory;
import app.di.PaymentManagerProviderHolder;
import modules.PollStoreFactory;
import modules.PollStoreModule;
import modules.PromoCodeControllerFactory;
import modules.PromoCodeControllerModule;
import app.di.PushApiFactory;
import app.di.PushApiProvider;
import modules.PushMessageHandlerFactory;
import app.di.PushMessageHandlerProviderHolder;
import modules.RequirementsRepositoryFactory;
import app.di.RequirementsRepositoryProviderHolder;
import modules.RoadEventsRepositoryFactory;
import modules.RoadEventsRepositoryModule;
import modules.RoutesStateFactory;
import modules.RoutesStateModule;
import modules.SavedAddressesDependencyFactory;
import app.di.SavedAddressesProviderHolder;
import modules.SecondaryTaxophoneApiFactory;
import modules.SpecialTransportRepositoryFactory;
import modules.SpecialTransportRepositoryModule;
import modules.TaxiCompanyRepositoryFactory;
import app.di.TaxiCompanyRepositoryProviderHolder;
import modules.TaxophoneApiFactory;
import app.di.ObsavanApiServiceHolder;
import app.di.ObsavanApiServiceProvider;
import app.di.TmGeoserviceApiServiceHolder;
import modules.VehicleSharingOrderManagerFactory;
import modules.VehicleSharingOrderManagerModule;
import modules.VtmCityManagerFactory;
import modules.VtmCityManagerModule;
import app.di.YandexApiFactory;
import app.di.YandexApiProvider;
import app.addresses.ui.HolderFieldSetter;
import app.addresses.ui.ModelFieldSetter;
import app.addresses.ui.NewAddressMapView;
import app.addresses.ui.NewAddressesListView;
import app.address.view.NewAddressesFormInjector;
import app.news.NewsManager;
import newsscreen.NewsAdapterInjector;
import newsscreen.NewsListPresenterInjector;
import app.order.OrderFacade;
import app.orders_history.ui.OrdersHistoryFieldSetters;
import app.ordertime.OrderTimeManager;
import id.PaymentApi;
import paymentgate.PaymentApiInjector;
import app.payment.PaymentManager;
import app.photo.PhotoViewerStateInjector;
import pin2.PinCodePresenterInjector;
import pin2.PinPresenter;
import app.polls.PollStore;
import app.polls2.PollsPresenter;
import polls.PollsPresenterInjector;
import privacy.PrivacyPolicyInjector;
import app.promotion.PromoCodeController;
import push.PushRegistry;
import push.PushServiceInjector;
import app.push2.PushMessageHandler;
import requirements.RequirementsRepository;
import crew.gps.RoadEventsRepository;
import app.routes.RoutesState;
import selectlang.SelectLangPresenterInjector;
import settings.SettingsPresenterInjector;
import app.sharing.wiring.SharingFormInjector;
import app.orders.SpecialOrdersAdapter;
import specialorders.SpecialOrdersAdapterInjector;
import jaldato.JaldaToRepository;
import tariffs.TariffsPresenterInjector;
import api.client.ObsavanApiClient;
import taxophoneapi.ObsavanApiClientInjector;
import tmgeoservice.GeoserviceClient;
import tmgeoservice.GeoserviceClientInjector;
import app.userinfo.UserInfoInjectors;
import app.sharing.DralaRixOrderManager;
import dralarix.DralaRixFieldInjector;
import app.vtm.selection.VtmCityManager;
import api.ApiProvider;
import geocode.ApiProviderInjector;

import android.content.Context;

import com.zenrenix.obsavan.api.double_gis.AllaLinApiService;
import com.zenrenix.obsavan.api.payment.PaymentGateService;
import com.zenrenix.obsavan.api.push.PushApiService;
import com.zenrenix.obsavan.api.zenrenix.ObsavanApiService;
import com.zenrenix.obsavan.api.tmgeoservice.TMGeoserviceApiService;
import com.zenrenix.obsavan.api.yandex.YandexApiService;
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.ui.about.AboutPresenter;
import com.zenrenix.obsavan.ui.account_delete.AccountDeletePresenter;
import com.zenrenix.obsavan.ui.achievement.adapters.AchievementListAdapter;
import com.zenrenix.obsavan.ui.add_card.AddCardPresenter;
import com.zenrenix.obsavan.ui.auth.AuthPresenter;
import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailPresenter;
import com.zenrenix.obsavan.ui.balance_detail.adapters.BalanceDetailAdapter;
import com.zenrenix.obsavan.ui.bundle_simple_history.BundleSimpleHistoryPresenter;
import com.zenrenix.obsavan.ui.bundle_simple_history.adapters.BundlesSimpleHistoryFinishOrderChoiceAdapter;
import com.zenrenix.obsavan.ui.bundle_simple_history.views.BundlesSimpleHistoryAddressesView;
import com.zenrenix.obsavan.ui.bundle_simple_history.views.BundlesSimpleHistoryCrewTypeView;
import com.zenrenix.obsavan.ui.bundle_simple_history.views.BundlesSimpleHistoryTimeStartView;
import com.zenrenix.obsavan.ui.bundle_simple_state.BundleSimpleStatePresenter;
import com.zenrenix.obsavan.ui.renvino.BundlesHistoryPresenter;
import com.zenrenix.obsavan.ui.renvino.views.BundleInfoView;
import com.zenrenix.obsavan.ui.current_orders.CurrentOrdersPresenter;
import com.zenrenix.obsavan.ui.dispatcher_chat.DispatcherChatPresenter;
import com.zenrenix.obsavan.ui.family.FamilyAccountPresenter;
import com.zenrenix.obsavan.ui.favorite.FavoriteAddressPresenter;
import com.zenrenix.obsavan.ui.feedbacks.FeedbackPresenter;
import com.zenrenix.obsavan.ui.funds_filling.IxsaBexPresenter;
import com.zenrenix.obsavan.ui.guides.GuidesPresenter;
import com.zenrenix.obsavan.ui.new_addresses.NewAddressPresenter;
import com.zenrenix.obsavan.ui.news.NewsAdapter;
import com.zenrenix.obsavan.ui.news.NewsListPresenter;
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryPresenter;
import com.zenrenix.obsavan.ui.orders_history.adapters.FinishOrderChoiceAdapter;
import com.zenrenix.obsavan.ui.photo_viewer.PhotoViewerPresenterImpl;
import com.zenrenix.obsavan.ui.privacy_policy.PrivacyPolicyPresenterImpl;
import com.zenrenix.obsavan.ui.select_lang.SelectLangPresenterImpl;
import com.zenrenix.obsavan.ui.settings.SettingsPresenter;
import com.zenrenix.obsavan.ui.sharing.ReferralSharePresenter;
import com.zenrenix.obsavan.ui.tariffs.TariffsPresenter;
import com.zenrenix.obsavan.ui.user_info.UserInfoPresenter;
import com.zenrenix.obsavan.ui.vehicle_sharing.DralaRixPresenter;
import dagger.internal.Preconditions;
import dagger.internal.Provider;
import dagger.internal.DoubleCheck;

/**
 * AppComponent has no fields or instance methods and nothing here creates an instance of it.
 * Callers start at newBuilder(), and the object they inject with is the AppComponentImpl that
 * build() returns, typed as AppMembersInjector.
 */
public abstract class AppComponent {
	
	/**
	 * Returns a fresh Builder on every call, so nothing carries over between builds. Two
	 * components built this way each hold their own cached services, and targets injected by one
	 * never share instances with targets injected by the other.
	 */
	public static Builder newBuilder() {
		return new Builder();
	}
	
	/**
	 * Collects one instance of each of the 39 module types before build(). Each field and setter
	 * is named after the module type it holds, and that type decides which factory in initialize
	 * receives it.
	 */
	public static final class Builder {
		/**
		 * The fields are public, so code can assign them directly and skip the Preconditions.checkNotNull call that
		 * every setter makes. build() still passes each field to Preconditions.checkBuilderRequirement regardless of how it was
		 * set.
		 */
		public AppModule appModule;
		/**
		 * VtmCityManagerFactory consumes this module. The resulting vtmCityManager holder is read
		 * by thirteen inject helpers, from NewAddressMapView up to AboutPresenter, so a change to
		 * how it is built reaches most screens.
		 */
		public VtmCityManagerModule vtmCityManagerModule;
		/**
		 * TaxiCompanyRepositoryFactory turns this into taxiCompanyRepository, which nine
		 * presenters receive, among them Feedback, PrivacyPolicy, Tariffs, Settings,
		 * DispatcherChat, Auth and About.
		 */
		public TaxiCompanyRepositoryProviderHolder taxiCompanyRepositoryProviderHolder;
		/**
		 * LanguageManagerFactory turns this into languageManager. Twelve targets read it, and it
		 * is one of the few holders that also reaches plain views and adapters, such as
		 * DialogModel, BundleInfoView, NewsAdapter and OrdersHistoryAdapter.
		 */
		public LanguageManagerProviderHolder languageManagerProviderHolder;
		/**
		 * ErrorLoggerFactory turns this into errorLogger, which more inject helpers read than any
		 * other holder. A failure while creating the logger therefore shows up in whichever of
		 * those targets is injected first on a fresh component.
		 */
		public ErrorLoggerProviderHolder errorLoggerProviderHolder;
		/**
		 * AuthManagerFactory turns this into authManager. Eleven helpers read it, including Pin,
		 * UserInfo, Settings, FamilyAccount, Auth and AccountDelete.
		 */
		public AuthManagerProviderHolder authManagerProviderHolder;
		/**
		 * ClientInfoManagerFactory turns this into clientInfoManager. Nineteen presenters receive
		 * that holder, so nearly every screen that also takes analytics shares the same
		 * ClientInfoManager instance.
		 */
		public ClientInfoManagerModule clientInfoManagerModule;
		public PushMessageHandlerProviderHolder pushMessageHandlerProviderHolder;
		public MediaCacheProviderHolder mediaCacheProviderHolder;
		public AnalyticsManagerModule analyticsManagerModule;
		public NewsManagerModule newsManagerModule;
		public LocationStoreProviderHolder locationStoreProviderHolder;
		public PromoCodeControllerModule promoCodeControllerModule;
		/**
		 * ApplicationProviderFactory turns this into applicationProvider. Nine presenters read it,
		 * and a fresh instance is created only when the first of them is injected.
		 */
		public ApplicationProviderHolder applicationProviderHolder;
		public PaymentManagerProviderHolder paymentManagerProviderHolder;
		/**
		 * OrderFacadeFactory turns this into orderFacade. Seventeen targets receive it.
		 * JaldaToDetailView is the only one of them that is a view rather than a presenter.
		 */
		public OrderFacadeModule orderFacadeModule;
		public ObsavanApiServiceProvider obsavanApiServiceProvider;
		public ObsavanApiServiceHolder obsavanApiServiceHolder;
		public MediaContentProviderModule mediaContentProviderModule;
		/**
		 * SpecialTransportRepositoryFactory turns this module into the jaldaToRepository holder.
		 * To change how JaldaToRepository is built, start from this module, because no builder
		 * field is named after that type.
		 */
		public SpecialTransportRepositoryModule specialTransportRepositoryModule;
		/**
		 * CrewTypesManagerFactory turns this module into the draraRexManager holder, the
		 * DraraRexManager that eight order and history targets receive.
		 */
		public CrewTypesManagerModule crewTypesManagerModule;
		public OrderTimeManagerModule orderTimeManagerModule;
		public RequirementsRepositoryProviderHolder requirementsRepositoryProviderHolder;
		/**
		 * SavedAddressesDependencyFactory turns this into savedAddressesProvider. Five presenters
		 * receive it: UserInfo, FavoriteAddress, BundleSimpleHistory, OrdersHistory and
		 * AccountDelete.
		 */
		public SavedAddressesProviderHolder savedAddressesProviderHolder;
		public GeocodingManagerModule geocodingManagerModule;
		public TmGeoserviceApiServiceHolder tmGeoserviceApiServiceHolder;
		public PaymentGateServiceHolder paymentGateServiceHolder;
		public PushApiProvider pushApiProvider;
		public YandexApiProvider yandexApiProvider;
		public AllaLinApiProvider allaLinApiProvider;
		public OrdersHistoryManagerProviderHolder ordersHistoryManagerProviderHolder;
		public CrewListManagerModule crewListManagerModule;
		/**
		 * AboutInteractorFactory turns this module into the interactor holder, which only
		 * AboutPresenter receives.
		 */
		public AboutInteractorModule aboutInteractorModule;
		public RoutesStateModule routesStateModule;
		/**
		 * PollStoreFactory turns this into pollStore, which reaches DralaRixPresenter and
		 * PollsPresenter.
		 */
		public PollStoreModule pollStoreModule;
		public NewAddressManagerModule newAddressManagerModule;
		/**
		 * RoadEventsRepositoryFactory turns this into roadEventsRepository, read by
		 * BundleSimpleStatePresenter and DralaRixPresenter only.
		 */
		public RoadEventsRepositoryModule roadEventsRepositoryModule;
		public CancelingRepositoryModule cancelingRepositoryModule;
		/**
		 * VehicleSharingOrderManagerFactory turns this module into the dralaRixOrderManager
		 * holder. Its name and the holder's differ, so trace it by the factory it is passed to.
		 */
		public VehicleSharingOrderManagerModule vehicleSharingOrderManagerModule;
		
		/**
		 * Every field starts null. build() rejects the builder until all 39 have been assigned,
		 * whether through setters or by direct assignment to the public fields.
		 */
		public Builder() {
		}
		
		/**
		 * Every setter stores the result of Preconditions.checkNotNull on its argument, not the argument itself, and
		 * returns this so calls can be chained. Calling a setter a second time replaces the
		 * earlier value, and only the last value reaches build().
		 */
		public Builder setAppModule(AppModule appModule) {
			// checkNotNull throws NullPointerException before the assignment runs. A null argument
			// therefore leaves any earlier value in place, and the failure is reported at the
			// setter call instead of later inside build().
			this.appModule = Preconditions.checkNotNull(appModule);
			return this;
		}
		
		/**
		 * setVtmCityManagerModule takes the VtmCityManagerModule, and that value ends up in
		 * VtmCityManagerFactory.create.
		 */
		public Builder setVtmCityManagerModule(VtmCityManagerModule vtmCityManagerModule) {
			this.vtmCityManagerModule = Preconditions.checkNotNull(vtmCityManagerModule);
			return this;
		}
		
		public Builder setTaxiCompanyRepositoryProviderHolder(TaxiCompanyRepositoryProviderHolder taxiCompanyRepositoryProviderHolder) {
			// Like every setter here, this only stores the module. No factory sees it until
			// build() constructs AppComponentImpl, so setters may be called in any order.
			this.taxiCompanyRepositoryProviderHolder = Preconditions.checkNotNull(taxiCompanyRepositoryProviderHolder);
			return this;
		}
		
		public Builder setLanguageManagerProviderHolder(LanguageManagerProviderHolder languageManagerProviderHolder) {
			this.languageManagerProviderHolder = Preconditions.checkNotNull(languageManagerProviderHolder);
			return this;
		}
		
		public Builder setErrorLoggerProviderHolder(ErrorLoggerProviderHolder errorLoggerProviderHolder) {
			this.errorLoggerProviderHolder = Preconditions.checkNotNull(errorLoggerProviderHolder);
			return this;
		}
		
		/**
		 * setAuthManagerProviderHolder carries the AuthManagerProviderHolder, the only source of the authManager
		 * holder.
		 */
		public Builder setAuthManagerProviderHolder(AuthManagerProviderHolder authManagerProviderHolder) {
			this.authManagerProviderHolder = Preconditions.checkNotNull(authManagerProviderHolder);
			return this;
		}
		
		public Builder setClientInfoManagerModule(ClientInfoManagerModule clientInfoManagerModule) {
			// The value set here is read once, by ClientInfoManagerFactory.create inside
			// initialize. Replacing the module on the builder after build() has no effect on a
			// component already built.
			this.clientInfoManagerModule = Preconditions.checkNotNull(clientInfoManagerModule);
			return this;
		}
		
		public Builder setPushMessageHandlerProviderHolder(PushMessageHandlerProviderHolder pushMessageHandlerProviderHolder) {
			this.pushMessageHandlerProviderHolder = Preconditions.checkNotNull(pushMessageHandlerProviderHolder);
			return this;
		}
		
		public Builder setMediaCacheProviderHolder(MediaCacheProviderHolder mediaCacheProviderHolder) {
			this.mediaCacheProviderHolder = Preconditions.checkNotNull(mediaCacheProviderHolder);
			return this;
		}
		
		/**
		 * setAnalyticsManagerModule takes the AnalyticsManagerModule, which feeds analyticsManager, not
		 * authManager. The AuthManagerProviderHolder arrives through setAuthManagerProviderHolder.
		 */
		public Builder setAnalyticsManagerModule(AnalyticsManagerModule analyticsManagerModule) {
			this.analyticsManagerModule = Preconditions.checkNotNull(analyticsManagerModule);
			return this;
		}
		
		public Builder setNewsManagerModule(NewsManagerModule newsManagerModule) {
			this.newsManagerModule = Preconditions.checkNotNull(newsManagerModule);
			return this;
		}
		
		public Builder setLocationStoreProviderHolder(LocationStoreProviderHolder locationStoreProviderHolder) {
			this.locationStoreProviderHolder = Preconditions.checkNotNull(locationStoreProviderHolder);
			return this;
		}
		
		public Builder setPromoCodeControllerModule(PromoCodeControllerModule promoCodeControllerModule) {
			this.promoCodeControllerModule = Preconditions.checkNotNull(promoCodeControllerModule);
			return this;
		}
		
		public Builder setApplicationProviderHolder(ApplicationProviderHolder applicationProviderHolder) {
			this.applicationProviderHolder = Preconditions.checkNotNull(applicationProviderHolder);
			return this;
		}
		
		public Builder setPaymentManagerProviderHolder(PaymentManagerProviderHolder paymentManagerProviderHolder) {
			this.paymentManagerProviderHolder = Preconditions.checkNotNull(paymentManagerProviderHolder);
			return this;
		}
		
		public Builder setOrderFacadeModule(OrderFacadeModule orderFacadeModule) {
			this.orderFacadeModule = Preconditions.checkNotNull(orderFacadeModule);
			return this;
		}
		
		/**
		 * setObsavanApiServiceProvider and setObsavanApiServiceHolder take the two Obsavan API holder types.
		 * obsavanApiServiceProvider feeds obsavanApiService and obsavanApiServiceHolder feeds
		 * secondaryObsavanApiService. Both end up as ObsavanApiService.
		 */
		public Builder setObsavanApiServiceProvider(ObsavanApiServiceProvider obsavanApiServiceProvider) {
			this.obsavanApiServiceProvider = Preconditions.checkNotNull(obsavanApiServiceProvider);
			return this;
		}
		
		public Builder setObsavanApiServiceHolder(ObsavanApiServiceHolder obsavanApiServiceHolder) {
			this.obsavanApiServiceHolder = Preconditions.checkNotNull(obsavanApiServiceHolder);
			return this;
		}
		
		public Builder setMediaContentProviderModule(MediaContentProviderModule mediaContentProviderModule) {
			this.mediaContentProviderModule = Preconditions.checkNotNull(mediaContentProviderModule);
			return this;
		}
		
		public Builder setSpecialTransportRepositoryModule(SpecialTransportRepositoryModule specialTransportRepositoryModule) {
			this.specialTransportRepositoryModule = Preconditions.checkNotNull(specialTransportRepositoryModule);
			return this;
		}
		
		public Builder setCrewTypesManagerModule(CrewTypesManagerModule crewTypesManagerModule) {
			this.crewTypesManagerModule = Preconditions.checkNotNull(crewTypesManagerModule);
			return this;
		}
		
		public Builder setOrderTimeManagerModule(OrderTimeManagerModule orderTimeManagerModule) {
			this.orderTimeManagerModule = Preconditions.checkNotNull(orderTimeManagerModule);
			return this;
		}
		
		public Builder setRequirementsRepositoryProviderHolder(RequirementsRepositoryProviderHolder requirementsRepositoryProviderHolder) {
			this.requirementsRepositoryProviderHolder = Preconditions.checkNotNull(requirementsRepositoryProviderHolder);
			return this;
		}
		
		public Builder setSavedAddressesProviderHolder(SavedAddressesProviderHolder savedAddressesProviderHolder) {
			this.savedAddressesProviderHolder = Preconditions.checkNotNull(savedAddressesProviderHolder);
			return this;
		}
		
		public Builder setGeocodingManagerModule(GeocodingManagerModule geocodingManagerModule) {
			this.geocodingManagerModule = Preconditions.checkNotNull(geocodingManagerModule);
			return this;
		}
		
		/**
		 * setTmGeoserviceApiServiceHolder carries the TmGeoserviceApiServiceHolder, the source of geoserviceApi.
		 */
		public Builder setTmGeoserviceApiServiceHolder(TmGeoserviceApiServiceHolder tmGeoserviceApiServiceHolder) {
			this.tmGeoserviceApiServiceHolder = Preconditions.checkNotNull(tmGeoserviceApiServiceHolder);
			return this;
		}
		
		/**
		 * setPaymentGateServiceHolder stores the PaymentGateServiceHolder in paymentGateServiceHolder,
		 * and initialize turns that into paymentGateService.
		 */
		public Builder setPaymentGateServiceHolder(PaymentGateServiceHolder paymentGateServiceHolder) {
			this.paymentGateServiceHolder = Preconditions.checkNotNull(paymentGateServiceHolder);
			return this;
		}
		
		/**
		 * setPushApiProvider stores the PushApiProvider in pushApiProvider, which
		 * becomes pushApiService.
		 */
		public Builder setPushApiProvider(PushApiProvider pushApiProvider) {
			this.pushApiProvider = Preconditions.checkNotNull(pushApiProvider);
			return this;
		}
		
		/**
		 * setYandexApiProvider stores the YandexApiProvider in yandexApiProvider, which becomes
		 * yandexApiService.
		 */
		public Builder setYandexApiProvider(YandexApiProvider yandexApiProvider) {
			this.yandexApiProvider = Preconditions.checkNotNull(yandexApiProvider);
			return this;
		}
		
		/**
		 * setAllaLinApiProvider stores the AllaLinApiProvider in allaLinApiProvider, which becomes
		 * allaLinApiService.
		 */
		public Builder setAllaLinApiProvider(AllaLinApiProvider allaLinApiProvider) {
			this.allaLinApiProvider = Preconditions.checkNotNull(allaLinApiProvider);
			return this;
		}
		
		public Builder setOrdersHistoryManagerProviderHolder(OrdersHistoryManagerProviderHolder ordersHistoryManagerProviderHolder) {
			this.ordersHistoryManagerProviderHolder = Preconditions.checkNotNull(ordersHistoryManagerProviderHolder);
			return this;
		}
		
		public Builder setCrewListManagerModule(CrewListManagerModule crewListManagerModule) {
			this.crewListManagerModule = Preconditions.checkNotNull(crewListManagerModule);
			return this;
		}
		
		public Builder setAboutInteractorModule(AboutInteractorModule aboutInteractorModule) {
			this.aboutInteractorModule = Preconditions.checkNotNull(aboutInteractorModule);
			return this;
		}
		
		public Builder setRoutesStateModule(RoutesStateModule routesStateModule) {
			this.routesStateModule = Preconditions.checkNotNull(routesStateModule);
			return this;
		}
		
		public Builder setPollStoreModule(PollStoreModule pollStoreModule) {
			this.pollStoreModule = Preconditions.checkNotNull(pollStoreModule);
			return this;
		}
		
		public Builder setNewAddressManagerModule(NewAddressManagerModule newAddressManagerModule) {
			this.newAddressManagerModule = Preconditions.checkNotNull(newAddressManagerModule);
			return this;
		}
		
		public Builder setRoadEventsRepositoryModule(RoadEventsRepositoryModule roadEventsRepositoryModule) {
			this.roadEventsRepositoryModule = Preconditions.checkNotNull(roadEventsRepositoryModule);
			return this;
		}
		
		public Builder setCancelingRepositoryModule(CancelingRepositoryModule cancelingRepositoryModule) {
			this.cancelingRepositoryModule = Preconditions.checkNotNull(cancelingRepositoryModule);
			return this;
		}
		
		public Builder setVehicleSharingOrderManagerModule(VehicleSharingOrderManagerModule vehicleSharingOrderManagerModule) {
			this.vehicleSharingOrderManagerModule = Preconditions.checkNotNull(vehicleSharingOrderManagerModule);
			return this;
		}
		
		/**
		 * build() passes each of the 39 fields, together with its class, to Preconditions.checkBuilderRequirement in
		 * declaration order. AppComponentImpl is constructed only after all of those calls have
		 * returned. A new module needs five things to take effect: a field, a setter, a line here,
		 * a constructor argument and an initialize line.
		 */
		public AppMembersInjector build() {
			// The checks stop at the first null field. A builder missing several modules reports
			// only the earliest one in this order, so setting that one and rebuilding may reveal
			// the next.
			Preconditions.checkBuilderRequirement(appModule, AppModule.class);
			Preconditions.checkBuilderRequirement(vtmCityManagerModule, VtmCityManagerModule.class);
			Preconditions.checkBuilderRequirement(taxiCompanyRepositoryProviderHolder, TaxiCompanyRepositoryProviderHolder.class);
			Preconditions.checkBuilderRequirement(languageManagerProviderHolder, LanguageManagerProviderHolder.class);
			Preconditions.checkBuilderRequirement(errorLoggerProviderHolder, ErrorLoggerProviderHolder.class);
			Preconditions.checkBuilderRequirement(authManagerProviderHolder, AuthManagerProviderHolder.class);
			Preconditions.checkBuilderRequirement(clientInfoManagerModule, ClientInfoManagerModule.class);
			Preconditions.checkBuilderRequirement(pushMessageHandlerProviderHolder, PushMessageHandlerProviderHolder.class);
			Preconditions.checkBuilderRequirement(mediaCacheProviderHolder, MediaCacheProviderHolder.class);
			Preconditions.checkBuilderRequirement(analyticsManagerModule, AnalyticsManagerModule.class);
			Preconditions.checkBuilderRequirement(newsManagerModule, NewsManagerModule.class);
			Preconditions.checkBuilderRequirement(locationStoreProviderHolder, LocationStoreProviderHolder.class);
			Preconditions.checkBuilderRequirement(promoCodeControllerModule, PromoCodeControllerModule.class);
			Preconditions.checkBuilderRequirement(applicationProviderHolder, ApplicationProviderHolder.class);
			Preconditions.checkBuilderRequirement(paymentManagerProviderHolder, PaymentManagerProviderHolder.class);
			Preconditions.checkBuilderRequirement(orderFacadeModule, OrderFacadeModule.class);
			Preconditions.checkBuilderRequirement(obsavanApiServiceProvider, ObsavanApiServiceProvider.class);
			Preconditions.checkBuilderRequirement(obsavanApiServiceHolder, ObsavanApiServiceHolder.class);
			Preconditions.checkBuilderRequirement(mediaContentProviderModule, MediaContentProviderModule.class);
			Preconditions.checkBuilderRequirement(specialTransportRepositoryModule, SpecialTransportRepositoryModule.class);
			Preconditions.checkBuilderRequirement(crewTypesManagerModule, CrewTypesManagerModule.class);
			Preconditions.checkBuilderRequirement(orderTimeManagerModule, OrderTimeManagerModule.class);
			Preconditions.checkBuilderRequirement(requirementsRepositoryProviderHolder, RequirementsRepositoryProviderHolder.class);
			Preconditions.checkBuilderRequirement(savedAddressesProviderHolder, SavedAddressesProviderHolder.class);
			Preconditions.checkBuilderRequirement(geocodingManagerModule, GeocodingManagerModule.class);
			Preconditions.checkBuilderRequirement(tmGeoserviceApiServiceHolder, TmGeoserviceApiServiceHolder.class);
			Preconditions.checkBuilderRequirement(paymentGateServiceHolder, PaymentGateServiceHolder.class);
			Preconditions.checkBuilderRequirement(pushApiProvider, PushApiProvider.class);
			Preconditions.checkBuilderRequirement(yandexApiProvider, YandexApiProvider.class);
			Preconditions.checkBuilderRequirement(allaLinApiProvider, AllaLinApiProvider.class);
			Preconditions.checkBuilderRequirement(ordersHistoryManagerProviderHolder, OrdersHistoryManagerProviderHolder.class);
			Preconditions.checkBuilderRequirement(crewListManagerModule, CrewListManagerModule.class);
			Preconditions.checkBuilderRequirement(aboutInteractorModule, AboutInteractorModule.class);
			Preconditions.checkBuilderRequirement(routesStateModule, RoutesStateModule.class);
			Preconditions.checkBuilderRequirement(pollStoreModule, PollStoreModule.class);
			Preconditions.checkBuilderRequirement(newAddressManagerModule, NewAddressManagerModule.class);
			Preconditions.checkBuilderRequirement(roadEventsRepositoryModule, RoadEventsRepositoryModule.class);
			Preconditions.checkBuilderRequirement(cancelingRepositoryModule, CancelingRepositoryModule.class);
			Preconditions.checkBuilderRequirement(vehicleSharingOrderManagerModule, VehicleSharingOrderManagerModule.class);
			// Fields are passed in the constructor's parameter order, and each of the 39
			// parameters has a distinct type, so a swapped argument fails to compile. build() does
			// not clear the builder's fields, so calling it again yields a second, independent
			// component built from the same module objects.
			return new AppComponentImpl(appModule, vtmCityManagerModule, taxiCompanyRepositoryProviderHolder, languageManagerProviderHolder, errorLoggerProviderHolder, authManagerProviderHolder, clientInfoManagerModule, pushMessageHandlerProviderHolder, mediaCacheProviderHolder, analyticsManagerModule, newsManagerModule, locationStoreProviderHolder, promoCodeControllerModule, applicationProviderHolder, paymentManagerProviderHolder, orderFacadeModule, obsavanApiServiceProvider, obsavanApiServiceHolder, mediaContentProviderModule, specialTransportRepositoryModule, crewTypesManagerModule, orderTimeManagerModule, requirementsRepositoryProviderHolder, savedAddressesProviderHolder, geocodingManagerModule, tmGeoserviceApiServiceHolder, paymentGateServiceHolder, pushApiProvider, yandexApiProvider, allaLinApiProvider, ordersHistoryManagerProviderHolder, crewListManagerModule, aboutInteractorModule, routesStateModule, pollStoreModule, newAddressManagerModule, roadEventsRepositoryModule, cancelingRepositoryModule, vehicleSharingOrderManagerModule);
		}
	}
	
	/**
	 * All 39 holders are assigned only in initialize, during construction. Every inject helper
	 * reads them afterwards and leaves the one-time creation of each service to DoubleCheck rather
	 * than locking on its own.
	 */
	public static final class AppComponentImpl implements AppMembersInjector {
		/**
		 * Refers to this same instance. It is assigned during field initialization, before the
		 * constructor body calls initialize.
		 */
		public final AppComponentImpl component = this;
		
		/**
		 * The holders are raw Provider, so get() yields Object and each reader casts. A factory
		 * that produced a different type fails with ClassCastException at the first inject call
		 * that reads it, not at build(). This holder comes from ContextProvider.of rather than a
		 * Factory.create call, and only three adapters read it: BalanceDetailAdapter,
		 * BundlesSimpleHistoryFinishOrderChoiceAdapter and FinishOrderChoiceAdapter.
		 */
		public Provider context;
		
		public Provider vtmCityManager;
		
		public Provider taxiCompanyRepository;
		
		/**
		 * Built from analyticsManagerModule and read by thirty inject helpers. Together with
		 * errorLogger and clientInfoManager it forms the set that most presenters receive.
		 */
		public Provider analyticsManager;
		
		public Provider errorLogger;
		
		public Provider clientInfoManager;
		
		public Provider authManager;
		
		public Provider orderFacade;
		
		public Provider languageManager;
		
		public Provider pushMessageHandler;
		
		public Provider applicationProvider;
		
		public Provider mediaCache;
		
		/**
		 * Holds the connectivity Interactor, and only injectAboutPresenterMembers reads it.
		 */
		public Provider interactor;
		
		/**
		 * Only NewsListPresenter reads this holder, so the NewsManager instance is created the
		 * first time that presenter is injected.
		 */
		public Provider newsManager;
		
		/**
		 * Read by four presenters: NewsList, DralaRix, DispatcherChat and NewAddress. They all
		 * receive the same LocationStore instance.
		 */
		public Provider locationStore;
		
		public Provider paymentManager;
		
		/**
		 * Read by four presenters: UserInfo, ReferralShare, Auth and AccountDelete.
		 */
		public Provider promoCodeController;
		
		public Provider savedAddressesProvider;
		
		/**
		 * The primary service, built from obsavanApiServiceProvider through TaxophoneApiFactory.
		 * ObsavanApiClient is its only reader.
		 */
		public Provider obsavanApiService;
		
		/**
		 * Holds the same type as obsavanApiService but comes from a different module
		 * (ObsavanApiServiceHolder rather than ObsavanApiServiceProvider).
		 */
		public Provider secondaryObsavanApiService;
		
		/**
		 * Built from specialTransportRepositoryModule. Twelve order, history and address targets
		 * share this one JaldaToRepository instance, so state kept in it is visible across those
		 * screens.
		 */
		public Provider jaldaToRepository;
		
		/**
		 * Built from crewTypesManagerModule through CrewTypesManagerFactory and read by eight
		 * targets, among them JaldaToDetailView, SpecialOrdersAdapter and the crew-type history
		 * view.
		 */
		public Provider draraRexManager;
		
		/**
		 * Read by sixteen targets, more than any other holder outside the logger, analytics and
		 * client-info group. It is the dependency most of the small views receive alone or in
		 * pairs.
		 */
		public Provider orderTimeManager;
		
		public Provider requirementsRepository;
		
		public Provider routesState;
		
		/**
		 * Built from vehicleSharingOrderManagerModule. Only CurrentOrdersPresenter and
		 * DralaRixPresenter receive it.
		 */
		public Provider dralaRixOrderManager;
		
		public Provider geocodingManager;
		
		public Provider newAddressManager;
		
		/**
		 * Built from tmGeoserviceApiServiceHolder. GeoserviceClient is its only reader.
		 */
		public Provider geoserviceApi;
		
		/**
		 * Built from paymentGateServiceHolder. PaymentApi is its only reader.
		 */
		public Provider paymentGateService;
		
		/**
		 * Read only by PushRegistry. The yandexApiService and allaLinApiService holders below
		 * likewise each have a single reader, ApiProvider and AllaLinClient.
		 */
		public Provider pushApiService;
		
		public Provider yandexApiService;
		
		public Provider allaLinApiService;
		
		/**
		 * Read by BundleSimpleHistoryPresenter, OrdersHistoryPresenter and DralaRixPresenter,
		 * which therefore share one OrdersHistoryManager.
		 */
		public Provider ordersHistoryManager;
		
		/**
		 * Read by the same three presenters as ordersHistoryManager.
		 */
		public Provider crewListManager;
		
		/**
		 * Read by BundleSimpleHistory, OrdersHistory, DralaRix and Auth presenters.
		 */
		public Provider mediaContentProvider;
		
		public Provider pollStore;
		
		/**
		 * Read by BundleSimpleStatePresenter and DralaRixPresenter only.
		 */
		public Provider roadEventsRepository;
		
		/**
		 * Only injectBundleSimpleStatePresenterMembers reads this holder.
		 */
		public Provider cancelingRepository;
		
		/**
		 * Does nothing but forward the 39 modules to initialize in the same order. After it
		 * returns, every holder exists, but no service has been fetched through any holder until
		 * an inject call does so.
		 */
		public AppComponentImpl(AppModule appModule, VtmCityManagerModule vtmCityManagerModule, TaxiCompanyRepositoryProviderHolder taxiCompanyRepositoryProviderHolder, LanguageManagerProviderHolder languageManagerProviderHolder, ErrorLoggerProviderHolder errorLoggerProviderHolder, AuthManagerProviderHolder authManagerProviderHolder, ClientInfoManagerModule clientInfoManagerModule, PushMessageHandlerProviderHolder pushMessageHandlerProviderHolder, MediaCacheProviderHolder mediaCacheProviderHolder, AnalyticsManagerModule analyticsManagerModule, NewsManagerModule newsManagerModule, LocationStoreProviderHolder locationStoreProviderHolder, PromoCodeControllerModule promoCodeControllerModule, ApplicationProviderHolder applicationProviderHolder, PaymentManagerProviderHolder paymentManagerProviderHolder, OrderFacadeModule orderFacadeModule, ObsavanApiServiceProvider obsavanApiServiceProvider, ObsavanApiServiceHolder obsavanApiServiceHolder, MediaContentProviderModule mediaContentProviderModule, SpecialTransportRepositoryModule specialTransportRepositoryModule, CrewTypesManagerModule crewTypesManagerModule, OrderTimeManagerModule orderTimeManagerModule, RequirementsRepositoryProviderHolder requirementsRepositoryProviderHolder, SavedAddressesProviderHolder savedAddressesProviderHolder, GeocodingManagerModule geocodingManagerModule, TmGeoserviceApiServiceHolder tmGeoserviceApiServiceHolder, PaymentGateServiceHolder paymentGateServiceHolder, PushApiProvider pushApiProvider, YandexApiProvider yandexApiProvider, AllaLinApiProvider allaLinApiProvider, OrdersHistoryManagerProviderHolder ordersHistoryManagerProviderHolder, CrewListManagerModule crewListManagerModule, AboutInteractorModule aboutInteractorModule, RoutesStateModule routesStateModule, PollStoreModule pollStoreModule, NewAddressManagerModule newAddressManagerModule, RoadEventsRepositoryModule roadEventsRepositoryModule, CancelingRepositoryModule cancelingRepositoryModule, VehicleSharingOrderManagerModule vehicleSharingOrderManagerModule) {
			initialize(appModule, vtmCityManagerModule, taxiCompanyRepositoryProviderHolder, languageManagerProviderHolder, errorLoggerProviderHolder, authManagerProviderHolder, clientInfoManagerModule, pushMessageHandlerProviderHolder, mediaCacheProviderHolder, analyticsManagerModule, newsManagerModule, locationStoreProviderHolder, promoCodeControllerModule, applicationProviderHolder, paymentManagerProviderHolder, orderFacadeModule, obsavanApiServiceProvider, obsavanApiServiceHolder, mediaContentProviderModule, specialTransportRepositoryModule, crewTypesManagerModule, orderTimeManagerModule, requirementsRepositoryProviderHolder, savedAddressesProviderHolder, geocodingManagerModule, tmGeoserviceApiServiceHolder, paymentGateServiceHolder, pushApiProvider, yandexApiProvider, allaLinApiProvider, ordersHistoryManagerProviderHolder, crewListManagerModule, aboutInteractorModule, routesStateModule, pollStoreModule, newAddressManagerModule, roadEventsRepositoryModule, cancelingRepositoryModule, vehicleSharingOrderManagerModule);
		}
		
		/**
		 * The overrides below only delegate, and they discard the helper's return value.
		 */
		@Override
		public void injectPushRegistry(PushRegistry arg) {
			injectPushRegistryMembers(arg);
		}
		
		@Override
		public void injectPaymentApi(PaymentApi arg) {
			injectPaymentApiMembers(arg);
		}
		
		@Override
		public void injectAllaLinClient(AllaLinClient arg) {
			injectAllaLinClientMembers(arg);
		}
		
		@Override
		public void injectApiProvider(ApiProvider arg) {
			injectApiProviderMembers(arg);
		}
		
		@Override
		public void injectGeoserviceClient(GeoserviceClient arg) {
			injectGeoserviceClientMembers(arg);
		}
		
		@Override
		public void injectObsavanApiClient(ObsavanApiClient arg) {
			injectObsavanApiClientMembers(arg);
		}
		
		@Override
		public void injectBundleDisplayModes(BundleDisplayModes arg) {
			injectBundleDisplayModesMembers(arg);
		}
		
		@Override
		public void injectReferralSharePresenter(ReferralSharePresenter arg) {
			injectReferralSharePresenterMembers(arg);
		}
		
		@Override
		public void injectNewAddressMapView(NewAddressMapView arg) {
			injectNewAddressMapViewMembers(arg);
		}
		
		@Override
		public void injectNewAddressesListView(NewAddressesListView arg) {
			injectNewAddressesListViewMembers(arg);
		}
		
		@Override
		public void injectNewAddressPresenter(NewAddressPresenter arg) {
			injectNewAddressPresenterMembers(arg);
		}
		
		@Override
		public void injectFeedbackPresenter(FeedbackPresenter arg) {
			injectFeedbackPresenterMembers(arg);
		}
		
		@Override
		public void injectFamilyAccountPresenter(FamilyAccountPresenter arg) {
			injectFamilyAccountPresenterMembers(arg);
		}
		
		@Override
		public void injectAuthPresenter(AuthPresenter arg) {
			injectAuthPresenterMembers(arg);
		}
		
		@Override
		public void injectCurrentOrdersPresenter(CurrentOrdersPresenter arg) {
			injectCurrentOrdersPresenterMembers(arg);
		}
		
		@Override
		public void injectAboutPresenter(AboutPresenter arg) {
			injectAboutPresenterMembers(arg);
		}
		
		@Override
		public void injectSettingsPresenter(SettingsPresenter arg) {
			injectSettingsPresenterMembers(arg);
		}
		
		@Override
		public void injectIxsaBexPresenter(IxsaBexPresenter arg) {
			injectIxsaBexPresenterMembers(arg);
		}
		
		@Override
		public void injectAddCardPresenter(AddCardPresenter arg) {
			injectAddCardPresenterMembers(arg);
		}
		
		@Override
		public void injectBalanceDetailPresenter(BalanceDetailPresenter arg) {
			injectBalanceDetailPresenterMembers(arg);
		}
		
		@Override
		public void injectNewsAdapter(NewsAdapter arg) {
			injectNewsAdapterMembers(arg);
		}
		
		@Override
		public void injectNewsListPresenter(NewsListPresenter arg) {
			injectNewsListPresenterMembers(arg);
		}
		
		@Override
		public void injectUserInfoPresenter(UserInfoPresenter arg) {
			injectUserInfoPresenterMembers(arg);
		}
		
		@Override
		public void injectFavoriteAddressPresenter(FavoriteAddressPresenter arg) {
			injectFavoriteAddressPresenterMembers(arg);
		}
		
		@Override
		public void injectTariffsPresenter(TariffsPresenter arg) {
			injectTariffsPresenterMembers(arg);
		}
		
		@Override
		public void injectPrivacyPolicyPresenterImpl(PrivacyPolicyPresenterImpl arg) {
			injectPrivacyPolicyPresenterImplMembers(arg);
		}
		
		@Override
		public void injectGuidesPresenter(GuidesPresenter arg) {
			injectGuidesPresenterMembers(arg);
		}
		
		@Override
		public void injectPollsPresenter(PollsPresenter arg) {
			injectPollsPresenterMembers(arg);
		}
		
		@Override
		public void injectPhotoViewerPresenterImpl(PhotoViewerPresenterImpl arg) {
			injectPhotoViewerPresenterImplMembers(arg);
		}
		
		@Override
		public void injectOrdersHistoryPresenter(OrdersHistoryPresenter arg) {
			injectOrdersHistoryPresenterMembers(arg);
		}
		
		@Override
		public void injectAchievements(AchievementsPresenter arg) {
			// The helper called here is injectAchievementsPresenter, which lacks the Members
			// suffix that most helpers use. injectAgreement and injectPinPresenter below break the
			// same naming pattern, so search by target type when looking for a helper.
			injectAchievementsPresenter(arg);
		}
		
		@Override
		public void injectAccountDeletePresenter(AccountDeletePresenter arg) {
			injectAccountDeletePresenterMembers(arg);
		}
		
		@Override
		public void injectJaldaToDetailView(JaldaToDetailView arg) {
			injectJaldaToDetailViewMembers(arg);
		}
		
		@Override
		public void injectBundleSelectView(BundleSelectView arg) {
			injectBundleSelectViewMembers(arg);
		}
		
		@Override
		public void injectDialogModel(DialogModel arg) {
			injectDialogModelMembers(arg);
		}
		
		@Override
		public void injectAgreement(AgreementPresenter arg) {
			// Delegates to injectAgreementPresenter, which sets analytics, logger and OrderFacade.
			injectAgreementPresenter(arg);
		}
		
		@Override
		public void injectDispatcherChatPresenter(DispatcherChatPresenter arg) {
			injectDispatcherChatPresenterMembers(arg);
		}
		
		@Override
		public void injectOrdersHistoryAdapter(OrdersHistoryAdapter arg) {
			injectOrdersHistoryAdapterMembers(arg);
		}
		
		@Override
		public void injectSpecialOrdersAdapter(SpecialOrdersAdapter arg) {
			injectSpecialOrdersAdapterMembers(arg);
		}
		
		@Override
		public void injectBundlesHistoryAttrsView(BundlesHistoryAttrsView arg) {
			injectBundlesHistoryAttrsViewMembers(arg);
		}
		
		@Override
		public void injectBundlesSimpleHistoryAddressesView(BundlesSimpleHistoryAddressesView arg) {
			injectBundlesSimpleHistoryAddressesViewMembers(arg);
		}
		
		@Override
		public void injectBundlesSimpleHistoryFinishOrderChoiceAdapter(BundlesSimpleHistoryFinishOrderChoiceAdapter arg) {
			injectBundlesSimpleHistoryFinishOrderChoiceAdapterMembers(arg);
		}
		
		@Override
		public void injectBundlesSimpleHistoryTimeStartView(BundlesSimpleHistoryTimeStartView arg) {
			injectBundlesSimpleHistoryTimeStartViewMembers(arg);
		}
		
		@Override
		public void injectBundleSimpleStatePresenter(BundleSimpleStatePresenter arg) {
			injectBundleSimpleStatePresenterMembers(arg);
		}
		
		@Override
		public void injectBundlesSimpleHistoryCrewTypeView(BundlesSimpleHistoryCrewTypeView arg) {
			injectBundlesSimpleHistoryCrewTypeViewMembers(arg);
		}
		
		@Override
		public void injectBundleSimpleHistoryPresenter(BundleSimpleHistoryPresenter arg) {
			injectBundleSimpleHistoryPresenterMembers(arg);
		}
		
		@Override
		public void injectFinishOrderChoiceAdapter(FinishOrderChoiceAdapter arg) {
			injectFinishOrderChoiceAdapterMembers(arg);
		}
		
		@Override
		public void injectAchievementListAdapter(AchievementListAdapter arg) {
			injectAchievementListAdapterMembers(arg);
		}
		
		@Override
		public void injectBalanceDetailAdapter(BalanceDetailAdapter arg) {
			injectBalanceDetailAdapterMembers(arg);
		}
		
		@Override
		public void injectBundlesHistoryPresenter(BundlesHistoryPresenter arg) {
			injectBundlesHistoryPresenterMembers(arg);
		}
		
		@Override
		public void injectBundleInfoView(BundleInfoView arg) {
			injectBundleInfoViewMembers(arg);
		}
		
		@Override
		public void injectSelectLangPresenterImpl(SelectLangPresenterImpl arg) {
			injectSelectLangPresenterImplMembers(arg);
		}
		
		@Override
		public void injectDralaRixPresenter(DralaRixPresenter arg) {
			injectDralaRixPresenterMembers(arg);
		}
		
		@Override
		public void injectPinPresenter(PinPresenter arg) {
			// Delegates to injectPinCodePresenter, whose name differs from the target type
			// PinPresenter.
			injectPinCodePresenter(arg);
		}
		
		/**
		 * Reading allaLinApiService here is the first and only use of that holder, so the
		 * AllaLinApiService instance is created when the first AllaLinClient is injected.
		 */
		public final AllaLinClient injectAllaLinClientMembers(AllaLinClient instance) {
			AllaLinClientInjector.injectApiService(instance, (AllaLinApiService)allaLinApiService.get());
			return instance;
		}
		
		/**
		 * The primary service goes to injectApiService and the secondary to
		 * injectSecondaryApiService. Both values are cast to ObsavanApiService, so the compiler
		 * cannot tell the two holders apart, and swapping them compiles without error.
		 */
		public final ObsavanApiClient injectObsavanApiClientMembers(ObsavanApiClient instance) {
			ObsavanApiClientInjector.injectApiService(instance, (ObsavanApiService)obsavanApiService.get());
			// The secondary holder is read after the primary. If creating the secondary service
			// throws, the primary has already been set on instance and stays set.
			ObsavanApiClientInjector.injectSecondaryApiService(instance, (ObsavanApiService)secondaryObsavanApiService.get());
			return instance;
		}
		
		/**
		 * The RequirementsRepository and JaldaToRepository set here are the same cached instances
		 * that CurrentOrdersPresenter, OrdersHistoryPresenter and DralaRixPresenter receive, so
		 * this view reads the state those screens share.
		 */
		public final BundlesHistoryAttrsView injectBundlesHistoryAttrsViewMembers(BundlesHistoryAttrsView instance) {
			BundlesHistoryAttrsViewInjector.setRequirementsProvider(instance, (RequirementsRepository)requirementsRepository.get());
			BundlesHistoryAttrsViewInjector.setJaldaToProvider(instance, (JaldaToRepository)jaldaToRepository.get());
			return instance;
		}
		
		/**
		 * ApiProvider gets the YandexApiService through ApiProviderInjector.injectService. This is
		 * the only place yandexApiService is read.
		 */
		public final ApiProvider injectApiProviderMembers(ApiProvider instance) {
			ApiProviderInjector.injectService(instance, (YandexApiService)yandexApiService.get());
			return instance;
		}
		
		/**
		 * GeoserviceClient receives the TMGeoserviceApiService built from
		 * tmGeoserviceApiServiceHolder, and nothing else.
		 */
		public final GeoserviceClient injectGeoserviceClientMembers(GeoserviceClient instance) {
			GeoserviceClientInjector.injectApiService(instance, (TMGeoserviceApiService)geoserviceApi.get());
			return instance;
		}
		
		/**
		 * BundleDisplayModes receives only errorLogger, through the shared LoggerInjector rather
		 * than an injector dedicated to this type.
		 */
		public final BundleDisplayModes injectBundleDisplayModesMembers(BundleDisplayModes instance) {
			LoggerInjector.injectLogger(instance, (ErrorLogger)errorLogger.get());
			return instance;
		}
		
		/**
		 * PaymentApi receives only the PaymentGateService. Any target needing payment state
		 * instead takes paymentManager, a separate holder.
		 */
		public final PaymentApi injectPaymentApiMembers(PaymentApi instance) {
			PaymentApiInjector.injectService(instance, (PaymentGateService)paymentGateService.get());
			return instance;
		}
		
		/**
		 * Five values are set through OrderScreenFieldSetter. Each get() runs in this order, so on
		 * a fresh component this view can be what first creates JaldaToRepository,
		 * OrderTimeManager, LanguageManager, OrderFacade and DraraRexManager.
		 */
		public final JaldaToDetailView injectJaldaToDetailViewMembers(JaldaToDetailView instance) {
			OrderScreenFieldSetter.setJaldaToRepository(instance, (JaldaToRepository)jaldaToRepository.get());
			OrderScreenFieldSetter.setOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			OrderScreenFieldSetter.setLanguageManager(instance, (LanguageManager)languageManager.get());
			OrderScreenFieldSetter.setOrderFacade(instance, (OrderFacade)orderFacade.get());
			OrderScreenFieldSetter.setDraraRexManager(instance, (DraraRexManager)draraRexManager.get());
			return instance;
		}
		
		/**
		 * Receives two of the five values that JaldaToDetailView gets, through PanelFieldSetter,
		 * and shares the same instances with it.
		 */
		public final BundleSelectView injectBundleSelectViewMembers(BundleSelectView instance) {
			PanelFieldSetter.setJaldaToRepository(instance, (JaldaToRepository)jaldaToRepository.get());
			PanelFieldSetter.setOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			return instance;
		}
		
		/**
		 * DialogModel gets the OrderTimeManager and LanguageManager also shared with the order
		 * views above.
		 */
		public final DialogModel injectDialogModelMembers(DialogModel instance) {
			DialogFieldSetter.setOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			DialogFieldSetter.setLanguageManager(instance, (LanguageManager)languageManager.get());
			return instance;
		}
		
		/**
		 * NewsAdapter gets language and logging only. The news data itself comes from newsManager,
		 * which NewsListPresenter receives instead.
		 */
		public final NewsAdapter injectNewsAdapterMembers(NewsAdapter instance) {
			NewsAdapterInjector.setLanguageManager(instance, (LanguageManager)languageManager.get());
			NewsAdapterInjector.setLogger(instance, (ErrorLogger)errorLogger.get());
			return instance;
		}
		
		/**
		 * Eleven dependencies.
		 */
		public final UserInfoPresenter injectUserInfoPresenterMembers(UserInfoPresenter instance) {
			// The setters here are named by role, not by type: injectAuthProvider takes the
			// AuthManager, injectVtmGroupProvider the VtmCityManager and injectOrderProvider the
			// OrderFacade.
			UserInfoInjectors.injectAuthProvider(instance, (AuthManager)authManager.get());
			UserInfoInjectors.injectClientProvider(instance, (ClientInfoManager)clientInfoManager.get());
			UserInfoInjectors.injectAnalyticsProvider(instance, (AnalyticsManager)analyticsManager.get());
			UserInfoInjectors.injectLoggingProvider(instance, (ErrorLogger)errorLogger.get());
			UserInfoInjectors.injectPaymentProvider(instance, (PaymentManager)paymentManager.get());
			UserInfoInjectors.injectPromotionProvider(instance, (PromoCodeController)promoCodeController.get());
			UserInfoInjectors.injectPushProvider(instance, (PushMessageHandler)pushMessageHandler.get());
			UserInfoInjectors.injectVtmGroupProvider(instance, (VtmCityManager)vtmCityManager.get());
			UserInfoInjectors.injectApplicationProvider(instance, (ApplicationProvider)applicationProvider.get());
			UserInfoInjectors.injectSavedAddressesProvider(instance, (SavedAddressesProvider)savedAddressesProvider.get());
			// Last of the eleven. If any earlier get() throws, this OrderFacade and the remaining
			// setters are skipped and instance is left partly filled.
			UserInfoInjectors.injectOrderProvider(instance, (OrderFacade)orderFacade.get());
			return instance;
		}
		
		/**
		 * Seven values set through PinCodePresenterInjector. This helper is reached from the
		 * injectPinPresenter override.
		 */
		public final PinPresenter injectPinCodePresenter(PinPresenter instance) {
			PinCodePresenterInjector.setApplicationProvider(instance, (ApplicationProvider)applicationProvider.get());
			PinCodePresenterInjector.setAuthManager(instance, (AuthManager)authManager.get());
			PinCodePresenterInjector.setPushMessageHandler(instance, (PushMessageHandler)pushMessageHandler.get());
			PinCodePresenterInjector.setLogger(instance, (ErrorLogger)errorLogger.get());
			PinCodePresenterInjector.setPaymentManager(instance, (PaymentManager)paymentManager.get());
			PinCodePresenterInjector.setClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			PinCodePresenterInjector.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			return instance;
		}
		
		/**
		 * The only target that receives routesState. dralaRixOrderManager, also injected
		 * here, is read in one other place, DralaRixPresenter.
		 */
		public final CurrentOrdersPresenter injectCurrentOrdersPresenterMembers(CurrentOrdersPresenter instance) {
			// Twelve values in all, set through CurrentOrdersFieldSetters. Several of them are the
			// same instances the order views above receive, so changes made through this presenter
			// are seen there.
			CurrentOrdersFieldSetters.setJaldaToRepository(instance, (JaldaToRepository)jaldaToRepository.get());
			CurrentOrdersFieldSetters.setDraraRexManager(instance, (DraraRexManager)draraRexManager.get());
			CurrentOrdersFieldSetters.setClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			CurrentOrdersFieldSetters.setOrderFacade(instance, (OrderFacade)orderFacade.get());
			CurrentOrdersFieldSetters.setLogger(instance, (ErrorLogger)errorLogger.get());
			CurrentOrdersFieldSetters.setOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			CurrentOrdersFieldSetters.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			CurrentOrdersFieldSetters.setPaymentManager(instance, (PaymentManager)paymentManager.get());
			CurrentOrdersFieldSetters.setRequirementsRepository(instance, (RequirementsRepository)requirementsRepository.get());
			CurrentOrdersFieldSetters.setApplicationProvider(instance, (ApplicationProvider)applicationProvider.get());
			CurrentOrdersFieldSetters.setRoutesState(instance, (RoutesState)routesState.get());
			CurrentOrdersFieldSetters.setDralaRixOrderManager(instance, (DralaRixOrderManager)dralaRixOrderManager.get());
			return instance;
		}
		
		/**
		 * Seven values. Feedback is one of the nine presenters that get taxiCompanyRepository
		 * alongside vtmCityManager.
		 */
		public final FeedbackPresenter injectFeedbackPresenterMembers(FeedbackPresenter instance) {
			FeedbackPresenterInjector.injectVtmCityManager(instance, (VtmCityManager)vtmCityManager.get());
			FeedbackPresenterInjector.injectTaxiCompanyRepository(instance, (TaxiCompanyRepository)taxiCompanyRepository.get());
			FeedbackPresenterInjector.injectAnalytics(instance, (AnalyticsManager)analyticsManager.get());
			FeedbackPresenterInjector.injectClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			FeedbackPresenterInjector.injectLogger(instance, (ErrorLogger)errorLogger.get());
			FeedbackPresenterInjector.injectAuthManager(instance, (AuthManager)authManager.get());
			FeedbackPresenterInjector.injectOrderFacade(instance, (OrderFacade)orderFacade.get());
			return instance;
		}
		
		/**
		 * Three values, set through ViewInjector from the achievements package.
		 */
		public final AchievementsPresenter injectAchievementsPresenter(AchievementsPresenter instance) {
			ViewInjector.injectAnalyticsProvider(instance, (AnalyticsManager)analyticsManager.get());
			ViewInjector.injectLoggingProvider(instance, (ErrorLogger)errorLogger.get());
			ViewInjector.injectClientInfoProvider(instance, (ClientInfoManager)clientInfoManager.get());
			return instance;
		}
		
		/**
		 * Same four dependencies as JaldaToDetailView minus OrderFacade, set through
		 * SpecialOrdersAdapterInjector.
		 */
		public final SpecialOrdersAdapter injectSpecialOrdersAdapterMembers(SpecialOrdersAdapter instance) {
			SpecialOrdersAdapterInjector.setJaldaToRepository(instance, (JaldaToRepository)jaldaToRepository.get());
			SpecialOrdersAdapterInjector.setOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			SpecialOrdersAdapterInjector.setLanguageManager(instance, (LanguageManager)languageManager.get());
			SpecialOrdersAdapterInjector.setDraraRexManager(instance, (DraraRexManager)draraRexManager.get());
			return instance;
		}
		
		public final NewAddressMapView injectNewAddressMapViewMembers(NewAddressMapView instance) {
			// NewAddressMapView gets a single dependency, the VtmCityManager.
			HolderFieldSetter.setVtmCityManager(instance, (VtmCityManager)vtmCityManager.get());
			return instance;
		}
		
		/**
		 * Five values: analytics, client info, logger, payment and OrderFacade.
		 */
		public final IxsaBexPresenter injectIxsaBexPresenterMembers(IxsaBexPresenter instance) {
			IxsaBexFieldsBinder.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			IxsaBexFieldsBinder.setClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			IxsaBexFieldsBinder.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			IxsaBexFieldsBinder.setPaymentManager(instance, (PaymentManager)paymentManager.get());
			IxsaBexFieldsBinder.setOrderFacade(instance, (OrderFacade)orderFacade.get());
			return instance;
		}
		
		/**
		 * Four values. The presenter gets authManager and taxiCompanyRepository together with
		 * analytics and the logger.
		 */
		public final PrivacyPolicyPresenterImpl injectPrivacyPolicyPresenterImplMembers(PrivacyPolicyPresenterImpl instance) {
			PrivacyPolicyInjector.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			PrivacyPolicyInjector.setTaxiCompanyRepository(instance, (TaxiCompanyRepository)taxiCompanyRepository.get());
			PrivacyPolicyInjector.setAuthManager(instance, (AuthManager)authManager.get());
			PrivacyPolicyInjector.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			return instance;
		}
		
		/**
		 * Three values, including the shared LanguageManager, so a language picked here is held in
		 * the same instance that every other languageManager reader uses.
		 */
		public final SelectLangPresenterImpl injectSelectLangPresenterImplMembers(SelectLangPresenterImpl instance) {
			SelectLangPresenterInjector.setAnalytics(instance, (AnalyticsManager)analyticsManager.get());
			SelectLangPresenterInjector.setLanguageManager(instance, (LanguageManager)languageManager.get());
			SelectLangPresenterInjector.setLogger(instance, (ErrorLogger)errorLogger.get());
			return instance;
		}
		
		/**
		 * Three values, and no clientInfoManager, unlike most payment-related presenters here.
		 */
		public final AddCardPresenter injectAddCardPresenterMembers(AddCardPresenter instance) {
			AddCardFieldInjector.injectAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			AddCardFieldInjector.injectPaymentManager(instance, (PaymentManager)paymentManager.get());
			AddCardFieldInjector.injectLogger(instance, (ErrorLogger)errorLogger.get());
			return instance;
		}
		
		/**
		 * The MediaCache goes in through injectGuideProvider, the setter's role name, while
		 * analytics and the logger follow.
		 */
		public final GuidesPresenter injectGuidesPresenterMembers(GuidesPresenter instance) {
			GuidesFieldBinder.injectGuideProvider(instance, (MediaCache)mediaCache.get());
			GuidesFieldBinder.injectGuideAnalytics(instance, (AnalyticsManager)analyticsManager.get());
			GuidesFieldBinder.injectGuideLogger(instance, (ErrorLogger)errorLogger.get());
			return instance;
		}
		
		/**
		 * Fourteen dependencies, and the only reader of cancelingRepository.
		 */
		public final BundleSimpleStatePresenter injectBundleSimpleStatePresenterMembers(BundleSimpleStatePresenter instance) {
			// Fourteen setters run in sequence. If any holder's first creation throws, the
			// presenter keeps the fields set before that point and lacks the rest.
			ActivityFieldBinder.injectApplicationProvider(instance, (ApplicationProvider)applicationProvider.get());
			ActivityFieldBinder.injectAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			ActivityFieldBinder.injectRoadEventsRepository(instance, (RoadEventsRepository)roadEventsRepository.get());
			ActivityFieldBinder.injectJaldaToRepository(instance, (JaldaToRepository)jaldaToRepository.get());
			ActivityFieldBinder.injectOrderFacade(instance, (OrderFacade)orderFacade.get());
			ActivityFieldBinder.injectVtmCityManager(instance, (VtmCityManager)vtmCityManager.get());
			ActivityFieldBinder.injectTaxiCompanyRepository(instance, (TaxiCompanyRepository)taxiCompanyRepository.get());
			ActivityFieldBinder.injectClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			ActivityFieldBinder.injectLogger(instance, (ErrorLogger)errorLogger.get());
			ActivityFieldBinder.injectOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			ActivityFieldBinder.injectCancelingRepository(instance, (CancelingRepository)cancelingRepository.get());
			ActivityFieldBinder.injectDraraRexManager(instance, (DraraRexManager)draraRexManager.get());
			ActivityFieldBinder.injectPushMessageHandler(instance, (PushMessageHandler)pushMessageHandler.get());
			ActivityFieldBinder.injectRequirementsRepository(instance, (RequirementsRepository)requirementsRepository.get());
			return instance;
		}
		
		/**
		 * Two values, analytics and the logger, through PhotoViewerStateInjector.
		 */
		public final PhotoViewerPresenterImpl injectPhotoViewerPresenterImplMembers(PhotoViewerPresenterImpl instance) {
			PhotoViewerStateInjector.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			PhotoViewerStateInjector.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			return instance;
		}
		
		/**
		 * Five values. BalanceDetailPresenter gets authManager and pushMessageHandler but not
		 * paymentManager, while BalanceDetailAdapter below gets paymentManager.
		 */
		public final BalanceDetailPresenter injectBalanceDetailPresenterMembers(BalanceDetailPresenter instance) {
			BalanceDetailPresenterInjector.injectAnalyticsProvider(instance, (AnalyticsManager)analyticsManager.get());
			BalanceDetailPresenterInjector.injectAuthProvider(instance, (AuthManager)authManager.get());
			BalanceDetailPresenterInjector.injectClientProvider(instance, (ClientInfoManager)clientInfoManager.get());
			BalanceDetailPresenterInjector.injectLoggingProvider(instance, (ErrorLogger)errorLogger.get());
			BalanceDetailPresenterInjector.injectPushProvider(instance, (PushMessageHandler)pushMessageHandler.get());
			return instance;
		}
		
		/**
		 * The context holder's value is cast to the Android Context here. This adapter is the only
		 * target that gets both a Context and PaymentManager.
		 */
		public final BalanceDetailAdapter injectBalanceDetailAdapterMembers(BalanceDetailAdapter instance) {
			BalanceDetailAdapterInjector.setLanguageManager(instance, (LanguageManager)languageManager.get());
			BalanceDetailAdapterInjector.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			BalanceDetailAdapterInjector.setPaymentManager(instance, (PaymentManager)paymentManager.get());
			BalanceDetailAdapterInjector.setContext(instance, (Context)context.get());
			return instance;
		}
		
		/**
		 * Nine dependencies.
		 */
		public final FavoriteAddressPresenter injectFavoriteAddressPresenterMembers(FavoriteAddressPresenter instance) {
			// Among these nine, geocodingManager and newAddressManager are shared with
			// NewAddressPresenter, so the favorite and new-address screens work on the same
			// manager instances.
			FavoriteActivityInjector.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			FavoriteActivityInjector.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			FavoriteActivityInjector.setSavedAddressesProvider(instance, (SavedAddressesProvider)savedAddressesProvider.get());
			FavoriteActivityInjector.setOrderFacade(instance, (OrderFacade)orderFacade.get());
			FavoriteActivityInjector.setGeocodingManager(instance, (GeocodingManager)geocodingManager.get());
			FavoriteActivityInjector.setJaldaToRepository(instance, (JaldaToRepository)jaldaToRepository.get());
			FavoriteActivityInjector.setVtmCityManager(instance, (VtmCityManager)vtmCityManager.get());
			FavoriteActivityInjector.setNewAddressManager(instance, (NewAddressManager)newAddressManager.get());
			FavoriteActivityInjector.setClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			return instance;
		}
		
		/**
		 * setTimeProvider takes the OrderTimeManager and setLocaleProvider the LanguageManager, so
		 * the setter names follow roles, not types.
		 */
		public final BundleInfoView injectBundleInfoViewMembers(BundleInfoView instance) {
			BundleInfoViewInjector.setTimeProvider(instance, (OrderTimeManager)orderTimeManager.get());
			BundleInfoViewInjector.setLocaleProvider(instance, (LanguageManager)languageManager.get());
			return instance;
		}
		
		/**
		 * The crew-type view needs only DraraRexManager. The addresses and time-start history
		 * views below likewise take one value each, both the OrderTimeManager.
		 */
		public final BundlesSimpleHistoryCrewTypeView injectBundlesSimpleHistoryCrewTypeViewMembers(BundlesSimpleHistoryCrewTypeView instance) {
			HistoryCrewTypeBinder.setDraraRexManager(instance, (DraraRexManager)draraRexManager.get());
			return instance;
		}
		
		public final BundlesSimpleHistoryTimeStartView injectBundlesSimpleHistoryTimeStartViewMembers(BundlesSimpleHistoryTimeStartView instance) {
			HistoryTimeStartBinder.setOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			return instance;
		}
		
		/**
		 * Four values, the same vtmCityManager and taxiCompanyRepository pair that Feedback and
		 * Settings receive.
		 */
		public final TariffsPresenter injectTariffsPresenterMembers(TariffsPresenter instance) {
			TariffsPresenterInjector.setVtmCityManager(instance, (VtmCityManager)vtmCityManager.get());
			TariffsPresenterInjector.setTaxiCompanyRepository(instance, (TaxiCompanyRepository)taxiCompanyRepository.get());
			TariffsPresenterInjector.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			TariffsPresenterInjector.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			return instance;
		}
		
		/**
		 * Five values through BundlesHistoryDetailInjector, which is imported from the renvino
		 * package.
		 */
		public final BundlesHistoryPresenter injectBundlesHistoryPresenterMembers(BundlesHistoryPresenter instance) {
			BundlesHistoryDetailInjector.injectJaldaToRepository(instance, (JaldaToRepository)jaldaToRepository.get());
			BundlesHistoryDetailInjector.injectAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			BundlesHistoryDetailInjector.injectErrorLogger(instance, (ErrorLogger)errorLogger.get());
			BundlesHistoryDetailInjector.injectOrderFacade(instance, (OrderFacade)orderFacade.get());
			BundlesHistoryDetailInjector.injectOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			return instance;
		}
		
		public final BundlesSimpleHistoryAddressesView injectBundlesSimpleHistoryAddressesViewMembers(BundlesSimpleHistoryAddressesView instance) {
			HistoryAddressesBinder.setOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			return instance;
		}
		
		/**
		 * Eleven values. OrdersHistoryPresenter below receives these same eleven plus
		 * requirementsRepository and paymentManager.
		 */
		public final BundleSimpleHistoryPresenter injectBundleSimpleHistoryPresenterMembers(BundleSimpleHistoryPresenter instance) {
			BundleSimpleHistoryPresenterInjector.injectAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			BundleSimpleHistoryPresenterInjector.injectOrdersHistoryManager(instance, (OrdersHistoryManager)ordersHistoryManager.get());
			BundleSimpleHistoryPresenterInjector.injectErrorLogger(instance, (ErrorLogger)errorLogger.get());
			BundleSimpleHistoryPresenterInjector.injectClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			BundleSimpleHistoryPresenterInjector.injectCrewListManager(instance, (CrewListManager)crewListManager.get());
			BundleSimpleHistoryPresenterInjector.injectJaldaToRepository(instance, (JaldaToRepository)jaldaToRepository.get());
			BundleSimpleHistoryPresenterInjector.injectSavedAddressesProvider(instance, (SavedAddressesProvider)savedAddressesProvider.get());
			BundleSimpleHistoryPresenterInjector.injectOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			BundleSimpleHistoryPresenterInjector.injectMediaContentProvider(instance, (MediaContentProvider)mediaContentProvider.get());
			BundleSimpleHistoryPresenterInjector.injectOrderFacade(instance, (OrderFacade)orderFacade.get());
			BundleSimpleHistoryPresenterInjector.injectDraraRexManager(instance, (DraraRexManager)draraRexManager.get());
			return instance;
		}
		
		/**
		 * Thirteen values through OrdersHistoryFieldSetters. setSavedAddresses takes the
		 * SavedAddressesProvider.
		 */
		public final OrdersHistoryPresenter injectOrdersHistoryPresenterMembers(OrdersHistoryPresenter instance) {
			OrdersHistoryFieldSetters.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			OrdersHistoryFieldSetters.setOrdersHistoryManager(instance, (OrdersHistoryManager)ordersHistoryManager.get());
			OrdersHistoryFieldSetters.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			OrdersHistoryFieldSetters.setClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			OrdersHistoryFieldSetters.setCrewListManager(instance, (CrewListManager)crewListManager.get());
			OrdersHistoryFieldSetters.setJaldaToRepository(instance, (JaldaToRepository)jaldaToRepository.get());
			OrdersHistoryFieldSetters.setSavedAddresses(instance, (SavedAddressesProvider)savedAddressesProvider.get());
			OrdersHistoryFieldSetters.setOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			OrdersHistoryFieldSetters.setMediaContentProvider(instance, (MediaContentProvider)mediaContentProvider.get());
			OrdersHistoryFieldSetters.setOrderFacade(instance, (OrderFacade)orderFacade.get());
			OrdersHistoryFieldSetters.setDraraRexManager(instance, (DraraRexManager)draraRexManager.get());
			OrdersHistoryFieldSetters.setRequirementsRepository(instance, (RequirementsRepository)requirementsRepository.get());
			OrdersHistoryFieldSetters.setPaymentManager(instance, (PaymentManager)paymentManager.get());
			return instance;
		}
		
		/**
		 * Ten values. setVtmGroupProvider takes the VtmCityManager, the same role name
		 * UserInfoInjectors and AuthInjectors use.
		 */
		public final SettingsPresenter injectSettingsPresenterMembers(SettingsPresenter instance) {
			SettingsPresenterInjector.setVtmGroupProvider(instance, (VtmCityManager)vtmCityManager.get());
			SettingsPresenterInjector.setLanguageManager(instance, (LanguageManager)languageManager.get());
			SettingsPresenterInjector.setLogger(instance, (ErrorLogger)errorLogger.get());
			SettingsPresenterInjector.setTaxiCompanyRepository(instance, (TaxiCompanyRepository)taxiCompanyRepository.get());
			SettingsPresenterInjector.setAuthManager(instance, (AuthManager)authManager.get());
			SettingsPresenterInjector.setClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			SettingsPresenterInjector.setPushMessageHandler(instance, (PushMessageHandler)pushMessageHandler.get());
			SettingsPresenterInjector.setAnalytics(instance, (AnalyticsManager)analyticsManager.get());
			SettingsPresenterInjector.setOrderFacade(instance, (OrderFacade)orderFacade.get());
			SettingsPresenterInjector.setApplicationProvider(instance, (ApplicationProvider)applicationProvider.get());
			return instance;
		}
		
		/**
		 * Eight values. This is the only reader of newsManager, and it also gets mediaCache and
		 * locationStore.
		 */
		public final NewsListPresenter injectNewsListPresenterMembers(NewsListPresenter instance) {
			NewsListPresenterInjector.injectErrorLogger(instance, (ErrorLogger)errorLogger.get());
			NewsListPresenterInjector.injectNewsManager(instance, (NewsManager)newsManager.get());
			NewsListPresenterInjector.injectVtmCityManager(instance, (VtmCityManager)vtmCityManager.get());
			NewsListPresenterInjector.injectAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			NewsListPresenterInjector.injectMediaCache(instance, (MediaCache)mediaCache.get());
			NewsListPresenterInjector.injectPushMessageHandler(instance, (PushMessageHandler)pushMessageHandler.get());
			NewsListPresenterInjector.injectLocationStore(instance, (LocationStore)locationStore.get());
			NewsListPresenterInjector.injectOrderFacade(instance, (OrderFacade)orderFacade.get());
			return instance;
		}
		
		/**
		 * Three values, the jaldaToRepository, orderTimeManager and languageManager trio shared
		 * with SpecialOrdersAdapter.
		 */
		public final OrdersHistoryAdapter injectOrdersHistoryAdapterMembers(OrdersHistoryAdapter instance) {
			OrdersHistoryAdapterInjector.setJaldaToRepository(instance, (JaldaToRepository)jaldaToRepository.get());
			OrdersHistoryAdapterInjector.setOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			OrdersHistoryAdapterInjector.setLanguageManager(instance, (LanguageManager)languageManager.get());
			return instance;
		}
		
		/**
		 * Seven values through FamilyViewInjector, including authManager and paymentManager.
		 */
		public final FamilyAccountPresenter injectFamilyAccountPresenterMembers(FamilyAccountPresenter instance) {
			FamilyViewInjector.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			FamilyViewInjector.setClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			FamilyViewInjector.setAuthManager(instance, (AuthManager)authManager.get());
			FamilyViewInjector.setLogger(instance, (ErrorLogger)errorLogger.get());
			FamilyViewInjector.setApplicationProvider(instance, (ApplicationProvider)applicationProvider.get());
			FamilyViewInjector.setPaymentManager(instance, (PaymentManager)paymentManager.get());
			FamilyViewInjector.setOrderFacade(instance, (OrderFacade)orderFacade.get());
			return instance;
		}
		
		/**
		 * The widest injection, taking 21 of the 39 holders. pollStore is shared only with
		 * PollsPresenter.
		 */
		public final DralaRixPresenter injectDralaRixPresenterMembers(DralaRixPresenter instance) {
			DralaRixFieldInjector.injectAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			DralaRixFieldInjector.injectLanguageManager(instance, (LanguageManager)languageManager.get());
			DralaRixFieldInjector.injectLogger(instance, (ErrorLogger)errorLogger.get());
			DralaRixFieldInjector.injectOrderFacade(instance, (OrderFacade)orderFacade.get());
			DralaRixFieldInjector.injectCrewListManager(instance, (CrewListManager)crewListManager.get());
			DralaRixFieldInjector.injectDraraRexManager(instance, (DraraRexManager)draraRexManager.get());
			DralaRixFieldInjector.injectJaldaToRepository(instance, (JaldaToRepository)jaldaToRepository.get());
			// injectOrdersManager takes the DralaRixOrderManager from dralaRixOrderManager. The
			// OrdersHistoryManager goes in separately through injectOrdersHistoryManager further
			// down.
			DralaRixFieldInjector.injectOrdersManager(instance, (DralaRixOrderManager)dralaRixOrderManager.get());
			DralaRixFieldInjector.injectRoadEventsRepository(instance, (RoadEventsRepository)roadEventsRepository.get());
			DralaRixFieldInjector.injectOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			DralaRixFieldInjector.injectApplicationProvider(instance, (ApplicationProvider)applicationProvider.get());
			DralaRixFieldInjector.injectClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			DralaRixFieldInjector.injectVtmCityManager(instance, (VtmCityManager)vtmCityManager.get());
			DralaRixFieldInjector.injectTaxiCompanyRepository(instance, (TaxiCompanyRepository)taxiCompanyRepository.get());
			DralaRixFieldInjector.injectLocationStore(instance, (LocationStore)locationStore.get());
			DralaRixFieldInjector.injectMediaContentProvider(instance, (MediaContentProvider)mediaContentProvider.get());
			DralaRixFieldInjector.injectPaymentManager(instance, (PaymentManager)paymentManager.get());
			DralaRixFieldInjector.injectOrdersHistoryManager(instance, (OrdersHistoryManager)ordersHistoryManager.get());
			DralaRixFieldInjector.injectPollStore(instance, (PollStore)pollStore.get());
			DralaRixFieldInjector.injectRequirementsRepository(instance, (RequirementsRepository)requirementsRepository.get());
			DralaRixFieldInjector.injectAuthManager(instance, (AuthManager)authManager.get());
			return instance;
		}
		
		/**
		 * Four values. ReferralSharePresenter is one of four readers of promoCodeController.
		 */
		public final ReferralSharePresenter injectReferralSharePresenterMembers(ReferralSharePresenter instance) {
			SharingFormInjector.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			SharingFormInjector.setPromoCodeController(instance, (PromoCodeController)promoCodeController.get());
			SharingFormInjector.setPaymentManager(instance, (PaymentManager)paymentManager.get());
			SharingFormInjector.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			return instance;
		}
		
		/**
		 * Eight values, among them locationStore and geocodingManager.
		 */
		public final DispatcherChatPresenter injectDispatcherChatPresenterMembers(DispatcherChatPresenter instance) {
			DispatcherChatPresenterInjector.injectAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			DispatcherChatPresenterInjector.injectLocationStore(instance, (LocationStore)locationStore.get());
			DispatcherChatPresenterInjector.injectVtmCityManager(instance, (VtmCityManager)vtmCityManager.get());
			DispatcherChatPresenterInjector.injectOrderFacade(instance, (OrderFacade)orderFacade.get());
			DispatcherChatPresenterInjector.injectTaxiCompanyRepository(instance, (TaxiCompanyRepository)taxiCompanyRepository.get());
			DispatcherChatPresenterInjector.injectGeocodingManager(instance, (GeocodingManager)geocodingManager.get());
			DispatcherChatPresenterInjector.injectClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			DispatcherChatPresenterInjector.injectErrorLogger(instance, (ErrorLogger)errorLogger.get());
			return instance;
		}
		
		/**
		 * Receives only the Context, through its own injector, as FinishOrderChoiceAdapter does
		 * through FinishOrderChoiceAdapterInjector.
		 */
		public final BundlesSimpleHistoryFinishOrderChoiceAdapter injectBundlesSimpleHistoryFinishOrderChoiceAdapterMembers(BundlesSimpleHistoryFinishOrderChoiceAdapter instance) {
			BundlesSimpleHistoryFinishOrderChoiceAdapterInjector.setContext(instance, (Context)context.get());
			return instance;
		}
		
		/**
		 * PushRegistry gets the PushApiService from pushApiProvider. It does not receive
		 * pushMessageHandler, which is a separate holder.
		 */
		public final PushRegistry injectPushRegistryMembers(PushRegistry instance) {
			PushServiceInjector.injectService(instance, (PushApiService)pushApiService.get());
			return instance;
		}
		
		/**
		 * Two values. newAddressManager is shared with NewAddressPresenter and
		 * FavoriteAddressPresenter.
		 */
		public final NewAddressesListView injectNewAddressesListViewMembers(NewAddressesListView instance) {
			ModelFieldSetter.setNewAddressManager(instance, (NewAddressManager)newAddressManager.get());
			ModelFieldSetter.setPaymentManager(instance, (PaymentManager)paymentManager.get());
			return instance;
		}
		
		/**
		 * Seven values, including locationStore, geocodingManager and newAddressManager.
		 */
		public final NewAddressPresenter injectNewAddressPresenterMembers(NewAddressPresenter instance) {
			NewAddressesFormInjector.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			NewAddressesFormInjector.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			NewAddressesFormInjector.setNewAddressManager(instance, (NewAddressManager)newAddressManager.get());
			NewAddressesFormInjector.setLocationStore(instance, (LocationStore)locationStore.get());
			NewAddressesFormInjector.setGeocodingManager(instance, (GeocodingManager)geocodingManager.get());
			NewAddressesFormInjector.setClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			NewAddressesFormInjector.setVtmCityManager(instance, (VtmCityManager)vtmCityManager.get());
			return instance;
		}
		
		/**
		 * Fourteen values, the same count as BundleSimpleStatePresenter. Auth is one of only four
		 * presenters that receive mediaContentProvider.
		 */
		public final AuthPresenter injectAuthPresenterMembers(AuthPresenter instance) {
			AuthInjectors.injectAuthProvider(instance, (AuthManager)authManager.get());
			AuthInjectors.injectAnalyticsProvider(instance, (AnalyticsManager)analyticsManager.get());
			AuthInjectors.injectLogger(instance, (ErrorLogger)errorLogger.get());
			AuthInjectors.injectClientInfoProvider(instance, (ClientInfoManager)clientInfoManager.get());
			AuthInjectors.injectLocaleProvider(instance, (LanguageManager)languageManager.get());
			AuthInjectors.injectVtmGroupProvider(instance, (VtmCityManager)vtmCityManager.get());
			AuthInjectors.injectPushProvider(instance, (PushMessageHandler)pushMessageHandler.get());
			AuthInjectors.injectApplicationProvider(instance, (ApplicationProvider)applicationProvider.get());
			AuthInjectors.injectTaxiCompanyProvider(instance, (TaxiCompanyRepository)taxiCompanyRepository.get());
			AuthInjectors.injectPaymentProvider(instance, (PaymentManager)paymentManager.get());
			AuthInjectors.injectPromotionProvider(instance, (PromoCodeController)promoCodeController.get());
			AuthInjectors.injectMediaContentProvider(instance, (MediaContentProvider)mediaContentProvider.get());
			AuthInjectors.injectOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			AuthInjectors.injectOrderProvider(instance, (OrderFacade)orderFacade.get());
			return instance;
		}
		
		/**
		 * The only reader of the interactor holder, which holds the connectivity Interactor.
		 */
		public final AboutPresenter injectAboutPresenterMembers(AboutPresenter instance) {
			// Eight values through AboutPresenterBinder, including the interactor that no other
			// target gets.
			AboutPresenterBinder.setVtmCityManager(instance, (VtmCityManager)vtmCityManager.get());
			AboutPresenterBinder.setTaxiCompanyRepository(instance, (TaxiCompanyRepository)taxiCompanyRepository.get());
			AboutPresenterBinder.setMediaCache(instance, (MediaCache)mediaCache.get());
			AboutPresenterBinder.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			AboutPresenterBinder.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			AboutPresenterBinder.setInteractor(instance, (Interactor)interactor.get());
			AboutPresenterBinder.setAuthManager(instance, (AuthManager)authManager.get());
			AboutPresenterBinder.setLanguageManager(instance, (LanguageManager)languageManager.get());
			return instance;
		}
		
		/**
		 * Nine values. setPromoController and setSavedAddresses take the PromoCodeController and
		 * SavedAddressesProvider.
		 */
		public final AccountDeletePresenter injectAccountDeletePresenterMembers(AccountDeletePresenter instance) {
			AccountDeleteFieldInjector.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			AccountDeleteFieldInjector.setAuthManager(instance, (AuthManager)authManager.get());
			AccountDeleteFieldInjector.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			AccountDeleteFieldInjector.setClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			AccountDeleteFieldInjector.setApplicationProvider(instance, (ApplicationProvider)applicationProvider.get());
			AccountDeleteFieldInjector.setPaymentManager(instance, (PaymentManager)paymentManager.get());
			AccountDeleteFieldInjector.setPromoController(instance, (PromoCodeController)promoCodeController.get());
			AccountDeleteFieldInjector.setSavedAddresses(instance, (SavedAddressesProvider)savedAddressesProvider.get());
			AccountDeleteFieldInjector.setPushMessageHandler(instance, (PushMessageHandler)pushMessageHandler.get());
			return instance;
		}
		
		/**
		 * Only the ErrorLogger, through AchievementListAdapterInjector.
		 */
		public final AchievementListAdapter injectAchievementListAdapterMembers(AchievementListAdapter instance) {
			AchievementListAdapterInjector.injectErrorLogger(instance, (ErrorLogger)errorLogger.get());
			return instance;
		}
		
		/**
		 * Six values. PollsPresenter shares its PollStore instance with DralaRixPresenter.
		 */
		public final PollsPresenter injectPollsPresenterMembers(PollsPresenter instance) {
			PollsPresenterInjector.injectAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			PollsPresenterInjector.injectPollStore(instance, (PollStore)pollStore.get());
			PollsPresenterInjector.injectClientInfoManager(instance, (ClientInfoManager)clientInfoManager.get());
			PollsPresenterInjector.injectOrderTimeManager(instance, (OrderTimeManager)orderTimeManager.get());
			PollsPresenterInjector.injectErrorLogger(instance, (ErrorLogger)errorLogger.get());
			PollsPresenterInjector.injectPushMessageHandler(instance, (PushMessageHandler)pushMessageHandler.get());
			return instance;
		}
		
		/**
		 * Only the Context. It is the same cached Context instance the other two adapters receive.
		 */
		public final FinishOrderChoiceAdapter injectFinishOrderChoiceAdapterMembers(FinishOrderChoiceAdapter instance) {
			FinishOrderChoiceAdapterInjector.setContext(instance, (Context)context.get());
			return instance;
		}
		
		/**
		 * Three values through ViewModelInjector, reached from the injectAgreement override.
		 */
		public final AgreementPresenter injectAgreementPresenter(AgreementPresenter instance) {
			ViewModelInjector.setAnalyticsManager(instance, (AnalyticsManager)analyticsManager.get());
			ViewModelInjector.setErrorLogger(instance, (ErrorLogger)errorLogger.get());
			ViewModelInjector.setOrderFacade(instance, (OrderFacade)orderFacade.get());
			return instance;
		}
		
		/**
		 * Each holder is built from exactly one Builder module, and no factory here receives
		 * another holder, so reordering these lines does not change what any factory gets. The
		 * order does not follow the Builder's field order: analyticsManager comes from analyticsManagerModule,
		 * the tenth field. Match a new line to its module by type, not by position or name. Every
		 * factory result goes through DoubleCheck.provider before it is stored, and the stored value is what
		 * the inject helpers later call get() on.
		 */
		public final void initialize(AppModule appModule, VtmCityManagerModule vtmCityManagerModule, TaxiCompanyRepositoryProviderHolder taxiCompanyRepositoryProviderHolder, LanguageManagerProviderHolder languageManagerProviderHolder, ErrorLoggerProviderHolder errorLoggerProviderHolder, AuthManagerProviderHolder authManagerProviderHolder, ClientInfoManagerModule clientInfoManagerModule, PushMessageHandlerProviderHolder pushMessageHandlerProviderHolder, MediaCacheProviderHolder mediaCacheProviderHolder, AnalyticsManagerModule analyticsManagerModule, NewsManagerModule newsManagerModule, LocationStoreProviderHolder locationStoreProviderHolder, PromoCodeControllerModule promoCodeControllerModule, ApplicationProviderHolder applicationProviderHolder, PaymentManagerProviderHolder paymentManagerProviderHolder, OrderFacadeModule orderFacadeModule, ObsavanApiServiceProvider obsavanApiServiceProvider, ObsavanApiServiceHolder obsavanApiServiceHolder, MediaContentProviderModule mediaContentProviderModule, SpecialTransportRepositoryModule specialTransportRepositoryModule, CrewTypesManagerModule crewTypesManagerModule, OrderTimeManagerModule orderTimeManagerModule, RequirementsRepositoryProviderHolder requirementsRepositoryProviderHolder, SavedAddressesProviderHolder savedAddressesProviderHolder, GeocodingManagerModule geocodingManagerModule, TmGeoserviceApiServiceHolder tmGeoserviceApiServiceHolder, PaymentGateServiceHolder paymentGateServiceHolder, PushApiProvider pushApiProvider, YandexApiProvider yandexApiProvider, AllaLinApiProvider allaLinApiProvider, OrdersHistoryManagerProviderHolder ordersHistoryManagerProviderHolder, CrewListManagerModule crewListManagerModule, AboutInteractorModule aboutInteractorModule, RoutesStateModule routesStateModule, PollStoreModule pollStoreModule, NewAddressManagerModule newAddressManagerModule, RoadEventsRepositoryModule roadEventsRepositoryModule, CancelingRepositoryModule cancelingRepositoryModule, VehicleSharingOrderManagerModule vehicleSharingOrderManagerModule) {
			// DoubleCheck.provider wraps each provider so that the first get() produces the
			// instance and later calls return that same one, with locking so concurrent first
			// calls still produce only one. Nothing here calls get(), so services come into being
			// only when inject helpers first read them. The context comes from ContextProvider.of,
			// not from a Factory.create call.
			this.context = DoubleCheck.provider(ContextProvider.of(appModule));
			this.vtmCityManager = DoubleCheck.provider(VtmCityManagerFactory.create(vtmCityManagerModule));
			this.taxiCompanyRepository = DoubleCheck.provider(TaxiCompanyRepositoryFactory.create(taxiCompanyRepositoryProviderHolder));
			// Built from analyticsManagerModule, the AnalyticsManagerModule. authManager below comes from
			// authManagerProviderHolder.
			this.analyticsManager = DoubleCheck.provider(AnalyticsManagerFactory.create(analyticsManagerModule));
			this.errorLogger = DoubleCheck.provider(ErrorLoggerFactory.create(errorLoggerProviderHolder));
			this.clientInfoManager = DoubleCheck.provider(ClientInfoManagerFactory.create(clientInfoManagerModule));
			// The auth holder is built from authManagerProviderHolder alone. No other holder is
			// passed in, so AuthManager creation never waits on another holder here.
			this.authManager = DoubleCheck.provider(AuthManagerFactory.create(authManagerProviderHolder));
			this.orderFacade = DoubleCheck.provider(OrderFacadeFactory.create(orderFacadeModule));
			this.languageManager = DoubleCheck.provider(LanguageManagerFactory.create(languageManagerProviderHolder));
			this.pushMessageHandler = DoubleCheck.provider(PushMessageHandlerFactory.create(pushMessageHandlerProviderHolder));
			this.applicationProvider = DoubleCheck.provider(ApplicationProviderFactory.create(applicationProviderHolder));
			this.mediaCache = DoubleCheck.provider(MediaCacheFactory.create(mediaCacheProviderHolder));
			// The interactor holder comes from aboutInteractorModule through
			// AboutInteractorFactory.
			this.interactor = DoubleCheck.provider(AboutInteractorFactory.create(aboutInteractorModule));
			this.newsManager = DoubleCheck.provider(NewsManagerFactory.create(newsManagerModule));
			this.locationStore = DoubleCheck.provider(LocationStoreFactory.create(locationStoreProviderHolder));
			this.paymentManager = DoubleCheck.provider(PaymentManagerFactory.create(paymentManagerProviderHolder));
			this.promoCodeController = DoubleCheck.provider(PromoCodeControllerFactory.create(promoCodeControllerModule));
			// SavedAddressesDependencyFactory, not a factory named after SavedAddressesProvider,
			// builds this holder.
			this.savedAddressesProvider = DoubleCheck.provider(SavedAddressesDependencyFactory.create(savedAddressesProviderHolder));
			// This line and the next both produce a ObsavanApiService. obsavanApiServiceProvider feeds
			// the primary and obsavanApiServiceHolder the secondary.
			this.obsavanApiService = DoubleCheck.provider(TaxophoneApiFactory.create(obsavanApiServiceProvider));
			// SecondaryTaxophoneApiFactory gets obsavanApiServiceHolder. Swapping it with
			// obsavanApiServiceProvider does not compile, because each factory's create takes a
			// different module type.
			this.secondaryObsavanApiService = DoubleCheck.provider(SecondaryTaxophoneApiFactory.create(obsavanApiServiceHolder));
			// jaldaToRepository is built by SpecialTransportRepositoryFactory from
			// specialTransportRepositoryModule.
			this.jaldaToRepository = DoubleCheck.provider(SpecialTransportRepositoryFactory.create(specialTransportRepositoryModule));
			// draraRexManager comes from crewTypesManagerModule through CrewTypesManagerFactory.
			this.draraRexManager = DoubleCheck.provider(CrewTypesManagerFactory.create(crewTypesManagerModule));
			this.orderTimeManager = DoubleCheck.provider(OrderTimeManagerFactory.create(orderTimeManagerModule));
			this.requirementsRepository = DoubleCheck.provider(RequirementsRepositoryFactory.create(requirementsRepositoryProviderHolder));
			this.routesState = DoubleCheck.provider(RoutesStateFactory.create(routesStateModule));
			// dralaRixOrderManager comes from vehicleSharingOrderManagerModule through
			// VehicleSharingOrderManagerFactory.
			this.dralaRixOrderManager = DoubleCheck.provider(VehicleSharingOrderManagerFactory.create(vehicleSharingOrderManagerModule));
			this.geocodingManager = DoubleCheck.provider(GeocodingManagerFactory.create(geocodingManagerModule));
			this.newAddressManager = DoubleCheck.provider(NewAddressManagerFactory.create(newAddressManagerModule));
			// geoserviceApi comes from tmGeoserviceApiServiceHolder through GeoserviceApiFactory.
			this.geoserviceApi = DoubleCheck.provider(GeoserviceApiFactory.create(tmGeoserviceApiServiceHolder));
			// paymentGateService comes from paymentGateServiceHolder through
			// PaymentGateDependencyFactory.
			this.paymentGateService = DoubleCheck.provider(PaymentGateDependencyFactory.create(paymentGateServiceHolder));
			this.pushApiService = DoubleCheck.provider(PushApiFactory.create(pushApiProvider));
			this.yandexApiService = DoubleCheck.provider(YandexApiFactory.create(yandexApiProvider));
			this.allaLinApiService = DoubleCheck.provider(AllaLinApiFactory.create(allaLinApiProvider));
			this.ordersHistoryManager = DoubleCheck.provider(OrdersHistoryManagerFactory.create(ordersHistoryManagerProviderHolder));
			this.crewListManager = DoubleCheck.provider(CrewListManagerFactory.create(crewListManagerModule));
			this.mediaContentProvider = DoubleCheck.provider(MediaContentProviderFactory.create(mediaContentProviderModule));
			this.pollStore = DoubleCheck.provider(PollStoreFactory.create(pollStoreModule));
			this.roadEventsRepository = DoubleCheck.provider(RoadEventsRepositoryFactory.create(roadEventsRepositoryModule));
			// The last assignment. After it, all 39 holder fields are non-null, which every inject
			// helper relies on when it calls get() without a null check.
			this.cancelingRepository = DoubleCheck.provider(CancelingRepositoryFactory.create(cancelingRepositoryModule));
		}
	}
}
