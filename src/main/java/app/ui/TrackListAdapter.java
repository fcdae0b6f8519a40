/*
 * Shows an order's route as a list of address rows: the departure first, then stops, then the
 * arrival. Users can reorder rows by dragging and remove them by swiping or with a row button.
 * orderMode sets the rules. For an uncreated order every row can move and be removed. For a
 * created order the departure is locked unless OrderFacade reports that the order can be repeated.
 * Each edit changes trackItems in place and is reported through TrackListListener and
 * AnalyticsManager. Set orderMode before rows are created, since each holder fixes its work mode
 * in its constructor, and set dragStartListener before a drag handle is touched.
 */
package app.ui;

import app.order.OrderFacade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.R;
import com.zenrenix.obsavan.ObsavanApplication;
import com.zenrenix.obsavan.provider.order_provider.models.address_models.AddressBeforeCreating;
import com.zenrenix.obsavan.utils.BitmapUtils;
import com.zenrenix.obsavan.view.view.main_menu.AddressPresentationView;
import com.zenrenix.obsavan.view.view.main_menu.CompoundSimpleTextView;
import com.zenrenix.obsavan.view.view.main_menu.MenuTrackListView;

import java.util.Collections;
import java.util.List;

import adapters.BaseAdapter;
import app.analytics.AnalyticsManager;
import touch.ItemTouchHelperAdapter;
import touch.ItemTouchHelperViewHolder;
import touch.OnStartDragListener;

public class TrackListAdapter extends BaseAdapter implements ItemTouchHelperAdapter {

    public final Context context;
    /**
     * Held by reference from setTrackItems, so moves and removals also change the caller's list;
     * getTrackItemsList returns this same object.
     */
    public List<AddressBeforeCreating> trackItems;
    public TrackListListener listener;
    /**
     * Defaults to the uncreated-order rules. Any other DisplayType value matches none of the mode
     * branches here, so swipes and moves then have no effect.
     */
    public MenuTrackListView.DisplayType orderMode = MenuTrackListView.DisplayType.UNCREATED_ORDER;
    public OnStartDragListener dragStartListener;
    /**
     * Loaded on first use and shared by all holders. clearIcons drops the two icons so they are
     * rebuilt at the next bind.
     */
    public Drawable selectedBackground;
    public Drawable removeIcon;
    public Drawable addIcon;

    public TrackListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return trackItems != null ? trackItems.size() : 0;
    }

    public void bindHolder(TrackViewHolder holder, int position) {
        holder.bind(trackItems.get(position), position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
        bindHolder((TrackViewHolder) genericHolder, position);
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.track_item, parent, false);
        return new TrackViewHolder(view);
    }

    public void setTrackItems(List<AddressBeforeCreating> trackItems) {
        this.trackItems = trackItems;
    }

    public void setOrderMode(MenuTrackListView.DisplayType orderMode) {
        this.orderMode = orderMode;
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    public void setDragStartListener(OnStartDragListener dragListener) {
        this.dragStartListener = dragListener;
    }

    @Override
    public void onItemDismiss(int pos) {
        // An uncreated order removes whichever row is swiped; sendStopRemoveEvent fires only when
        // a listener is set.
        if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
            trackItems.remove(pos);
            notifyItemRemoved(pos);
            if (listener != null) {
                listener.onTrackChanged();
                sendStopRemoveEvent();
            }
            AnalyticsManager.getInstance().logPromoFailed();

        } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
            // In a created order the departure at position 0 is removed only when canEditTrack
            // allows it. Otherwise trackItems stays as it is and no listener is told.
            if (pos > 0 || canEditTrack()) {
                trackItems.remove(pos);
                notifyItemRemoved(pos);
                if (listener != null) {
                    listener.onTrackChanged();
                    listener.onOrderChanged();
                }
                AnalyticsManager.getInstance().logPromoFailed();
            }
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
            // Adjacent swaps carry the item to its target and shift the rows in between by one.
            // For example, moving 1 to 3 in [A, B, C, D] swaps 1 and 2, then 2 and 3, giving [A,
            // C, D, B].
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(trackItems, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(trackItems, i, i - 1);
                }
            }
            AnalyticsManager.getInstance().logOrderCancelled();
            // notifyItemMoved moves the row on screen without rebinding, so departure, stop and
            // arrival styles stay stale until onItemClear triggers a full refresh.
            notifyItemMoved(fromPosition, toPosition);
            if (listener != null) {
                listener.onTrackChanged();
                AnalyticsManager
                        .getInstance()
                        .logEventWithBundle(
                                "on_stop_move_from_track",
                                new Bundle()
                        );
            }

        } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
            // && binds tighter than ||, so the move goes ahead when neither end is the departure,
            // or when canEditTrack is true. Moving 2 to 0 with canEditTrack false is ignored.
            if (fromPosition != 0 && toPosition != 0 || canEditTrack()) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(trackItems, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(trackItems, i, i - 1);
                    }
                }
                AnalyticsManager.getInstance().logOrderCancelled();
                notifyItemMoved(fromPosition, toPosition);
                if (listener != null) {
                    listener.onTrackChanged();
                }
            }
        }
    }

    public final void sendStopRemoveEvent() {
        AnalyticsManager
                .getInstance()
                .logEventWithBundle(
                        "on_stop_remove_from_track",
                        new Bundle()
                );
    }

    /**
     * onTrackChanged follows any change to trackItems. onOrderChanged also follows removals in a
     * created order. onAddRequested follows a click on the last row's add button.
     */
    public interface TrackListListener {
        void onTrackChanged();

        void onAddRequested();

        void onOrderChanged();
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {

        public final CompoundSimpleTextView addressView;
        public final ImageButton actionButton;
        public final View rootView;
        public final View backgroundView;

        public TrackViewHolder(View itemView) {
            super(itemView);
            this.addressView = itemView.findViewById(R.id.address_item);
            this.addressView.setDisplayMode(CompoundSimpleTextView.DisplayMode.TRACK_LIST);
            // The work mode is set once here from orderMode. A later setOrderMode changes how bind
            // behaves, but not the work mode of holders already created.
            if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.CREATED_ORDER);
            } else if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                addressView.setWorkMode(CompoundSimpleTextView.WorkMode.UNCREATED_ORDER);
            }
            this.actionButton = itemView.findViewById(R.id.action_button);
            this.rootView = itemView.findViewById(R.id.root);
            this.backgroundView = itemView.findViewById(R.id.background);
        }

        @SuppressLint("ClickableViewAccessibility")
        public void bind(AddressBeforeCreating address, int pos) {
            if (address == null) {
                return;
            }
            bindAddressType(address, pos);
            bindButton(pos);
            bindDraggable(address, pos);
            onItemClick(rootView, pos);
            bindInteractable(pos);
            addressView.showAlert();
        }

        @Override
        public void onItemClear() {
            backgroundView.setBackgroundColor(Color.TRANSPARENT);
            // Clearing the background ends the drag highlight. The full refresh posted 250 ms
            // later on the current thread's looper rebinds every row, so types, icons and buttons
            // match the new order.
            new Handler().postDelayed(TrackListAdapter.this::notifyDataSetChanged, 250L);
        }

        @Override
        public void onItemSelected() {
            if (selectedBackground == null) {
                selectedBackground = loadSelectedBackground();
            }
            if (selectedBackground != null) {
                backgroundView.setBackground(selectedBackground);
            }
        }

        public final Drawable loadSelectedBackground() {
            Drawable selectedBackground = ResourcesCompat.getDrawable(
                    ObsavanApplication.instance().getResources(),
                    R.drawable.track_address_selected_background,
                    null
            );
            if (selectedBackground != null) {
                // Alpha 30 out of 255 keeps the highlight faint. The one instance is shared, so
                // this alpha applies on every row that shows it.
                selectedBackground.setAlpha(30);
                return selectedBackground;
            }
            return null;
        }

        public final void setRemoveEnabled(boolean isEnabled) {
            actionButton.setEnabled(isEnabled);
            // A disabled button is dimmed to 30% opacity; an enabled one is fully opaque.
            actionButton.setAlpha(isEnabled ? 1.0f : 0.3f);
        }

        public final boolean isIntermediateStop(int pos) {
            // Every row after the departure counts, including the arrival.
            return pos > 0;
        }

        public final Drawable loadAddIcon() {
            if (addIcon == null) {
                // Built once per adapter with two tint colors and reused until clearIcons resets
                // it.
                addIcon = BitmapUtils.getStateTintedDrawable(
                        context,
                        R.drawable.icon_add,
                        R.color.accent,
                        R.color.accent_darken
                );
            }
            return addIcon;
        }

        public final View.OnClickListener createAddClickListener() {
            return this::onAddClick;
        }

        public final View.OnClickListener createRemoveClickListener(final int pos) {
            // The row's position is read when the click comes, since a swipe moves the rows below
            // before they are bound again; onRemoveClick rechecks it because the list may shrink
            // before the click.
            return v -> onRemoveClick(getAdapterPosition(), v);
        }

        public final Drawable loadRemoveIcon() {
            if (removeIcon == null) {
                removeIcon = BitmapUtils.getStateTintedDrawable(
                        context,
                        R.drawable.ic_remove_addr,
                        R.color.auth_view_toolbar_action_color,
                        R.color.favorite_search_back_color
                );
            }
            return removeIcon;
        }

        public final void bindButton(final int pos) {
            // These flags are read from OrderFacade on every bind, so a change there shows only
            // after the row is rebound.
            boolean isBonusSaved = OrderFacade.getInstance().isBonusSaved();
            boolean isMapEnabled = OrderFacade.getInstance().isMapEnabled();
            if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                setRemoveEnabled(true);
                actionButton.setVisibility(View.VISIBLE);

            } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                // A created order hides the last row's button when no bonus is saved, the map is
                // enabled and the last address is still empty.
                if (!isBonusSaved && isMapEnabled && trackItems != null
                        && trackItems.get(trackItems.size() - 1).isEmptyAddress()
                        && pos == trackItems.size() - 1) {
                    actionButton.setVisibility(View.GONE);
                    setRemoveEnabled(false);
                    actionButton.setOnClickListener(null);

                } else if (OrderFacade.getInstance().isAutoCrewSearch()) {
                    // With automatic crew search the button shows for rows past the departure and
                    // is enabled only for non-empty addresses. On the departure it is INVISIBLE
                    // rather than GONE, so its space stays reserved.
                    setRemoveEnabled(isRemovable(pos));
                    actionButton.setVisibility(isIntermediateStop(pos) ? View.VISIBLE : View.INVISIBLE);

                } else {
                    setRemoveEnabled(false);
                    actionButton.setVisibility(View.GONE);
                }
            }
            // Rows past the departure get an action by position: the last row adds an address, and
            // the others remove themselves. The departure's button has none, so a recycled holder
            // does not keep the action of the row it last showed.
            if (pos > 0) {
                if (pos == trackItems.size() - 1) {
                    actionButton.setOnClickListener(createAddClickListener());
                } else {
                    actionButton.setOnClickListener(createRemoveClickListener(pos));
                }
            } else {
                actionButton.setOnClickListener(null);
            }
        }

        public final void bindAddressType(AddressBeforeCreating address, int pos) {
            addressView.setInitialAddress(address);
            // Position alone picks the type. Position 0 is the departure even in a one-row list,
            // the last row is the arrival, and the rows between are stops numbered by position.
            // With three rows, position 1 is stop 1.
            if (pos == 0) {
                addressView.setAddressType(AddressPresentationView.AddressType.DEPARTURE);
                actionButton.setImageDrawable(loadRemoveIcon());

            } else if (pos == trackItems.size() - 1) {
                addressView.setAddressType(AddressPresentationView.AddressType.ARRIVAL);
                actionButton.setImageDrawable(loadAddIcon());

            } else {
                addressView.setAddressType(AddressPresentationView.AddressType.STOP);
                addressView.setStopIndex(pos);
                actionButton.setImageDrawable(loadRemoveIcon());
            }
        }

        public final void bindInteractable(int pos) {
            // Only the departure of a created order that cannot be repeated gets the disabled
            // style; every other row is made interactable.
            if (pos == 0
                    && orderMode == MenuTrackListView.DisplayType.CREATED_ORDER
                    && !OrderFacade.getInstance().canRepeatOrder()) {
                addressView.setDisabledStyle();
            } else {
                addressView.setInteractable(true);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        public final void bindDraggable(AddressBeforeCreating address, int pos) {
            boolean isBonusSaved = OrderFacade.getInstance().isBonusSaved();
            boolean isMapEnabled = OrderFacade.getInstance().isMapEnabled();
            if (orderMode == MenuTrackListView.DisplayType.UNCREATED_ORDER) {
                addressView.getDraggableView().setEnabled(true);
                addressView.getDraggableView().setVisibility(View.VISIBLE);
            } else if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                // In a created two-row order whose arrival is still empty, the arrival's handle is
                // hidden when no bonus is saved, the map is enabled and the track can be edited.
                if (!isBonusSaved && isMapEnabled && trackItems != null
                        && trackItems.get(trackItems.size() - 1).isEmptyAddress()
                        && pos == trackItems.size() - 1
                        && canEditTrack() && trackItems.size() == 2) {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                } else if (pos == 0) {
                    if (trackItems != null && trackItems.size() == 1) {
                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    } else if (trackItems != null && !trackItems.get(trackItems.size() - 1).isEmptyAddress()) {
                        addressView.getDraggableView().setEnabled(canEditTrack());
                        addressView.getDraggableView().setVisibility(canEditTrack() ? View.VISIBLE : View.GONE);
                    } else {
                        addressView.getDraggableView().setEnabled(false);
                        addressView.getDraggableView().setVisibility(View.GONE);
                    }
                } else if (trackItems != null && !trackItems.get(trackItems.size() - 1).isEmptyAddress()) {
                    addressView.getDraggableView().setEnabled(true);
                    addressView.getDraggableView().setVisibility(View.VISIBLE);
                } else {
                    addressView.getDraggableView().setEnabled(false);
                    addressView.getDraggableView().setVisibility(View.GONE);
                }
            }
            // The touch listener is attached on every bind whatever the handle's visibility; a
            // hidden handle receives no touches.
            addressView.getDraggableView().setOnTouchListener(this::onDragTouch);
        }

        public final void onAddClick(View view) {
            if (listener != null) {
                listener.onAddRequested();
            }
        }

        public final void onRemoveClick(int pos, View view) {
            // getAdapterPosition can return NO_POSITION, which is -1, and the pos > 0 test rejects
            // that as well as the departure.
            if (pos > 0 && pos < trackItems.size()) {
                trackItems.remove(pos);
                // A full refresh is used instead of notifyItemRemoved because removing a row
                // shifts the stop numbers and can change which row is the arrival.
                TrackListAdapter.this.notifyDataSetChanged();
                if (listener != null) {
                    listener.onTrackChanged();
                    if (orderMode == MenuTrackListView.DisplayType.CREATED_ORDER) {
                        listener.onOrderChanged();
                    }
                }
                sendStopRemoveEvent();
                AnalyticsManager.getInstance().logPromoFailed();
            }
        }

        public final boolean onDragTouch(View v, MotionEvent event) {
            // Only ACTION_DOWN starts a drag. Returning false leaves the event for the view's
            // other handlers.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                dragStartListener.onStartDrag(this);
            }
            return false;
        }

        public final boolean isRemovable(int pos) {
            if (trackItems == null) {
                return false;
            }
            if (pos < 0 || pos >= trackItems.size()) {
                return false;
            }
            AddressBeforeCreating address = trackItems.get(pos);
            // The departure, null addresses and empty addresses are never removable, and
            // out-of-range positions also give false.
            return (pos > 0) && address != null && !address.isEmptyAddress();
        }

    }

    public boolean canEditTrack() {
        // This is the same OrderFacade flag that bindInteractable checks directly.
        return OrderFacade.getInstance().canRepeatOrder();
    }

    public void clearIcons() {
        // Rows already bound keep the old drawables until they are rebound.
        removeIcon = null;
        addIcon = null;
    }

    public List<AddressBeforeCreating> getTrackItemsList() {
        return trackItems;
    }
}
