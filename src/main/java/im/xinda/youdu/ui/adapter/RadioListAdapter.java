/*
 * Single-choice list of strings: one row shows a check image, and each tap moves the check and
 * reports the chosen index to the listener. getView draws the check from selectedIndex. A tap
 * updates the visible rows directly in selectItem, without rebinding the list.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;

import java.util.ArrayList;

public class RadioListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private ArrayList<String> items;
    /**
     * Index of the checked row; no row is checked if it lies outside 0 to count-1.
     */
    private int selectedIndex;
    private OnStringSelectListener listener;

    public void setListener(OnStringSelectListener listener) {
        this.listener = listener;
    }

    public RadioListAdapter(Context context, ArrayList<String> items, int selectedIndex) {
        this.context = context;
        this.items = items;
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public String getItemAt(int position) {
        return items.get(position);
    }
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RadioHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.layout_raido_list_item, null);
            holder = new RadioHolder();
            holder.checkImage = (ImageView)convertView.findViewById(R.id.radio_imageview);
            holder.line = convertView.findViewById(R.id.radio_line);
            holder.textView = (TextView)convertView.findViewById(R.id.radio_textview);
            holder.container = (LinearLayout)convertView.findViewById(R.id.radio_ll);
            convertView.setTag(holder);
        } else {
            holder = (RadioHolder)convertView.getTag();
        }
        // INVISIBLE keeps the space the check image takes, unlike GONE.
        holder.checkImage.setVisibility(selectedIndex == position ? View.VISIBLE : View.INVISIBLE);
        holder.textView.setText(items.get(position));
        // The divider is hidden under the last row only.
        holder.line.setVisibility(position==items.size()-1?View.GONE:View.VISIBLE);
        holder.container.setOnClickListener(this);
        holder.container.setTag(R.id.tag_first, position);
        return convertView;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void onClick(View view) {
        // Only the row container registers this listener, under id radio_ll.
        switch (view.getId()) {
            case R.id.radio_ll:
                selectItem(view, (int) view.getTag(R.id.tag_first));
                // Reports the index as a string, even when the tapped row was already checked.
                if (listener != null)
                    listener.onSelected(""+selectedIndex);
                break;
        }
    }



    private void selectItem(View view, int position) {
        if (position != selectedIndex) {
            // Relies on radio_ll's parent's parent being the ListView, so the container must sit
            // one level inside the row root.
            ListView listView = (ListView)view.getParent().getParent();
            // Finds the on-screen row tagged with the old index and clears its check. If that row
            // is scrolled off, nothing matches, and getView draws it from selectedIndex when it
            // returns.
            for (int i = 0; i < listView.getChildCount(); i++) {
                LinearLayout ll = (LinearLayout)listView.getChildAt(i).findViewById(R.id.radio_ll);
                if ((int)ll.getTag(R.id.tag_first) == selectedIndex) {
                    setCheckVisible(ll, false);
                    break;
                }
            }
            // E.g. with index 2 checked and row 5 tapped, row 2's check hides, row 5's shows and
            // selectedIndex becomes 5.
            setCheckVisible(view, true);
            selectedIndex = position;
        }
    }

    private void setCheckVisible(View view, boolean isVisible) {
        view.findViewById(R.id.radio_imageview).setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
    }

    public class RadioHolder {
        LinearLayout container;
        ImageView checkImage;
        View line;
        TextView textView;
    }
}
