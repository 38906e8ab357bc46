/*
 * Binds map points of interest to RecyclerView rows, marks one row as the selected one and reports
 * taps by position. Binding the last row asks MapLocationActivity for more results, so the hosting
 * context must be that activity.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.MapMarkerInfo;
import im.xinda.youdu.ui.activities.MapLocationActivity;

import java.util.List;

public class PoiListAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<MapMarkerInfo> items;
    private OnStringSelectListener listener;
    /**
     * Starts at 0, so the first row is marked before any choice is made.
     */
    private int selectedPosition;

    public PoiListAdapter(Context context, List<MapMarkerInfo> items) {
        selectedPosition = 0;
        this.context = context;
        this.items = items;
    }

    /**
     * Swaps the list without notifying, so the caller must refresh the view. null is accepted,
     * since getItemCount treats it as empty.
     */
    public void setItems(List<MapMarkerInfo> items) {
        this.items = items;
    }

    public MapMarkerInfo getItemAt(int position) {
        return items.get(position);
    }

    public void setListener(OnStringSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.layout_poi_list, parent, false);
        return new PoiHolder(itemView);
    }

    /**
     * Calls loadMorePoi each time the last row is bound, not only the first time.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        PoiHolder holder = (PoiHolder) viewHolder;
        MapMarkerInfo info = items.get(position);
        holder.titleText.setText(info.getTitle());
        holder.addressText.setText(info.getContent());

        holder.currentIcon.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        // Sends the bound position as a decimal string, e.g. position 4 is sent as "4".
        holder.container.setOnClickListener(v -> {
            if (listener != null)
                listener.onSelected("" + position);
        });

        // reaching the last item asks the activity for more results
        if (position == getItemCount() - 1) {
            ((MapLocationActivity) context).loadMorePoi();
        }
    }

    @Override
    public int getItemCount() {
        return items == null? 0 : items.size();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        // Rebinds all rows, so the old marker hides and the new one shows.
        notifyDataSetChanged();
    }

    class PoiHolder extends RecyclerView.ViewHolder {
        LinearLayout container;
        TextView titleText;
        TextView addressText;
        ImageView currentIcon;
        public PoiHolder(View itemView) {
            super(itemView);
            container = (LinearLayout)itemView;
            titleText = (TextView)itemView.findViewById(R.id.poi_item_title_textview);
            addressText = (TextView)itemView.findViewById(R.id.poi_item_address_textview);
            currentIcon = (ImageView)itemView.findViewById(R.id.poi_item_now_imageview);
        }
    }
}
