/*
 * Builds the menu pre-screen: a departure row, a button to the main screen, a horizontal list of
 * saved addresses and a horizontal list of partner crew types. showAlert configures the departure
 * view. For CAN_USE_DESTINATION only, it also loads recent and favorite addresses together on the
 * io scheduler and merges them in loadAddresses. The merged addresses are applied on the main
 * thread, together with the partners DraraRexManager currently holds. The merged list is also kept
 * in shownAddresses, which click handling searches to turn an adapter id back into an address.
 * Clicks and the measured size are reported through Listener, and pending loads are cleared on
 * detach.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.saved_addresses_provider.SavedAddressesProvider;
import com.zenrenix.obsavan.provider.saved_addresses_provider.models.HistoryAddress;
import com.zenrenix.obsavan.provider.vtm_group_provider.models.CityInfo;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.utils.ArrayUtils;
import com.zenrenix.obsavan.utils.animation_utils.ViewAnimations;
import com.zenrenix.obsavan.view.activities.MainActivity;

import app.ui.base.BaseCustomView;

import app.ui.PartnerAdapter;
import app.ui.PreScreenAddressAdapter;

import app.analytics.AnalyticsManager;
import app.drararex.DraraRexManager;
import app.vtm.selection.VtmCityManager;
import config.AuthManager;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import io.reactivex.rxjava3.core.Single;

import logging.ErrorLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MenuPreScreenView extends BaseCustomView
{
    /**
     * Holds the address-load subscription. It is cleared, not disposed, on detach, so a later
     * showAlert can add a new one.
     */
    public final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Guarded by its own lock because loadAddresses fills it from the zip callback off the main
     * thread, while click handlers read it on the main thread.
     */
    public final List<HistoryAddress> shownAddresses = new ArrayList<>();

    public Listener listener;
    /**
     * Null until setDisplayType is called; while null, subscribeAddresses loads nothing.
     */
    public DisplayType displayType;

    public CompoundSimpleTextView openDepartureView;
    public ImageButton openMainButton;
    public RecyclerView addressesList;
    public PreScreenAddressAdapter addressesAdapter;
    public RecyclerView partnersList;
    public TextView partnersTitle;

    public PartnerAdapter partnersAdapter;
    /**
     * Size of the city-filtered favorites from the last load. It is compared with the provider's
     * maximum when the add-favorite item is tapped.
     */
    public int favoriteAddressCount;

    public MenuPreScreenView(Context context)
    {
        super(context);
        initView();
    }

    @Override
    public void showAlert()
    {
        setupDeparture();
        subscribeAddresses();
    }

    private void setupDeparture()
    {
        openDepartureView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
        openDepartureView.setDisplayMode(CompoundSimpleTextView.DisplayMode.PRE_SCREEN);
        openDepartureView.setInteractable(true);

        // Ждём его обновления на экране
        openDepartureView.postDelayed(this::refreshDeparture, 500);
    }

    public final void refreshDeparture()
    {
        openDepartureView.showAlert();
    }

    public final void subscribeAddresses()
    {
        // Any other display type, including null, leaves the address list as it was.
        if (displayType == DisplayType.CAN_USE_DESTINATION)
        {
            final SavedAddressesProvider provider = SavedAddressesProvider.getInstance();

            // zip waits for both loads and calls loadAddresses once with both lists. If either
            // load fails, the error goes to ErrorLogger and onAddressesLoaded is not called.
            final Single<List<HistoryAddress>> request = Single
                    .zip(
                            (Single<List<HistoryAddress>>) provider.loadRecentAddresses(),
                            (Single<List<HistoryAddress>>) provider.loadFavoriteAddresses(),
                            (recent, favorite) -> loadAddresses(provider, recent, favorite)
                    )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            final Disposable disposable = request.subscribe(
                    this::onAddressesLoaded,
                    ErrorLogger.getInstance()::logError
            );
            disposables.add(disposable);
        }
    }

    /**
     * Picks a source for the selected city: a cleared source when there is no city or its name is
     * null or empty, otherwise the addresses loaded by that city name.
     */
    private Single<?> getSelectCountAllRequest()
    {
        final CityInfo city = VtmCityManager.getInstance().getSelectedCity();

        if (city == null || city.getName() == null || city.getName().isEmpty())
            return SavedAddressesProvider.getInstance().createClearSource();
        else
            return SavedAddressesProvider.getInstance().loadAddressesByName(city.getName());
    }

    // Избранные адреса текущего города по дате последней поездки, затем до пяти недавних
    public final List<HistoryAddress> loadAddresses(final SavedAddressesProvider provider, final List<HistoryAddress> recempt, final List<HistoryAddress> favorite)
    {
        final List<HistoryAddress> addresses = new ArrayList<>();

        // Favorites outside the selected city are removed before counting, so favoriteAddressCount
        // covers only this city.
        List<HistoryAddress> filteredFavorite = provider.filterByCity(favorite, VtmCityManager.getInstance().getSelectedCity());
        // Ascending by last trip date, using the comparator below.
        Collections.sort(filteredFavorite, getAddressesComparator());
        favoriteAddressCount = filteredFavorite.size();
        if (!filteredFavorite.isEmpty())
        {
            addresses.addAll(filteredFavorite);
        }
        if (recempt != null && !recempt.isEmpty())
        {
            // Example: 3 city favorites and 8 recent addresses give 3 + 5 = 8 items, with
            // favorites first. With 2 recent addresses, both are kept. Recent addresses are not
            // filtered by city.
            int resultCount = Math.min(5, recempt.size());
            final List<HistoryAddress> subList = recempt.subList(0, resultCount);
            addresses.addAll(subList);
        }
        // Replaced as a whole under the lock, so findAddressById never copies a half-filled list.
        synchronized (shownAddresses)
        {
            shownAddresses.clear();
            shownAddresses.addAll(addresses);
        }
        return addresses;
    }

    private Comparator<HistoryAddress> getAddressesComparator()
    {
        // Earliest trip date first. If either date is null, the pair counts as equal.
        return (o1, o2) ->
        {
            int compareResult = 0;

            final Date date1 = o1.getLastTripDate();
            final Date date2 = o2.getLastTripDate();
            if (date1 != null && date2 != null)
                compareResult = date1.compareTo(date2);

            return compareResult;
        };
    }



    public final void onAddressesLoaded(List<HistoryAddress> addresses)
    {
        // Runs on the main thread because of observeOn, so adapter and visibility changes are
        // allowed here.
        setAddresses(addresses);
        // Partners are refreshed together with the addresses, using whatever DraraRexManager
        // holds at this moment.
        setPartners(DraraRexManager.getInstance().getPartners());
        // The size is reported after the next layout pass, once the new list contents have been
        // measured.
        notifyWidthWhenLaidOut();
    }

    private void setAddresses(List<HistoryAddress> addresses)
    {
        // The list is shown only for a non-empty result when a phone is stored. Otherwise the
        // adapter is emptied and the list is set to GONE.
        if (addresses != null && !addresses.isEmpty() && AuthManager.getInstance().hasStoredPhone())
        {
            addressesAdapter.setItems(addressesAdapter.buildItems(addresses));
            addressesAdapter.notifyDataSetChanged();
            addressesList.setVisibility(View.VISIBLE);
            DiffUtil.calculateDiff(new PreScreenAddressAdapter.AddressDiffCallback(addressesAdapter.buildItems(addresses), addressesAdapter.getItems())).dispatchUpdatesTo(addressesAdapter);
        }
        else
        {
            addressesAdapter.setItems(new ArrayList<>());
            addressesAdapter.notifyDataSetChanged();
            addressesList.setVisibility(View.GONE);
        }
    }

    public final void setPartners(List<CrewType> partners)
    {
        if (partners != null && !partners.isEmpty())
        {
            partnersTitle.setText(R.string.pre_screen_partners_title);
            partnersTitle.setVisibility(View.VISIBLE);

            partnersList.setVisibility(View.VISIBLE);
            // The diff runs from the adapter's old items to the new partners before setItems
            // replaces them, and is then dispatched so only changed rows update.
            final DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new PartnerAdapter.PartnerDiffCallback(partnersAdapter.getItems(), partners));
            partnersAdapter.setItems(partners);

            diffResult.dispatchUpdatesTo(partnersAdapter);
        }
        else
        {
            // With no partners, both the title and the list are hidden and the adapter is emptied.
            partnersTitle.setText(null);
            partnersTitle.setVisibility(View.GONE);

            partnersList.setVisibility(View.GONE);
            partnersAdapter.setItems(new ArrayList<>());
            partnersAdapter.notifyDataSetChanged();
        }
    }

    public final void notifyPartnerScreenOpened(int id)
    {
        final Bundle bundle = new Bundle();
        // The crew type id passed in is logged under the groupId key.
        bundle.putInt("groupId", id);
        AnalyticsManager.getInstance().logEventWithBundle("on_partner_screen_opened", bundle);
    }

    public final void notifyPartnerFrameOpened(int id)
    {
        final Bundle bundle = new Bundle();
        bundle.putInt("groupId", id);
        AnalyticsManager.getInstance().logEventWithBundle("on_partner_frame_opened", bundle);
    }

    public final void notifyWidthWhenLaidOut()
    {
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // Removed first, so the callback fires once per notifyWidthWhenLaidOut call rather
                // than on every later layout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The value passed to the listener is what ViewAnimations.measureHeight returns
                // for this whole view.
                final int width = ViewAnimations.measureHeight(MenuPreScreenView.this);
                if (listener != null)
                    listener.onWidthMeasured(width);
            }
        });
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Posted so the extra layout request runs after attachment has finished.
        post(this::requestLayout);
    }

    @Override
    public void onDetachedFromWindow()
    {
        // clear disposes the pending load but leaves the container usable for the next showAlert.
        if (disposables != null && !disposables.isDisposed())
            disposables.clear();
        super.onDetachedFromWindow();
    }

    public void setDisplayType(DisplayType displayType)
    {
        this.displayType = displayType;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    @Keep
    public enum DisplayType
    {
        CAN_USE_DESTINATION,
        NOT_USE_DESTINATION
    }


    public final void setupMainButton()
    {
        Drawable drawable = BitmapUtils.getSelectorDrawable(getContext(), R.drawable.ic_attrs_more, R.color.accent, R.color.accent_darken);
        openMainButton.setImageDrawable(drawable);
    }

    public final void setupAddressesList()
    {
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        // Horizontal orientation, so addresses scroll sideways; the partner list below is set up
        // the same way.
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        addressesList.setLayoutManager(llm);

        addressesAdapter = new PreScreenAddressAdapter(getContext());
        addressesAdapter.setOnItemClickListener(this::onAddressSelected);

        addressesList.setAdapter(addressesAdapter);
    }

    public final void setupPartnersList()
    {
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        partnersList.setLayoutManager(llm);

        partnersAdapter = new PartnerAdapter(getContext());
        partnersAdapter.setOnItemClickListener(this::onPartnerSelected);

        partnersList.setAdapter(partnersAdapter);
    }

    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_pre_screen_view, this, true);

        // bindViews must run first, because each setup step below uses the views it finds.
        bindViews();
        setupMainButton();
        setupClickListeners();
        setupAddressesList();
        setupPartnersList();

        disableOverScroll(addressesList);
        disableOverScroll(partnersList);
    }

    private void bindViews()
    {
        openDepartureView = findViewById(R.id.pre_screen_open_departure);
        openMainButton = findViewById(R.id.pre_screen_open_main_screen);
        addressesList = findViewById(R.id.pre_screen_addresses_list);
        partnersList = findViewById(R.id.pre_screen_partners_list);
        partnersTitle = findViewById(R.id.pre_screen_partners_title);

        // Fixed size lets each RecyclerView skip re-laying out itself when its adapter contents
        // change.
        addressesList.setHasFixedSize(true);
        partnersList.setHasFixedSize(true);
    }

    private void setupClickListeners()
    {
        openDepartureView.setOnClickListener(this::onDepartureClicked);
        openMainButton.setOnClickListener(this::onMainButtonClicked);
    }

    public final void onMainButtonClicked(View v)
    {
        if (listener != null)
            listener.onMainButtonClick();
    }

    private void onDepartureClicked(View v)
    {
        if (listener != null)
            listener.onDepartureClick();
    }

    public final void onAddressSelected(int addressId)
    {
        if (listener != null)
        {
            // -1 is the "add favorite address" item
            if (addressId == -1)
            {
                // Adding is allowed only while city favorites are below the provider's history
                // limit. At the limit, a message is shown through the host MainActivity instead.
                if (favoriteAddressCount < SavedAddressesProvider.getInstance().getMaxHistorySize())
                {
                    listener.onAddFavoriteRequested();
                }
                else
                {
                    ((MainActivity) getContext()).showContentMessageRes(R.string.favorite_addr_activity_limit_reached_error_msg);
                }
            }
            else
            {
                // Ids are resolved against the last loaded list; an id not found there is ignored.
                final AddressBeforeCreating address = findAddressById(addressId);
                if (address != null)
                    listener.onAddressChosen(address, address.isFavorite());
            }
        }
    }

    public final void onPartnerSelected(int crewTypeId)
    {
        final CrewType crewType = findCrewTypeById(crewTypeId);

        // Nothing happens without a listener, a known crew type and its group properties. Crew
        // types other than PARTNER and FRAME_PARTNER are ignored.
        if (crewType != null && listener != null && crewType.getCrewGroupProperties() != null)
        {
            if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.PARTNER)
            {
                // In both branches, the selection is stored in DraraRexManager before the listener
                // is called.
                DraraRexManager.getInstance().setSelectedCrewType(crewType);

                listener.onPartnerSelected(crewType);
                notifyPartnerScreenOpened(crewType.getCrewTypeId());

                // PARTNER reports through setBalance and the screen event; FRAME_PARTNER reports
                // through setRatingValue and the frame event, each with the crew type id.
                AnalyticsManager.getInstance().setBalance(crewType.getCrewTypeId());
            }
            else if (crewType.getCrewGroupProperties() == CrewType.CrewGroupProperties.FRAME_PARTNER)
            {
                DraraRexManager.getInstance().setSelectedCrewType(crewType);

                AnalyticsManager.getInstance().setRatingValue(crewType.getCrewTypeId());
                listener.onPartnerFrameSelected(crewType);
                notifyPartnerFrameOpened(crewType.getCrewTypeId());
            }
        }
    }

    public final AddressBeforeCreating findAddressById(int id)
    {
        if (!ArrayUtils.isNullOrEmpty(shownAddresses))
        {
            final List<HistoryAddress> copy;
            // Copied under the lock and searched outside it, so a reload during the loop does not
            // affect the iteration.
            synchronized (shownAddresses)
            {
                copy = new ArrayList<>(shownAddresses);
            }
            for (HistoryAddress address : copy)
            {
                // The first match by id wins, and a new AddressBeforeCreating is built from it on
                // each call.
                if (address != null && address.getId() == id)
                    return new AddressBeforeCreating(address);
            }
        }

        return null;
    }

    public final CrewType findCrewTypeById(int crewTypeId)
    {
       // Searches the manager's current partners, not the adapter's items, so the result follows
       // DraraRexManager even between refreshes.
       List<CrewType> types = DraraRexManager.getInstance().getPartners();
        if (types != null && !types.isEmpty())
        {
            for (CrewType crewType : types)
            {
                if (crewType != null && crewType.getCrewTypeId() == crewTypeId)
                    return crewType;
            }
        }

        return null;
    }

    public interface Listener
    {
        void onAddressChosen(AddressBeforeCreating address, boolean isFavorite);

        void onAddFavoriteRequested();

        void onMainButtonClick();

        void onDepartureClick();

        void onPartnerSelected(CrewType partnerID);

        void onPartnerFrameSelected(CrewType partnerId);

        void onWidthMeasured(int newWidth);
    }
}
