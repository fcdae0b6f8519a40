/*
 * Drags rows up and down and removes them with a sideways swipe. Each move and removal goes to the
 * adapter with its adapter positions. canDropOver uses the display type set through
 * setDisplayType. The row's view holder is told when a drag or swipe starts and when it ends.
 */
package dragdrop;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.obsavan.view.view.main_menu.MenuTrackListView;

import touch.ItemTouchHelperAdapter;
import touch.ItemTouchHelperViewHolder;

/**
 * Moves rows up and down and removes them with a side swipe, handing both to the adapter. Drags
 * start from the row's handle only (no long press). In a created order nothing is dropped over the
 * first row, the pickup address.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter adapter;
    /**
     * Null until setDisplayType is called; null counts as not a created order, so any row accepts
     * a drop.
     */
    private MenuTrackListView.DisplayType displayType;

    public ItemTouchCallback(ItemTouchHelperAdapter adapter) {
        this.adapter = adapter;
    }

    public void setDisplayType(MenuTrackListView.DisplayType displayType) {
        this.displayType = displayType;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press never starts a drag; the drag has to be started from elsewhere, such as a
        // handle.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Drags go up or down only; swipes go to either side.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.START | ItemTouchHelper.END);
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        // In a created order, no row can be dropped on position 0. In every other display type,
        // dropping on any row is allowed.
        return displayType != MenuTrackListView.DisplayType.CREATED_ORDER || target.getAdapterPosition() != 0;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells the helper the move took place, so it goes on from the new
        // position.
        adapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        adapter.onItemDismiss(viewHolder.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // A drag or swipe that starts selects the row; the idle state, when a row is released, is
        // skipped here.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Runs after the drag or swipe ends and the helper has reset the view; the holder then
        // clears its selected look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
