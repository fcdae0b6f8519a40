/*
 * Drives a user profile screen: it fetches the client list, binds a header, a profile picture and
 * four cards to a UserInfoView2, and runs the log-out and account-deletion flows. The constructor
 * injects the fields and then caches the value of getStoredPhone() in pushToken. onEvent must hand
 * over the view before onStart or initTopBar runs, because both write to the lateinit view.
 * Background work runs on the io scheduler and results come back on the main thread. Every
 * subscription goes into one CompositeDisposable that onStop clears, and screen-level effects
 * reach the host only through the optional listener.
 */
package com.zenrenix.obsavan.ui.user_info

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.ParseException
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import app.order.OrderFacade
import dialog.ObsavanBaseDialog
import app.userinfo.UserInfoView2
import app.analytics.AnalyticsManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.application_provider.ApplicationProvider
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider
import saved.addresses.SavedAddressActions
import com.zenrenix.obsavan.ui.account_delete.AccountDeleteActivity
import com.zenrenix.obsavan.ui.auth.AuthActivity
import com.zenrenix.obsavan.ui.balance_detail.BalanceDetailActivity
import com.zenrenix.obsavan.ui.orders_history.OrdersHistoryActivity
import com.zenrenix.obsavan.ui.sharing.SharingActivity
import com.zenrenix.obsavan.utils.BitmapUtils
import com.zenrenix.obsavan.utils.TextHelper
import com.zenrenix.obsavan.view.activities.base.BaseActivity
import com.zenrenix.obsavan.view.view.main_menu.TopBarView
import app.payment.PaymentManager
import com.bumptech.glide.request.transition.Transition
import java.io.File
import javax.inject.Inject
import language.LanguageManager
import config.AuthManager
import app.vtm.selection.VtmCityManager
import logging.ErrorLogger
import app.ui.base2.Callback
import app.promotion.PromoCodeController
import clientinfo.ClientInfoManager
import app.push2.PushMessageHandler
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import androidx.appcompat.app.AppCompatActivity

class UserInfoPresenter(private val context: Context) : UserInfoView {

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var clientProvider: ClientInfoManager

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var paymentProvider: PaymentManager

    @Inject
    lateinit var promotionProvider: PromoCodeController
    @Inject
    lateinit var pushProvider: PushMessageHandler

    @Inject
    lateinit var vtmGroupProvider: VtmCityManager

    @Inject
    lateinit var applicationProvider: ApplicationProvider

    @Inject
    lateinit var savedAddressesProvider: SavedAddressesProvider

    @Inject
    lateinit var orderProvider: OrderFacade

    /**
     * Set only by setView, which onEvent calls; every binder writes to it, so reading it first
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var view: UserInfoView2

    /**
     * Read once in the constructor and only read again by unregisterPushToken during log-out.
     */
    private var pushToken: String? = null

    /**
     * Optional host callback; every use goes through ?., so with no listener set, closing,
     * messages, the switch and share intents are all skipped silently.
     */
    private var listener: UserInfoView.UserInfoListener? = null

    /**
     * Holds the load and log-out subscriptions; clear() disposes them but keeps the container
     * usable, so a later onStart can add new ones.
     */
    private val disposables = CompositeDisposable()

    init {
        // Injection must come first: loadPushToken reads authProvider, which is a lateinit field
        // until the component fills it.
        injectDependencies()
        loadPushToken()
    }

    override fun onStart() {
        loadUserData()
    }

    override fun initTopBar(topBarView: TopBarView, callback: Callback?) {
        view.setTopBar(topBarView, callback, createTopBarListener())
    }

    override fun onEvent(view: Any?) {
        // Any argument that is not a UserInfoView2, including null, throws. onStart() and
        // initTopBar() need this to have run first.
        setView(view as UserInfoView2)
    }

    override fun setListener(listener: UserInfoView.UserInfoListener) {
        this.listener = listener
    }

    override fun showProgress() {}

    override fun onStop() {
        // No path in this class calls dispose(), so the check passes and clear() runs on every
        // stop; an in-flight log-out chain is cancelled too.
        if (!disposables.isDisposed()) {
            disposables.clear()
        }
    }

    override fun getPresenter(): AnalyticsManager {
        return analyticsProvider
    }

    override fun getUserData(): AuthManager {
        return authProvider
    }

    private fun loadUserData() {
        // The fetch runs only when isNotSetUp() is true; otherwise no card or header is bound on
        // start.
        if (authProvider.isNotSetUp()) {
            view.setCommonLoadProgress(true)
            view.setSaveEnabled(true)
            // Progress and the save flag are turned on here and both turned off again by the
            // success and failure callbacks alike.
            val disposable = clientProvider.fetchClients()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onUserDataLoadSuccess(it as List<*>?) }
                ) { onUserDataLoadFailure(it as Throwable) }
            disposables.add(disposable)
        }
    }

    private fun onUserDataLoadSuccess(clients: List<*>?) {
        view.setCommonLoadProgress(false)
        view.setSaveEnabled(false)
        // A null or empty list turns the progress off but binds nothing, leaving the cards in
        // whatever state the view had.
        if (clients != null && !clients.isEmpty()) {
            bindProfileHeader()
            loadProfileImage()
            bindOrdersCard()
            bindBonusCard()
            bindInvitesCard()
            bindFriendsBonusCard()
        }
    }

    private fun onUserDataLoadFailure(throwable: Throwable) {
        // A blocked account asks the host to close, but the code still falls through to log the
        // error and show the load-failure message.
        if (throwable is AuthCooldownHelper.AccountBlockedException) {
            listener?.onClose()
        }
        view.setCommonLoadProgress(false)
        view.setSaveEnabled(false)
        loggingProvider.logException(throwable)
        view.showError(context.getString(R.string.family_payments_data_load_failure_msg))
    }

    private fun bindProfileHeader() {
        // The header receives two flags computed over the whole client list and two click actions
        // built fresh on each call.
        view.showSaveDialog(
            hasAccountHistory(),
            isPromotionLinkAvailable(),
            createBalanceAction(),
            createPromotionAction()
        )
    }

    private fun loadPushToken() {
        pushToken = authProvider.getStoredPhone()
    }

    private fun unregisterPushToken(): Single<Boolean> {
        val token = pushToken
        // A null or empty cached value counts as nothing to unregister and succeeds with true, so
        // log-out still proceeds to clearing addresses.
        return if (token != null && !token.isEmpty()) {
            pushProvider.loadToken(token, true)
        } else {
            Single.just(true)
        }
    }

    private fun loadProfileImage() {
        // The dimension is truncated to whole pixels and used for both sides, so the decoded
        // bitmap is a square of that size before the circle crop.
        val px = context.getResources().getDimension(R.dimen.profile_image_size).toInt()
        val profileImageFile = File(context.getFilesDir(), "profile.jpg")
        if (profileImageFile.exists()) {
            // Both caches are skipped so a rewritten profile.jpg is decoded again each time
            // instead of an earlier bitmap being reused.
            Glide.with(context).asBitmap().load(profileImageFile).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(px, px)
                .circleCrop().into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        try {
                            // The decoded bitmap is shown only when isSyncDisabled() is true;
                            // otherwise the header is bound with no picture even though the file
                            // exists.
                            if (clientProvider.isSyncDisabled()) {
                                bindProfile(resource)
                            } else {
                                bindProfile(null)
                            }
                        } catch (e: Exception) {
                            // An exception thrown while binding is logged and swallowed, so a
                            // failed bind leaves the header as it was.
                            loggingProvider.logException(e)
                        }
                    }

                    override fun onLoadCleared(drawable: Drawable?) {}
                })
        } else {
            bindProfile(null)
        }
    }

    private fun bindProfile(bitmap: Bitmap?) {
        val currentClient = clientProvider.getCurrentClient()
        // With no current client the header is left untouched.
        if (currentClient != null) {
            // Negative ratings are clamped to 0.0, so they fall under the threshold below and show
            // as an empty string.
            val rating = 0.0.coerceAtLeast(currentClient.rating)
            val ratingFormat = TextHelper.getPriceFormat(rating)
            // The rating uses the app's chosen locale, unlike formatBonus, which formats with the
            // JVM default locale.
            val locale = LanguageManager.getInstance().getCurrentLocale()
            // A rating that rounds to zero is not shown
            val ratingText = if (rating > 0.009999999776482582) String.format(
                locale,
                ratingFormat!!,
                rating
            ) else ""
            // The client name is used when isNotSetUp() is true, otherwise a fixed string; the !!
            // below throws if getClientName() returns null.
            val title = if (authProvider.isNotSetUp()) authProvider.getClientName() else context.getString(
                R.string.activity_auth_title_profile
            )
            view.showImageDialog(
                bitmap,
                title!!,
                ratingText,
                orderProvider.isOrderAuctionAllowed(),
                createAuthAction()
            )
        }
    }

    fun createPromotionAction(): Function0<Unit> {
        return { runPromotionAction() }
    }

    private fun runPromotionAction() {
        // The value from getCurrency() is treated as a URI to view; null becomes empty and then
        // nothing happens.
        val currency = promotionProvider.getCurrency() ?: ""
        if (currency.length > 0) {
            val intent = Intent("android.intent.action.VIEW")
            val uri = parseUri(currency)
            if (uri != null) {
                intent.setData(uri)
                // The analytics event is logged only if startActivity returns; any exception, for
                // instance no app able to handle the URI, shows a message through the listener
                // instead.
                try {
                    context.startActivity(intent)
                    logBonusDetailOpen()
                } catch (e: Exception) {
                    listener?.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
                }
            }
        }
    }

    private fun parseUri(currency: String): Uri? {
        // Only android.net.ParseException is caught and turned into null after logging; any other
        // exception from parsing propagates to the caller.
        return try {
            Uri.parse(currency)
        } catch (e: ParseException) {
            loggingProvider.logException(e)
            null
        }
    }

    private fun logBonusDetailOpen() {
        AnalyticsManager.getInstance().logEventWithBundle("on_bonus_detail_open", Bundle())
    }

    fun createAuthAction(): Function0<Unit> {
        return {
            // When authentication completes, the listener rebinds the header, picture and all four
            // cards.
            AuthActivity.start(this.context, false, true, createAuthCompleteListener())
        }
    }

    private fun createAuthCompleteListener(): BaseActivity.OnCompleteListener2 {
        return BaseActivity.OnCompleteListener2 { refreshAllViews() }
    }

    fun createBalanceAction(): Function0<Unit> {
        return { BalanceDetailActivity.launch(context) }
    }

    fun setView(view: UserInfoView2) {
        this.view = view
    }

    override fun updateUserInfo() {
        // If the context is not a AppCompatActivity, the press does nothing.
        val baseActivity = context as? AppCompatActivity
        if (baseActivity != null) {
            showLogOutConfirmationDialogs(baseActivity)
        }
    }

    private fun showLogOutConfirmationDialogs(base: AppCompatActivity) {
        // Only the yes button has an action; cancel or dismissing the dialog leaves everything as
        // it was.
        ObsavanBaseDialog.DialogBuilder(base)
            .setTitleRes(R.string.dialog_alert_title)
            .setMessageRes(R.string.profile_log_out_msg)
            .setButton0Res(R.string.app_yes) { logOut() }
            .setButton3Res(android.R.string.cancel, null)
            .setCancelable(true)
            .build(ObsavanBaseDialog.DialogBuilder.randomTag())
    }

    /**
     * The switch is set on before the async chain. The failure callback and a false result set it
     * back off; on success the screen closes instead.
     */
    private fun logOut() {
        listener?.onSwitchChanged(true)

        // The first step's Boolean is dropped by flatMap, so only clearAddressesSingle's value
        // reaches onUnregisterPushSuccess; an error in either step goes to the failure callback.
        val zip = unregisterPushToken()
            .flatMap { SavedAddressActions.clearAddressesSingle() as Single<Boolean> }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSuccess { pushProvider.resetFlags() }
            .subscribe({ onUnregisterPushSuccess(it) }, { onUnregisterPushFailure(it) })

        disposables.add(zip)
    }

    private fun onUnregisterPushSuccess(success: Boolean?) {
        // A null or false result leaves all local state untouched, shows the message and turns
        // the switch off.
        if (success != null && success) {
            // Local state is wiped in this order across the application, auth, analytics, client
            // and payment providers, and payment then falls back to cash; the switch set on in
            // logOut stays on because the screen is about to close.
            applicationProvider.clearTokens()
            applicationProvider.clearAuth()
            applicationProvider.resetUserData()
            pushProvider.resetDispatch()
            authProvider.clearUserData()
            authProvider.clearAuthState()
            authProvider.clearAuthData()
            authProvider.clearLoginData()
            analyticsProvider.sendPendingEvents()
            clientProvider.clearClients()
            applicationProvider.clearDeviceId()
            authProvider.deleteProfilePhoto()
            paymentProvider.clearAllClientPayments()
            paymentProvider.clearCaches()
            paymentProvider.getPaymentOptions()?.setUseCash()
            scheduleProfileRefresh()
        } else {
            listener?.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
            listener?.onSwitchChanged(false)
        }
    }

    private fun onUnregisterPushFailure(throwable: Throwable?) {
        // Errors are logged and reported with the same message and switch reset as a false result;
        // nothing local is cleared.
        loggingProvider.logException(throwable)
        this.listener?.onItemSelected(R.string.dialog_about_unable_to_cancel_order_title)
        this.listener?.onSwitchChanged(false)
    }

    private fun scheduleProfileRefresh() {
        // The city list is locked immediately, while the back press is posted 750 ms later on the
        // main looper; the posted callback is not tracked by disposables, so onStop does not
        // cancel it.
        vtmGroupProvider.lockCityList()
        Handler(Looper.getMainLooper()).postDelayed({ onRefreshDelayed() }, 750L)
    }

    private fun onRefreshDelayed() {
        listener?.onBackPressed()
    }

    override fun hideDetails() {
        // As with updateUserInfo, a context that is not an AppCompatActivity makes this a no-op.
        val baseActivity = context as? AppCompatActivity
        if (baseActivity != null) {
            ObsavanBaseDialog.DialogBuilder(baseActivity)
                .setTitleRes(R.string.dialog_alert_title)
                .setMessageRes(R.string.account_delete_dialog_msg)
                .setButton0Res(R.string.app_yes) { runAccountDeletion() }
                .setButton3Res(R.string.app_no, null)
                .setCancelable(true)
                .build(ObsavanBaseDialog.DialogBuilder.randomTag())
        }
    }

    private fun runAccountDeletion() {
        AccountDeleteActivity.start(context)
    }

    /**
     * Runs the same six binders as a successful load, but without checking that the client list is
     * non-empty.
     */
    private fun refreshAllViews() {
        bindProfileHeader()
        loadProfileImage()
        bindOrdersCard()
        bindBonusCard()
        bindInvitesCard()
        bindFriendsBonusCard()
    }

    fun createTopBarListener(): TopBarView.ActionCallback {
        return TopBarView.ActionCallback {
            // Taps reach the listener only when isNotSetUp() is true; otherwise the top-bar action
            // does nothing.
            if (authProvider.isNotSetUp()) {
                listener?.onSelectPhoto()
            }
        }
    }

    private fun bindOrdersCard() {
        // Because isReferralCodesEnabled already requires bonus, this equals isBonusEnabled():
        // bonus true and referral false gives true; bonus false gives false either way.
        val enabled = isBonusOrReferralAvailable()
        val title = context.getString(R.string.orders_list_orders_title)
            .lowercase()
        // Each card title is lowercased with the default locale, and each icon is force-unwrapped,
        // so a missing drawable throws here.
        val icon: Drawable = BitmapUtils.getDrawable(context, R.drawable.ic_trips)!!
        val trips = getTripsCountText()
        view.showPhotoDialog(enabled, title, icon, trips, createOrdersAction())
    }

    private fun bindInvitesCard() {
        val enabled = isReferralCodesEnabled()
        val title = context.getString(R.string.profile_invites_title).lowercase()
        val icon: Drawable = BitmapUtils.getDrawable(context, R.drawable.ic_users_invited)!!
        val invites = getInvitedClientsCountText()
        view.showAvatarDialog(enabled, title, icon, invites, createInvitesAction())
    }

    private fun bindFriendsBonusCard() {
        // Since referral implies bonus, this is the same as isReferralCodesEnabled(): for example,
        // canUseReferralCodes true with useBonus false gives false.
        val enabled = isBonusAndReferralAvailable()
        val title =
            context.getString(R.string.profile_friends_bonus_title).lowercase()
        val icon: Drawable = BitmapUtils.getDrawable(context, R.drawable.ic_bonus_friends)!!
        val bonusText = formatBonus(getReferrerBonusTotal())
        view.showGalleryDialog(enabled, title, icon, bonusText, createFriendsBonusAction())
    }

    private fun bindBonusCard() {
        val enabled = isBonusEnabled()
        val title = context.getString(R.string.select_payment_options_bonus)
            .lowercase()
        val icon: Drawable = BitmapUtils.getDrawable(context, R.drawable.ic_bonus)!!
        val bonus = getBonusValueText()
        view.showCameraDialog(enabled, title, icon, bonus, createBonusHistoryAction())
    }

    private fun isBonusOrReferralAvailable(): Boolean {
        return isBonusEnabled() || isReferralCodesEnabled()
    }

    private fun isBonusAndReferralAvailable(): Boolean {
        return isBonusEnabled() && isReferralCodesEnabled()
    }

    private fun hasBonusAccount(): Boolean {
        // The current client only gates the check; the answer is true if any client in the full
        // list, not just the current one, uses bonus.
        if (clientProvider.getCurrentClient() == null) return false
        val iterator: Iterator<*> = clientProvider.getClientList().iterator()
        while (true) {
            if (!iterator.hasNext()) {
                return false
            }
            val useBonus = iterator.next() as ClientInfo?
            if (useBonus != null && useBonus.useBonus()) {
                return true
            }
        }
    }

    private fun hasAccountHistory(): Boolean {
        // True as soon as any client in the list has bonus or cashless account history; null
        // entries are skipped.
        if (clientProvider.getCurrentClient() == null) return false
        val iterator: Iterator<*> = clientProvider.getClientList().iterator()
        while (true) {
            if (!iterator.hasNext()) {
                return false
            }
            val from = iterator.next() as ClientInfo?
            if (from != null && (from.isUseBonusAccountHistory() || from.isUseCashlessAccountHistory())) {
                return true
            }
        }
    }

    private fun isPromotionLinkAvailable(): Boolean {
        val hasBonus = hasBonusAccount()
        val link = promotionProvider.getCurrency() ?: ""
        val isWebLink = link.length > 0 && (link.startsWith("http://") || link.startsWith("https://"))
        return hasBonus && isWebLink
    }

    private fun isBonusEnabled(): Boolean {
        val currentClient = clientProvider.getCurrentClient()
        return currentClient?.useBonus() ?: false
    }

    private fun isReferralCodesEnabled(): Boolean {
        val currentClient = clientProvider.getCurrentClient()
        // Elvis binds tighter than &&, so this is (canUseReferralCodes or false) and
        // isBonusEnabled(); a missing client gives false.
        return currentClient?.isCanUseReferralCodes() ?: false && isBonusEnabled()
    }

    private fun getTripsCountText(): String {
        val currentClient = clientProvider.getCurrentClient()
        return (currentClient?.tripsCount ?: 0).toString()
    }

    private fun getBonusValueText(): String {
        val currentClient = clientProvider.getCurrentClient()
        // Without a client or without bonus the text is the literal "0" rather than a formatted
        // amount.
        return if (currentClient == null || !currentClient.useBonus()) {
            "0"
        } else formatBonus(currentClient.getBonusValue())
    }

    private fun getReferrerBonusTotal(): Double {
        val currentClient = clientProvider.getCurrentClient()
        // A missing client counts as a total of 0.0, which is still passed through formatBonus.
        return if (currentClient == null) 0.0 else currentClient.getReferrerBonusTotalSum()
    }

    private fun getInvitedClientsCountText(): String {
        val currentClient = clientProvider.getCurrentClient()
        return (currentClient?.getInvitedClientsCount() ?: 0).toString()
    }

    private fun formatBonus(bonus: Double): String {
        // getCrewName() is used as the format template with the bonus as its single argument and
        // must not be null; the default locale decides the decimal separator.
        val bonusTemplate: String = paymentProvider.getCrewName()!!
        return String.format(bonusTemplate, *arrayOf(bonus))
    }

    private fun getClientId(): Int {
        val currentClient = clientProvider.getCurrentClient()
        // -1 stands in when there is no current client; both balance actions check for a client
        // before calling this.
        return currentClient?.id ?: -1
    }

    private fun createOrdersAction(): Function0<Unit> {
        return { OrdersHistoryActivity.open(context) }
    }

    private fun createInvitesAction(): Function0<Unit> {
        return {
            // Referral sharing needs both the client's permission and
            // promotionProvider.isReferralEligible(); otherwise a plain-text share chooser is
            // offered.
            if (isReferralAvailable()) {
                analyticsProvider.logTariffScreen()
                SharingActivity.launch(context, SharingActivity.SharingSource.MENU, null)
                logInviteFriendsWithReferral()
            } else {
                // With no listener the chooser is never started, yet the without-referral event is
                // still logged.
                val currentListener = listener
                if (currentListener != null) {
                    currentListener.startIntent(createShareIntent(buildReferralText()))
                }
                logInviteFriendsWithoutReferral()
            }
        }
    }

    private fun isReferralAvailable(): Boolean {
        val currentClient = clientProvider.getCurrentClient() ?: return false
        val canUseReferralCodes = currentClient.isCanUseReferralCodes()
        val referralProgramEnabled = promotionProvider.isReferralEligible()
        return canUseReferralCodes && referralProgramEnabled
    }

    private fun buildReferralText(): String {
        // The template gets the app name and the value of promotionProvider.getAppVersion() as its
        // two arguments.
        return String.format(
            context.getString(R.string.ref_from_menu_item_text),
            context.getString(R.string.app_name),
            promotionProvider.getAppVersion()
        )
    }

    private fun logInviteFriendsWithReferral() {
        AnalyticsManager.getInstance().logEventWithBundle("on_invite_friends_with_referral", Bundle())
    }

    private fun logInviteFriendsWithoutReferral() {
        AnalyticsManager.getInstance().logEventWithBundle("on_invite_friends_without_referral", Bundle())
    }

    private fun createShareIntent(link: String): Intent {
        // Wraps an ACTION_SEND plain-text intent in a chooser so the user picks the target app
        // each time.
        val shareIntent = Intent()
        shareIntent.setAction("android.intent.action.SEND")
        shareIntent.putExtra("android.intent.extra.TEXT", link)
        shareIntent.setType("text/plain")
        return Intent.createChooser(
            shareIntent,
            context.getString(R.string.activity_referral_sharing_text_title)
        )
    }

    private fun createBonusHistoryAction(): Function0<Unit> {
        // The tap does nothing unless the current client has bonus account history, even though
        // the card's enabled flag only checks useBonus.
        return {
            val currentClient = clientProvider.getCurrentClient()
            if (currentClient != null && currentClient.isUseBonusAccountHistory()) {
                BalanceDetailActivity.launch(context, 2, getClientId())
            }
        }
    }

    private fun createFriendsBonusAction(): Function0<Unit> {
        // Same check and same BalanceDetailActivity launch as the bonus card, so both cards open
        // the same screen for the same client id.
        return {
            val currentClient = clientProvider.getCurrentClient()
            if (currentClient != null && currentClient.isUseBonusAccountHistory()) {
                BalanceDetailActivity.launch(context, 2, getClientId())
            }
        }
    }

    private fun injectDependencies() {
        // Fills every @Inject field on this instance through the application's component; until
        // this runs, each lateinit provider throws on access.
        ObsavanApplication.getInstance().injector.component.injectUserInfoPresenter(this)
    }

    companion object
}
