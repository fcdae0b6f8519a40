/*
 * Shows an order's route addresses as a reorderable RecyclerView list and keeps the order state
 * held by OrderFacade in step with it. Addresses come from the facade's uncreated order or from
 * updatedOrder, depending on displayType. showAlert loads them into the adapter, and
 * onTrackChanged writes the list back after a drag. onItemClick turns a tapped row into a selected
 * arrival index or status code and then calls TrackListListener. setDisplayType (and
 * setUpdatedOrder for created orders) must run before showAlert, because getWorkingAddresses
 * returns null while displayType is null, leaving the list empty.
 */
package com.zenrenix.obsavan.view.view.main_menu;

import app.order.OrderFacade;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.crew_types_provider.models.CrewType;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressAfterCreating;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.CreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UncreatedOrder;
import com.zenrenix.obsavan.provider.order_provider.models.order_models.UpdatedOrder;

import app.ui.base.BaseCustomView;

import app.drararex.DraraRexManager;

import app.ui.TrackListAdapter;

import app.ui.ChatAdapter;

import touch.OnStartDragListener;

import dragdrop.ItemTouchCallback;

import java.util.ArrayList;
import java.util.List;

public class MenuTrackListView extends BaseCustomView implements TrackListAdapter.TrackListListener, OnStartDragListener {

    /**
     * One spacing decoration is shared by every instance; it is built once when the class loads,
     * so the application instance and its resources must already exist before this view is first
     * used.
     */
    public static final ChatAdapter.ItemSpacing itemDecoration;

    static {
        int spacing = (int) ObsavanApplication.instance().getResources().getDimension(R.dimen.type_name_margin_top);
        itemDecoration = new ChatAdapter.ItemSpacing(spacing, 0);
    }

    public TrackListAdapter adapter;
    public TrackListListener listener;
    public ItemTouchHelper.Callback callback;
    public ItemTouchHelper itemTouchHelper;
    /**
     * This is the same list object the adapter displays and getAddresses returns, so edits made
     * through the adapter show up here without copying.
     */
    public List<AddressBeforeCreating> addresses = new ArrayList<>();
    public DisplayType displayType;
    public UpdatedOrder updatedOrder;
    public String orderState;

    /**
     * The placeholder row added by showAlert when a created order has only a pickup address.
     */
    private AddressBeforeCreating getEmptyDestAddress() {
        return new AddressBeforeCreating("");
    }

    /**
     * Returns null when no mode is set, when there is no uncreated order, when a created order has
     * no updatedOrder, or when its address list is null or empty. Null entries are dropped while
     * converting to AddressBeforeCreating.
     */
    private List<AddressBeforeCreating> getWorkingAddresses() {
        List<AddressBeforeCreating> result = null;
        if (displayType == DisplayType.UNCREATED_ORDER) {
            // заявка еще не создана
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                result = uncreatedOrder.getAddresses();
            }
        } else if (displayType == DisplayType.CREATED_ORDER && updatedOrder != null) {
            // в результате должен быть список AddressBeforeCreating
            List<AddressAfterCreating> uaa = updatedOrder.getAddresses();
            List<AddressBeforeCreating> res1 = new ArrayList<>();
            if (uaa != null && !uaa.isEmpty()) {
                for (AddressAfterCreating aac : uaa) {
                    if (aac == null) continue;
                    AddressBeforeCreating abc = new AddressBeforeCreating(aac);
                    res1.add(abc);
                }
                result = res1;
            }
        }
        return result;
    }

    public MenuTrackListView(Context context) {
        super(context);

        initView();
    }

    public MenuTrackListView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    private void initView() {
        // Passing true attaches the layout straight to this view.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_track_list_view, this, true);

        adapter = new TrackListAdapter(getContext());
        adapter.setListener(this);
        adapter.setDragStartListener(this);

        RecyclerView recyclerView = view.findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(itemDecoration);
        adapter.setOnItemClickListener(this::onItemClick);

        // The drag callback wraps the adapter, so a drag gesture reorders the adapter's items.
        callback = new ItemTouchCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    // Устанавливает индекс selectedArrivalIndex обновленной заявки
    private void setSelectedIndex(int index) {
        CreatedOrder createdOrder = OrderFacade.getInstance().getCreatedOrder();
        if (updatedOrder == null) {
            if (createdOrder != null) {
                updatedOrder = new UpdatedOrder(createdOrder.getOrderId());
                updatedOrder.setSelectedArrivalIndex(index - 1);
                OrderFacade.getInstance().setUpdatedOrder(updatedOrder);
            }
        } else {
            updatedOrder.setSelectedArrivalIndex(index - 1);
            OrderFacade.getInstance().setUpdatedOrder(updatedOrder);
        }

    }

    @Override
    public void onTrackChanged() {
        // editedAddresses is the live list the adapter reordered. In uncreated mode it is stored
        // on the facade's order and the facade's track is cleared; in every mode the time subject
        // receives false.
        List<AddressBeforeCreating> editedAddresses = getAddresses();
        if (displayType == DisplayType.UNCREATED_ORDER) {
            // Нет еще заявки
            UncreatedOrder uncreatedOrder = OrderFacade.getInstance().getUncreatedOrder();
            if (uncreatedOrder != null) {
                uncreatedOrder.setAddresses(editedAddresses);
            }
            OrderFacade.getInstance().clearUncreatedTrack();
        } else if (displayType == DisplayType.CREATED_ORDER && this.updatedOrder != null) {
            this.updatedOrder.setOrderAddresses(editedAddresses);
        }
        OrderFacade.getInstance().getTimeSubject().onNext(false);
    }

    @Override
    public void showAlert() {
        // The working list is copied so that a placeholder added here never enters the order's own
        // list. If getWorkingAddresses returns null, the adapter keeps showing its previous items.
        List <AddressBeforeCreating> working = getWorkingAddresses();
        if (working != null) {
            addresses = new ArrayList<>(working);
            // Only a created order with exactly one address, recommended crew enabled and no
            // delivery crew gets an empty destination row, so the list shows two rows.
            if (displayType == DisplayType.CREATED_ORDER && addresses.size() == 1 && OrderFacade.getInstance().isRecommendedCrewEnabled()) {
                if (!isDeliveryCrewSelected()) {
                    addresses.add(getEmptyDestAddress());
                }
            }
            adapter.setTrackItems(addresses);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Uncreated orders can drag any row. Created orders can drag any row but the first, and
        // the first only when canEditTrack is true. With no display type set, nothing starts a
        // drag.
        if (displayType == DisplayType.UNCREATED_ORDER) {
            itemTouchHelper.startDrag(viewHolder);
        } else if (displayType == DisplayType.CREATED_ORDER && (viewHolder.getLayoutPosition() != 0 || adapter.canEditTrack())) {
            itemTouchHelper.startDrag(viewHolder);
        }
    }

    @Override
    public void onAddRequested() {
        if (listener != null) {
            listener.onEditRequested();
        }
    }

    @Override
    public void onOrderChanged() {
        if (listener != null) {
            listener.onAddressesReset();
        }
    }

    /**
     * Получить список адресов
     *
     * @return List<AddressBeforeCreating>
     */
    public List<AddressBeforeCreating> getAddresses() {
        return addresses;
    }

    public String getOrderState() {
        return orderState;
    }

    public UpdatedOrder getUpdatedOrder() {
        return updatedOrder;
    }

    public void clearAddresses() {
        if (adapter != null) {
            adapter.clearIcons();
        }
    }

    /* Возвращает true если выбран тип Доставка */
    public final boolean isDeliveryCrewSelected() {
        // A missing crew group id is looked up as 0. Without an updatedOrder the answer comes from
        // the manager's isDeliveryGroup instead.
        if (updatedOrder != null) {
            // есть установленный экипаж
            int crewTypeId = 0;
            if (updatedOrder.getCrewGroupId() != null) {
                crewTypeId = updatedOrder.getCrewGroupId();
            }
            // найти объект CrewType для этого типа экипажа
            CrewType crewType = DraraRexManager.getInstance().getCrewTypeById(crewTypeId);
            // если найден и имеет тип Доставка
            if (crewType != null && crewType.isDeliveryType()) {
                return true;
            }
        } else {
            return DraraRexManager.getInstance().isDeliveryGroup();
        }
        return false;
    }


    public final boolean isMiddleIndex(int index) {
        // Middle means neither first nor last: with four addresses, indices 1 and 2 qualify, while
        // with two addresses no index does.
        return addresses != null && !addresses.isEmpty() && index > 0 && index < addresses.size() - 1;
    }

    public final void onItemClick(int index) {
        // Taps on the first row are ignored for a created order whose track cannot be edited.
        if(index == 0 && this.displayType == DisplayType.CREATED_ORDER && !adapter.canEditTrack()) {
            return;
        }

        // For the first row, onSelectionCleared runs once, and a second time in created mode with
        // edit rights, after the arrival index is reset to -1.
        if(index == 0) {
            if(listener != null) {
                listener.notifyAddressesUpdated();
                listener.onSelectionCleared();
            }
            // Если работа с созданными заявками, при нажатии на Первый адрес
            //      обнуляем selectedArrivalIndex
            if(displayType == DisplayType.CREATED_ORDER && adapter.canEditTrack()) {
                if (this.updatedOrder != null) {
                    this.updatedOrder.setSelectedArrivalIndex(-1);
                }
                if(listener != null) {
                    listener.onSelectionCleared();
                }
            }

        } else {
            // при нажатии на "Второй адрес" устанавливаем selectedArrivalIndex = 0
            if (this.displayType == DisplayType.UNCREATED_ORDER) {
                OrderFacade.getInstance().setCurrentStatusCode(index - 1);
            } else if (this.displayType == DisplayType.CREATED_ORDER) {
                setSelectedIndex(index);
            }

            if (listener != null) {
                listener.notifyAddressesUpdated();

                // In created mode a middle row also sets the status code to the index itself.
                // Example with four addresses: tapping index 2 gives arrival index 1, status code
                // 2 and onMiddleAddressSelected. The last row, or any non-middle index past the
                // first, calls onLastAddressSelected.
                if (isMiddleIndex(index)) {
                    if (this.displayType == DisplayType.CREATED_ORDER) {
                        OrderFacade.getInstance().setCurrentStatusCode(index);
                    }
                    listener.onMiddleAddressSelected();
                } else {
                    listener.onLastAddressSelected();
                }
            }
        }

    }

    /**
     * Returns true, meaning the back press was consumed, only when a listener is set and the view
     * is attached and laid out.
     */
    public boolean handleBackPressed() {
        if (listener != null) {
            if (isAttachedAndLaidOut()) {
                listener.onBackRequested();
                return true;
            }
        }
        return false;
    }

    public enum DisplayType {
        UNCREATED_ORDER,
        CREATED_ORDER
    }

    /**
     * The mode is passed on to the adapter and the touch callback so that their drag and display
     * rules match this view's. The cast holds because initView always creates an
     * ItemTouchCallback.
     */
    public void setDisplayType(DisplayType displayType) {
        this.displayType = displayType;

        if (adapter != null) {
            adapter.setOrderMode(displayType);
        }

        if (callback != null) {
            ((ItemTouchCallback) callback).setDisplayType(displayType);
        }
    }

    /**
     * Callbacks sent out by this view: onAddRequested maps to onEditRequested and onOrderChanged
     * maps to onAddressesReset, while the rest come from onItemClick and handleBackPressed.
     */
    public interface TrackListListener {
        void onAddressesReset();
        void onSelectionCleared();
        void onMiddleAddressSelected();
        void onLastAddressSelected();
        void onEditRequested();
        void onBackRequested();
        void notifyAddressesUpdated();
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setOrderState(String orderState) {
        this.orderState = orderState;
    }

    /**
     * Replaces the order used for created-mode reads and writes; showAlert must be called again to
     * refresh the list.
     */
    public void setUpdatedOrder(UpdatedOrder updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

}
