/*
 * ItemTouchHelper callback for a drag-sortable grid: items are dragged in any direction, and only
 * in edit mode; each move goes to the ItemTouchAdapter. The drag listener is told true when a
 * drag starts and false when it ends.
 */
package im.xinda.youdu.ui.helper;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import im.xinda.youdu.ui.adapter.OnBooleanResultListener;

public class BaseSwipeCallback extends ItemTouchHelper.Callback {

    /**
     * Receives every move; a null adapter means no move is accepted.
     */
    protected final ItemTouchAdapter adapter;
    /**
     * False until setEditMode(true); while false, no item can be dragged.
     */
    protected boolean editMode;
    protected OnBooleanResultListener dragListener;
    protected Context context;

    public BaseSwipeCallback(ItemTouchAdapter adapter) {
        this.adapter = adapter;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    public void setDragListener(OnBooleanResultListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (!editMode) {
            // Outside edit mode, the item gets no drag or swipe directions.
            return makeMovementFlags(0, 0);
        }
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        // A plain list moves items only up and down; a grid adds left and right so items can move
        // across columns.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        }
        // The swipe flags are 0, so an item cannot be swiped away.
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // The adapter decides, and its result tells ItemTouchHelper whether the item took the
        // target's position.
        return adapter != null && adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        if (adapter != null) {
            adapter.onItemDismiss(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press starts a drag only in edit mode, matching getMovementFlags.
        return editMode;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        // Only the start of a drag reports true; other state changes, such as the return to idle,
        // report nothing here.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && dragListener != null) {
            dragListener.onResult(true);
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // ItemTouchHelper calls this when it is done with an item, so the listener hears false
        // after each drag ends.
        super.clearView(recyclerView, viewHolder);
        if (dragListener != null) {
            dragListener.onResult(false);
        }
    }
}
