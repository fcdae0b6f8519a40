/*
 * Shows the user's client accounts as a horizontal scrolling list and switches the current client
 * when an entry is tapped. The entries are read from ClientInfoManager, sorted, and passed to
 * ClientTypeAdapter. A subscription to the manager's storage rebuilds the list on each emission,
 * so dispose must be called to end it. A tap goes through onItemSelected: family entries are
 * handed to the ClientSelectionListener, and other entries save the new client and reset order
 * state held by DraraRexManager, PaymentManager and JaldaToRepository. While selectable is false,
 * taps are ignored, touches on the list are consumed and the view is drawn faded.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.ClientTypeAdapter;
import app.analytics.AnalyticsManager;
import app.ui.base.BaseCustomView;
import clientinfo.ClientInfoManager;
import config.AuthManager;
import app.drararex.DraraRexManager;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;
import logging.ErrorLogger;
import app.payment.PaymentManager;
import jaldato.JaldaToRepository;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.obsavan.provider.payment_provider.models.PaymentOptions;
import com.zenrenix.obsavan.view.adapters.CustomLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClientTypeHorizontalListView extends BaseCustomView {

    public RecyclerView recyclerView;
    public ClientTypeAdapter adapter;
    /**
     * Subscription created by subscribeClientInfoChanges during construction; it is kept here so
     * dispose can end it.
     */
    public Disposable disposable;
    /**
     * Optional callback that selectClient runs only after a different client has been saved.
     */
    public Runnable clientChangeHandler;

    public ClientSelectionListener listener;
    /**
     * A field default of false means taps do nothing until setSelectable(true) is called.
     */
    public boolean selectable;

    public ClientTypeHorizontalListView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_client_type_horizontal_list_view, this, true);

        recyclerView = findViewById(R.id.recycler);
        recyclerView.addOnItemTouchListener(getOnItemTouchListener());
        // setupAdapter has to run before setupLayoutManager, because the latter attaches the
        // adapter field to the RecyclerView and would attach null if the order were reversed.
        setupAdapter();
        setupLayoutManager();

        // The subscription starts here in the constructor and stays open until dispose is called.
        subscribeClientInfoChanges();
        disableOverScroll(recyclerView);
    }

    /**
     * Only observes gestures: ACTION_DOWN is reported as onTouchStart and ACTION_UP as onTouchEnd,
     * while any other action passes through without a callback.
     */
    private RecyclerView.SimpleOnItemTouchListener getOnItemTouchListener() {
        return new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                int action = e.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    if (listener != null) {
                        listener.onTouchStart();
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    if (listener != null) {
                        listener.onTouchEnd();
                    }
                }
                // The default false result never intercepts, so scrolling and item clicks continue
                // to reach the list.
                return super.onInterceptTouchEvent(rv, e);
            }
        };
    }

    public final void setupAdapter() {
        adapter = new ClientTypeAdapter(getContext());
        adapter.setClientInfos(getClientInfoList());

        adapter.setOnItemClickListener(this::onItemSelected);
    }

    public final void setupLayoutManager() {
        CustomLayoutManager customLayoutManager = new CustomLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);

        recyclerView.setLayoutManager(customLayoutManager);
        recyclerView.setAdapter(adapter);

        // Returning true from this listener consumes the event while the view is not selectable,
        // so the list stays still in that state.
        recyclerView.setOnTouchListener(this::shouldInterceptTouch);
    }

    public void setListener(ClientSelectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void showAlert() { updateView(); }

    /**
     * Rebuilds the adapter from a fresh sorted copy, redraws every row, and then scrolls to the
     * current client's index.
     */
    public void updateView() {
        adapter.setClientInfos(getClientInfoList());
        adapter.notifyDataSetChanged();
        recyclerView.scrollToPosition(getPositionOfSelectedClientInfo());
    }

    public final void onClientInfoUpdated(ClientInfo clientInfo) {
        updateView();
    }

    /**
     * Disposes the subscription once and then clears the reference, so repeated calls do nothing.
     */
    public void dispose() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }
    }

    public void reset() {
    }

    private void invokeClientChangeHandler() {
        if (clientChangeHandler != null) {
            clientChangeHandler.run();
        }
    }

    /**
     * Entry point for adapter clicks; the selectable check is repeated here because item clicks
     * are handled separately from the list's touch listener.
     */
    public final void onItemSelected(int selectedPosition) {
        if (!selectable) {
            return;
        }

        // Combined orders are switched off before any selection work begins, for family entries as
        // well as for client switches.
        DraraRexManager.getInstance().setCombinedOrders(false);
        applySelectedCard(selectedPosition, getClientInfoList());

        // A family entry opens the family flow and fires an analytics event, and it never changes
        // the current client.
        boolean familyOption = isFamilyOption(selectedPosition, getClientInfoList());
        if (familyOption) {
            notifyFamilySelected();
            sendFamilyOpenEvent();
        } else {
            selectClient(selectedPosition);
        }
        // If the client that is now current cannot use auction orders, the auction flag and
        // auction cost are cleared so a previous auction setting does not carry over.
        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo != null && !clientInfo.canUseAuctionOrders()) {
            PaymentManager.getInstance().setAuctionFlag(false);
            PaymentManager.getInstance().setAuctionCost(0.0);
        }
        // For non-family entries, selectClient runs a second time here, after the auction state
        // has been cleared.
        if (!familyOption) {
            selectClient(selectedPosition);
        }
    }

    public final boolean isFamilyOption(int position, List<ClientInfo> clientInfos) {
        ClientInfo currentClient = ClientInfoManager.getInstance().getCurrentClient();
        ClientInfo familyClient = currentClient != null
                ? ClientInfoManager.getInstance().findClientByPaymentOwner(currentClient.getPaymentGateOwnerId()) : null;

        // When a family client is found for the current client's payment owner, these checks are
        // skipped. Otherwise the method returns false if there is no current client, if the list
        // is null, if the list has fewer entries than position, or if the current client is not a
        // family account for a super user.
        if (familyClient == null && (currentClient == null || clientInfos == null || clientInfos.size() < position ||
                !currentClient.isFamilyAccountForSuperUser())) {
            return false;
        }
        ClientInfo selectedClientInfo = clientInfos.get(position);
        if (selectedClientInfo == null) {
            return false;
        }

        // Entries with these ids open the family screen instead of switching the client
        int id = selectedClientInfo.getId();
        return id == ClientInfo.ADD_FAMILY_ACC_ID || id == ClientInfo.EDIT_FAMILY_ACC_ID;
    }

    public final void applySelectedCard(int selectedPosition, List<ClientInfo> clientInfos) {
        if (ClientInfoManager.getInstance().getCurrentClient() == null || clientInfos == null || clientInfos.size() < selectedPosition) {
            return;
        }
        List<ClientInfo> clientInfoList = new ArrayList<>(clientInfos);
        ClientInfo selectedClientInfo = clientInfoList.get(selectedPosition);
        if (selectedClientInfo == null) return;

        // Looks up the stored card for the tapped client's id. A null or empty id leaves the
        // payment options unchanged.
        String cardId = PaymentManager.getInstance().getCardIdForClient(selectedClientInfo.getId());
        if (!TextUtils.isEmpty(cardId)) {
            PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
            if (paymentOptions != null) {
                paymentOptions.setSelectedCardId(cardId);
            }
        }
    }

    public final void notifyFamilySelected() {
        if (listener != null) {
            listener.onFamilySelected();
        }
    }

    public final void sendFamilyOpenEvent() {
        AnalyticsManager.getInstance().logEventWithBundle("on_family_open", new Bundle());
    }

    public final void subscribeClientInfoChanges() {
        disposable = ClientInfoManager.getInstance()
                .getStorage()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clientInfo -> onClientInfoUpdated(clientInfo),
                        error -> logError(error)
                );
    }

    public final void selectClient(int position) {
        ClientInfoManager clientInfoManager = ClientInfoManager.getInstance();

        // The auth finished flag is set on every call, even when the tapped client turns out to be
        // the current one.
        AuthManager.getInstance().setFinished(true);
        ClientInfo clientInfo = getClientInfoList().get(position);
        ClientInfo currentSelected = ClientInfoManager.getInstance().getCurrentClient();

        // State is changed only when both clients exist and are not equal, so tapping the current
        // client has no effect beyond the auth flag.
        if (clientInfo != null && currentSelected != null && !currentSelected.equals(clientInfo)) {
            DraraRexManager.getInstance().setOfflineMode(true);
            clientInfoManager.saveSelectedClient(clientInfo);

            DraraRexManager.getInstance().setCrewTypeSelected(true);
            DraraRexManager.getInstance().clearSortedLists();
            invokeClientChangeHandler();

            adapter.notifyDataSetChanged();
            if (JaldaToRepository.getInstance().isMultiStopEnabled()) {
                JaldaToRepository.getInstance().resetWorkType();
            }
            // Scrolls to the index of the current client in getClients and falls back to 0 when
            // that client is not found.
            int idx = getPositionOfSelectedClientInfo();
            recyclerView.scrollToPosition(idx);
            if (listener != null) {
                listener.onClientSelected();
            }
            sendUserChangeEvent();
        }
    }

    /**
     * Sorts a new list, so the order of the list held by ClientInfoManager stays as it is.
     */
    private List<ClientInfo> getClientInfoList() {
        List<ClientInfo> clientList = ClientInfoManager.getInstance().getClientList();
        List<ClientInfo> clients = new ArrayList<>(clientList);
        Collections.sort(clients, ClientInfoManager.getInstance().getClientComparator());
        return clients;
    }

    /**
     * Returns the index of the first entry equal to the current client. The result is 0 when the
     * list is null, when there is no current client, or when no entry matches.
     */
    private int getPositionOfSelectedClientInfo() {

        List<ClientInfo> clients = ClientInfoManager.getInstance().getClients();
        if (clients == null) return 0;

        ClientInfo clientInfo = ClientInfoManager.getInstance().getCurrentClient();
        if (clientInfo == null) {
            return 0;
        }

        int count = clients.size();

        for (int i = 0; i < count; i++) {
            ClientInfo ci = clients.get(i);

            if (ci != null && ci.equals(clientInfo)) {
                return i;
            }
        }
        return 0;
    }

    public final boolean shouldInterceptTouch(View view, MotionEvent motionEvent) {
        return !selectable;
    }

    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // When not selectable, the alpha of 0.55 makes the view look faded; touch blocking is done
        // separately in shouldInterceptTouch.
        setAlpha(selectable ? 1.0f : 0.55f);
    }

    public final void sendUserChangeEvent() {
        AnalyticsManager.getInstance().logEventWithBundle("on_user_change", new Bundle());
    }

    public static void logError(Throwable error) {
        ErrorLogger.getInstance().log(error);
    }

    public void setClientChangeHandler(Runnable clientChangeHandler) {
        this.clientChangeHandler = clientChangeHandler;
    }

    public interface ClientSelectionListener {

        void onClientSelected();

        void onFamilySelected();

        void onTouchStart();

        void onTouchEnd();
    }
}
