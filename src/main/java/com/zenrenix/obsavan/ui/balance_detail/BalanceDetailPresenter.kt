/*
 * Drives a screen showing one account's operation history, with swiping between accounts, filter
 * chips and endless scrolling. On start it fetches the client list and then the first history page
 * for the account chosen by launch type, pager position or client id, and hands the pager, chips
 * and list to the attached view on the main thread. Page swipes, chip taps and reaching the list
 * bottom reset or advance the shared offset, hasMorePages and historyItems state, then call
 * loadOperations. Loaded pages are filtered by the current chip, deduplicated and sorted before
 * display. The view must be attached before onStart, and onDestroy disposes pending requests.
 */
package com.zenrenix.obsavan.ui.balance_detail

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.analytics.AnalyticsManager
import app.balancedetail.BalanceDetailView
import app.history2.AccountHistoryComparator
import clientinfo.ClientInfoManager
import com.zenrenix.obsavan.R
import com.zenrenix.obsavan.ObsavanApplication
import com.zenrenix.obsavan.provider.auth_provider.internal.AuthCooldownHelper
import com.zenrenix.obsavan.provider.client_info_provider.models.AccountHistoryItem
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo
import com.zenrenix.obsavan.ui.balance_detail.models.AccountModel
import com.zenrenix.obsavan.ui.balance_detail.models.AccountModel.Type.BONUS
import com.zenrenix.obsavan.ui.balance_detail.models.AccountModel.Type.BUSINESS
import com.zenrenix.obsavan.ui.balance_detail.models.AccountModel.Type.FAMILY
import com.zenrenix.obsavan.ui.balance_detail.models.AccountModel.Type.PERSONAL
import com.zenrenix.obsavan.ui.family.views.CustomChips
import config.AuthManager
import logging.ErrorLogger
import app.push2.PushMessageHandler
import java.util.ArrayList
import java.util.Collections
import javax.inject.Inject
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * Презентер для отображения детальной истории операций с выбором между аккаунтами
 * Предоставляет данные пользователю, отрисовка происходит в {@link BalanceDetailView}
 */
class BalanceDetailPresenter(private val context: Context) : BalanceDetailContract {

    companion object {

        /**
         * Page size, passed as the third argument of every history request, and also the step by
         * which offset grows on each scroll page: 0, then 30, then 60.
         */
        private const val PAGINATION_OFFSET = 30
    }

    @Inject
    lateinit var loggingProvider: ErrorLogger

    @Inject
    lateinit var clientProvider: ClientInfoManager

    @Inject
    lateinit var authProvider: AuthManager

    @Inject
    lateinit var pushProvider: PushMessageHandler

    @Inject
    lateinit var analyticsProvider: AnalyticsManager

    /**
     * Exposes the injected analytics manager through the contract, so it is usable only after
     * injectDependencies has run in init.
     */
    override val analytics: AnalyticsManager
        get() = analyticsProvider

    /**
     * Set only by onAttachView; onStart or any callback reaching the view before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var view: BalanceDetailView
    /**
     * Holds every request subscription, so onDestroy can cancel them all in one call.
     */
    private val disposables = CompositeDisposable()
    /**
     * Start index of the next history page; reset to 0 on start, swipe and chip change, and raised
     * only by the scroll listener.
     */
    private var offset = 0
    /**
     * Pager index into the list built by buildAccountModels; it keeps meaning only while that list
     * is built in the same order.
     */
    private var selectedPosition = 0
    /**
     * All pages loaded so far for the current account and chip, kept free of equal duplicates by
     * addHistoryItems.
     */
    private val historyItems = ArrayList<AccountHistoryItem>()
    /**
     * Cleared when a response comes back empty, which stops the scroll listener from asking for
     * further pages.
     */
    private var hasMorePages = true
    private var launchType = BalanceDetailContract.LaunchType.USUAL
    private var listener: BalanceDetailContract.AuthListener? = null
    /**
     * -1 means no client was chosen, so account id and kind come from the pager position instead.
     */
    private var selectedClientId = -1

    init {
        // Fills the lateinit providers before any other method can read them.
        injectDependencies()
    }

    override fun onAttachView(view: BalanceDetailView) {
        attachView(view)
    }

    override fun onStart() {
        // Runs first so a client id delivered by a push is in place before getAccountId and
        // getAccountKind are evaluated for the first request.
        resetSelectionIfNeeded()
        offset = 0
        loadInitialData()
    }

    override fun onStop() = Unit

    override fun onDestroy() {
        // Cancels pending requests so their callbacks cannot reach the view after the screen is
        // gone.
        if (!disposables.isDisposed()) disposables.dispose()
    }

    override fun setListener(listener: BalanceDetailContract.AuthListener) {
        this.listener = listener
    }

    override fun getListener() = listener

    override fun setLaunchType(launchType: BalanceDetailContract.LaunchType) {
        this.launchType = launchType
    }

    override fun getLaunchType() = launchType

    override fun setSelectedClientId(clientId: Int) {
        this.selectedClientId = clientId
    }

    override fun getSelectedClientId() = selectedClientId

    private fun attachView(view: BalanceDetailView) {
        this.view = view
    }

    private fun injectDependencies() {
        ObsavanApplication.getInstance().injector.component.injectBalanceDetailPresenter(this)
    }

    /**
     * Вычисляет актуальный id аккаунта в зависимости от типа входа
     */
    private fun getAccountId(): Int = when (launchType) {
        // In USUAL mode the pager position wins; other modes prefer an explicitly chosen client
        // id. Example: launch type BONUS with selectedClientId 42 gives 42; with -1 and position 1
        // over models [business 7, bonus 9] it gives 9. Each branch falls back to the current
        // client's id, then -1.
        BalanceDetailContract.LaunchType.USUAL -> {
            val accountModels = buildAccountModels(clientProvider.getClients())
            if (accountModels?.isNotEmpty() == true && selectedPosition in 0..accountModels.indices.last) {
                accountModels[selectedPosition].id
            } else {
                clientProvider.getCurrentClient()?.id ?: -1
            }
        }
        else -> if (selectedClientId != -1) selectedClientId else buildAccountModels(clientProvider.getClients())
                ?.getOrNull(selectedPosition)?.id ?: clientProvider.getCurrentClient()?.id ?: -1
    }

    /**
     * Вычисляет актуальный тип аккаунта для истории операций в зависимости от типа входа
     */
    private fun getAccountKind(): AccountHistoryItem.AccountKind {
        // A client id chosen for a CASHLESS or BONUS launch fixes the kind without consulting the
        // pager.
        if (launchType == BalanceDetailContract.LaunchType.CASHLESS && selectedClientId != -1) {
            return AccountHistoryItem.AccountKind(AccountHistoryItem.AccountKind.CASHLESS)
        }
        if (launchType == BalanceDetailContract.LaunchType.BONUS && selectedClientId != -1) {
            return AccountHistoryItem.AccountKind(AccountHistoryItem.AccountKind.BONUS)
        }
        // A missing client list yields CASHLESS, matching the fallback used when the position is
        // out of range.
        val clients = clientProvider.getClients()
                ?: return AccountHistoryItem.AccountKind(AccountHistoryItem.AccountKind.CASHLESS)
        val accountModels = buildAccountModels(clients)
        return if (accountModels?.isNotEmpty() == true && selectedPosition in 0..accountModels.indices.last) {
            when (accountModels[selectedPosition].type) {
                PERSONAL, BUSINESS, FAMILY -> AccountHistoryItem.AccountKind(AccountHistoryItem.AccountKind.CASHLESS)
                BONUS -> AccountHistoryItem.AccountKind(AccountHistoryItem.AccountKind.BONUS)
                // ADDITIONAL models carry their own kind; a null kind falls back to CASHLESS.
                AccountModel.Type.ADDITIONAL -> AccountHistoryItem.AccountKind(
                        accountModels[selectedPosition].accountKind ?: AccountHistoryItem.AccountKind.CASHLESS)
            }
        } else {
            AccountHistoryItem.AccountKind(AccountHistoryItem.AccountKind.CASHLESS)
        }
    }

    /**
     * Проверяет данные пользователя, загружает историю операций и отображает данные пользователю
     */
    private fun loadInitialData() {
        // Without a stored phone nothing is requested, and neither the progress indicator nor the
        // list is set up.
        if (authProvider.hasStoredPhone()) {
            view.setCommonLoadProgress(true)
            view.setRefreshEnabled(true)
            (clientProvider.fetchClients() as Single<Any>)
                .flatMap {
                    // Account kind and id are computed inside flatMap, so they are evaluated only
                    // after fetchClients succeeds; a failure of either request goes to
                    // onInitialDataLoadFailure.
                    clientProvider.fetchAccountHistory(
                            getAccountKind(),
                            getAccountId(),
                            PAGINATION_OFFSET,
                            offset
                    ) as Single<List<AccountHistoryItem>>
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { historyResponse ->
                            onInitialDataLoadSuccess(historyResponse)
                        },
                        { throwable ->
                            onInitialDataLoadFailure(throwable)
                        }
                )
                .let { disposables.add(it) }
        }
    }

    private fun buildAccountModels(clients: List<ClientInfo>?): ArrayList<AccountModel>? {
        // Null rather than an empty list, so callers must handle a missing result.
        if (clients.isNullOrEmpty()) {
            return null
        }
        return ArrayList<AccountModel>().apply {
            // The order of these blocks fixes pager positions: business, additional accounts,
            // bonus, personal, then family. The filters are independent, so one client can produce
            // several pages, for example a business page and a bonus page.
            filterCashlessClients(clients).map {
                add(AccountModel(it.id, BUSINESS, it.name, it.cashlessValue, it.isObsavanCanViewBalance))
            }
            copyFamilyAccounts(clients).map {
                // Copied accounts reporting isEmpty get no page.
                if (!it.isEmpty) {
                    add(AccountModel(
                            it.id2,
                            AccountModel.Type.ADDITIONAL,
                            it.name2,
                            it.balance,
                            it.isSelected,
                            it.displayName,
                            it.accountKind))
                }
            }
            filterBonusClients(clients).forEach {
                add(AccountModel(it.id, BONUS, it.name, it.bonusValue, it.isObsavanCanViewBalance))
            }
            filterPersonalClients(clients).forEach {
                add(AccountModel(it.id, PERSONAL, it.name, it.cashlessValue, it.isObsavanCanViewBalance))
            }
            filterFamilyClients(clients).forEach {
                add(AccountModel(it.id, FAMILY, it.name, it.cashlessValue, it.isObsavanCanViewBalance))
            }
        }
    }

    private fun addHistoryItems(items: List<AccountHistoryItem>?) {
        if (!items.isNullOrEmpty()) {
            items.forEach {
                // Uses equals, so an item already loaded from an earlier page or request is not
                // appended a second time.
                if (!historyItems.contains(it)) historyItems.add(it)
            }
        }
    }

    private fun filterBonusClients(clients: List<ClientInfo>) = clients.filterTo(ArrayList()) {
        it.useBonus() && it.isUseBonusAccountHistory && !it.isFamilyAccountForSimpleUser
    }

    private fun filterPersonalClients(clients: List<ClientInfo>) = clients.filterTo(ArrayList()) {
        // The last condition reduces to "not a super-user family account that has employees"; such
        // clients go to filterFamilyClients instead, so a client lands in at most one of these two
        // lists.
        it.isPersonalAccount && it.isUseCashlessAccount && it.isUseCashlessAccountHistory &&
                !it.isFamilyAccountForSimpleUser &&
                (!it.isFamilyAccountForSuperUser || (it.isFamilyAccountForSuperUser && !it.hasEmployees()))
    }

    private fun filterFamilyClients(clients: List<ClientInfo>) = clients.filterTo(ArrayList()) {
        it.isPersonalAccount && it.isUseCashlessAccountHistory && it.isFamilyAccountForSuperUser && it.hasEmployees()
    }

    private fun filterCashlessClients(clients: List<ClientInfo>) = clients.filterTo(ArrayList()) {
        it.isEntityClientType && it.isUseCashlessAccountHistory && !it.isFamilyAccountForSimpleUser
    }

    private fun copyFamilyAccounts(clients: List<ClientInfo>): ArrayList<ClientInfo.Account> {
        val result = ArrayList<ClientInfo.Account>()
        // Collects accounts from every client whose accounts list is non-empty, each copied
        // through copyAccount on its owning client.
        clients.forEach { client ->
            client.accounts?.let { accounts ->
                if (accounts.isNotEmpty()) {
                    result.addAll(accounts.map {
                        client.copyAccount(it)
                    })
                }
            }
        }
        return result
    }

    /**
     * слушатель листания страниц менеджера страниц
     */
    private fun createPageChangeListener(): ViewPager.OnPageChangeListener {
        return object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) = Unit
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) = Unit
            override fun onPageSelected(position: Int) {
                // Clearing the chosen client id makes later reloads derive the account from the
                // new position instead of the launch target.
                setSelectedClientId(-1)
                selectedPosition = position
                buildAccountModels(clientProvider.getClients())?.let {
                    // Positions outside the rebuilt model list are ignored, leaving the current
                    // history untouched.
                    if (position < it.size && position >= 0) {
                        val selectedAccount = it[position]
                        hasMorePages = true
                        offset = 0
                        historyItems.clear()
                        loadOperations(true, selectedAccount.id)
                    }
                }
            }
        }
    }

    /**
     * слушатель нажатий на чипсы фильтрации операций
     */
    private fun createChipListener(): CustomChips.ChipSelectedListener  {
        return object : CustomChips.ChipSelectedListener {
            override fun onChipSelected(chipNumber: Int) {
                // After 100 ms the chips are rebuilt with the tapped one marked selected, then the
                // list is cleared and reloaded from offset 0 for the new filter.
                Handler(Looper.getMainLooper()).postDelayed({
                    view.setupChips(createFilterChips(chipNumber), createChipListener())
                    hasMorePages = true
                    offset = 0
                    historyItems.clear()
                    loadOperations(true)
                }, 100)
            }
        }
    }

    /**
     * The parameter shadows the selectedPosition field; here it is the chip index, where 0 is all,
     * 1 deposits and 2 losses.
     */
    private fun createFilterChips(selectedPosition: Int): List<CustomChips.Chip> {
        return ArrayList<CustomChips.Chip>().apply {
            val allOperations = context.resources.getString(R.string.family_filter_all)
            add(CustomChips.Chip(allOperations, 0, selectedPosition == 0))

            val payments = context.resources.getString(R.string.account_filter_deposits)
            add(CustomChips.Chip(payments, 1, selectedPosition == 1))

            val expenses = context.resources.getString(R.string.account_filter_losses)
            add(CustomChips.Chip(expenses, 2, selectedPosition == 2))
        }
    }

    private fun filterHistoryByChip(history: List<AccountHistoryItem>?): ArrayList<AccountHistoryItem> {
        val filteredItems = ArrayList<AccountHistoryItem>()
        // Chip 1 keeps RECEIPT items, chip 2 keeps EXPENSE items, and any other value keeps
        // everything; each branch also drops equal duplicates within the page.
        when (view.getSelectedChip()) {
            1 -> history?.forEach {
                if (it.operationType == AccountHistoryItem.OperationType.RECEIPT && !filteredItems.contains(it)) {
                    filteredItems.add(it)
                }
            }
            2 -> history?.forEach {
                if (it.operationType == AccountHistoryItem.OperationType.EXPENSE && !filteredItems.contains(it)) {
                    filteredItems.add(it)
                }
            }
            else -> history?.forEach {
                if (!filteredItems.contains(it)) filteredItems.add(it)
            }
        }
        return filteredItems
    }

    /**
     * слушатель скролла списка операций
     */
    private fun createScrollListener(): RecyclerView.OnScrollListener {
        return object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Loads the next page only when scrolling has stopped at the bottom, more
                    // pages are expected, and the list can still scroll up, so a list shorter than
                    // the screen never pages.
                    if (!recyclerView.canScrollVertically(1) && hasMorePages) {
                        if (recyclerView.canScrollVertically(-1)) {
                            offset += PAGINATION_OFFSET
                            loadOperations(false)
                        }
                    }
                }
            }
        }
    }

    private fun findSelectedIndex(): Int {
        // Finds the pager index for the launch target: CASHLESS matches a business, personal or
        // family page with the chosen id, BONUS matches a bonus page. The first match wins.
        if (launchType == BalanceDetailContract.LaunchType.CASHLESS && selectedClientId != -1) {
            buildAccountModels(clientProvider.getClients())?.forEachIndexed { i, accountModel ->
                if (
                    accountModel.id == selectedClientId &&
                    (
                        accountModel.type == BUSINESS ||
                            accountModel.type == PERSONAL ||
                                accountModel.type == FAMILY)
                ) {
                    return i
                }
            }
        }
        if (launchType == BalanceDetailContract.LaunchType.BONUS && selectedClientId != -1) {
            buildAccountModels(clientProvider.getClients())?.forEachIndexed { i, accountModel ->
                if (accountModel.id == selectedClientId && accountModel.type == BONUS) {
                    return i
                }
            }
        }
        // Also returned in USUAL mode and whenever no page matches the chosen id.
        return -1
    }

    /**
     * Загружает данные истории аккаунта
     *
     * @param fullRefresh признак полной перезагрузки списка операций
     */
    private fun loadOperations(fullRefresh: Boolean, accountId: Int = -1) {
        // An accountId of -1 means getAccountId decides; the page listener passes its account
        // explicitly. Unlike loadInitialData, kind and id are computed on the calling thread
        // before the request is built.
        if (authProvider.hasStoredPhone()) {
            view.setCommonLoadProgress(true)
            view.setRefreshEnabled(true)
            (clientProvider.fetchAccountHistory(
                            getAccountKind(),
                            if (accountId != -1) accountId else getAccountId(),
                            PAGINATION_OFFSET,
                            offset) as Single<List<AccountHistoryItem>>)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                            { historyResponse ->
                                handleOperationsLoadSuccess(historyResponse, fullRefresh)
                            },
                            { throwable ->
                                onOperationsLoadFailure(throwable)
                            }
                    )
                    .let { disposables.add(it) }
        }
    }

    private fun onInitialDataLoadSuccess(historyResponse: List<AccountHistoryItem>?) {
        view.setCommonLoadProgress(false)
        view.setRefreshEnabled(false)
        val clients = clientProvider.getClients()
        // An empty first page means there is nothing further to scroll to.
        hasMorePages = !historyResponse.isNullOrEmpty()
        if (clients?.isNotEmpty() == true) {
            view.setupPager(
                    buildAccountModels(clients),
                    findSelectedIndex(),
                    createPageChangeListener())
            view.setupChips(createFilterChips(view.getSelectedChip()), createChipListener())
            // The first page is filtered, sorted and stored in historyItems, and that same
            // filtered list is handed to setupList together with a new scroll listener.
            if (!historyResponse.isNullOrEmpty()) {
                val history = filterHistoryByChip(historyResponse)
                Collections.sort(history, AccountHistoryComparator())
                addHistoryItems(history)
                view.setBalanceVisible(false)
                view.setupList(
                        history,
                        createScrollListener())
            } else {
                view.setBalanceVisible(true)
                view.setupList(
                        ArrayList<Any>(),
                        createScrollListener())
            }
        }
    }

    private fun handleOperationsLoadSuccess(historyResponse: List<AccountHistoryItem>?, fullRefresh: Boolean) {
        view.setCommonLoadProgress(false)
        view.setRefreshEnabled(false)
        // Only an empty page clears the flag, so paging continues until the server returns
        // nothing.
        hasMorePages = !historyResponse.isNullOrEmpty()
        // The whole accumulated list is re-sorted and shown after each page; an empty page clears
        // the list only on a full refresh, otherwise the displayed items stay as they are.
        if (!historyResponse.isNullOrEmpty()) {
            addHistoryItems(filterHistoryByChip(historyResponse))
            Collections.sort(historyItems, AccountHistoryComparator())
            view.setBalanceVisible(false)
            view.showBalances(
                    historyItems,
                    fullRefresh)
        } else if (fullRefresh) {
            view.setBalanceVisible(true)
            view.showBalances(
                    ArrayList<Any>(),
                    fullRefresh)
        }
    }

    private fun onInitialDataLoadFailure(throwable: Throwable) {
        // A blocked-account error asks the listener for authorization, and the failure is still
        // logged and shown.
        if (throwable is AuthCooldownHelper.AccountBlockedException) listener?.onAuthRequired()
        view.setCommonLoadProgress(false)
        view.setRefreshEnabled(false)
        loggingProvider.logError(throwable)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
        view.setBalanceVisible(true)
        // Clears the list, then still builds the pager and chips from any clients already held, so
        // the user can switch accounts and retry.
        view.showBalances(ArrayList<Any>(), true)
        val clients = clientProvider.getClients()
        if (clients?.isNotEmpty() == true) {
            view.setupPager(
                    buildAccountModels(clients),
                    findSelectedIndex(),
                    createPageChangeListener())
            view.setupChips(createFilterChips(view.getSelectedChip()), createChipListener())
        }
    }

    private fun onOperationsLoadFailure(throwable: Throwable) {
        if (throwable is AuthCooldownHelper.AccountBlockedException) listener?.onAuthRequired()
        view.setCommonLoadProgress(false)
        view.setRefreshEnabled(false)
        loggingProvider.logError(throwable)
        view.showMessage(context.getString(R.string.family_payments_data_load_failure_msg))
        view.setBalanceVisible(true)
        view.showBalances(ArrayList<Any>(), true)
    }

    /**
     * При запуске не в обычном режиме берём id клиента из пуш-провайдера, если он ещё не выбран,
     * и сбрасываем данные пуша
     */
    private fun resetSelectionIfNeeded() {
        // USUAL launches leave the selection and push data untouched.
        if (launchType != BalanceDetailContract.LaunchType.USUAL) {
            setSelectedClientId(
                    if (getSelectedClientId() == -1) pushProvider.getClientId() else getSelectedClientId())
            pushProvider.setData(null)
        }
    }
}
