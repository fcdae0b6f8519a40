package modules

import app.analytics.AnalyticsManager
import app.canceling.CancelingRepository
import app.drararex.DraraRexManager
import app.geocoding.GeocodingManager
import app.newaddresses.NewAddressManager
import app.news.NewsManager
import app.order.OrderFacade
import app.ordertime.OrderTimeManager
import app.polls.PollStore
import app.promotion.PromoCodeController
import app.routes.RoutesState
import app.sharing.DralaRixOrderManager
import app.vtm.selection.VtmCityManager
import clientinfo.ClientInfoManager
import crew.gps.RoadEventsRepository
import crews.CrewListManager
import interactor.Interactor
import jaldato.JaldaToRepository
import media.MediaContentProvider

// Modules of the app-wide graph (app.di3.AppComponent): each hands on the one instance it was built with.

class AboutInteractorModule(@JvmField val provider: Interactor) {
    fun provideInteractor(): Interactor = provider
}

class AnalyticsManagerModule(@JvmField val provider: AnalyticsManager) {
    fun provideAnalyticsManager(): AnalyticsManager = provider
}

class CancelingRepositoryModule(@JvmField val provider: CancelingRepository) {
    fun provideCancelingRepository(): CancelingRepository = provider
}

class ClientInfoManagerModule(@JvmField val provider: ClientInfoManager) {
    fun provideClientInfoManager(): ClientInfoManager = provider
}

class CrewListManagerModule(@JvmField val provider: CrewListManager) {
    fun provideCrewListManager(): CrewListManager = provider
}

class CrewTypesManagerModule(@JvmField val provider: DraraRexManager) {
    fun provideDraraRexManager(): DraraRexManager = provider
}

class GeocodingManagerModule(@JvmField val provider: GeocodingManager) {
    fun provideGeocodingManager(): GeocodingManager = provider
}

class MediaContentProviderModule(@JvmField val provider: MediaContentProvider) {
    fun provideMediaContentProvider(): MediaContentProvider = provider
}

class NewAddressManagerModule(@JvmField val provider: NewAddressManager) {
    fun provideNewAddressManager(): NewAddressManager = provider
}

class NewsManagerModule(@JvmField val provider: NewsManager) {
    fun provideNewsManager(): NewsManager = provider
}

class OrderFacadeModule(@JvmField val provider: OrderFacade) {
    fun provideOrderFacade(): OrderFacade = provider
}

class OrderTimeManagerModule(@JvmField val provider: OrderTimeManager) {
    fun provideOrderTimeManager(): OrderTimeManager = provider
}

class PollStoreModule(@JvmField val provider: PollStore) {
    fun providePollStore(): PollStore = provider
}

class PromoCodeControllerModule(@JvmField val provider: PromoCodeController) {
    fun providePromoCodeController(): PromoCodeController = provider
}

class RoadEventsRepositoryModule(@JvmField val provider: RoadEventsRepository) {
    fun provideRoadEventsRepository(): RoadEventsRepository = provider
}

class RoutesStateModule(@JvmField val provider: RoutesState) {
    fun provideRoutesState(): RoutesState = provider
}

class SpecialTransportRepositoryModule(@JvmField val provider: JaldaToRepository) {
    fun provideJaldaToRepository(): JaldaToRepository = provider
}

class VehicleSharingOrderManagerModule(@JvmField val provider: DralaRixOrderManager) {
    fun provideDralaRixOrderManager(): DralaRixOrderManager = provider
}

class VtmCityManagerModule(@JvmField val provider: VtmCityManager) {
    fun provideVtmCityManager(): VtmCityManager = provider
}
