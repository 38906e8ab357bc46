/*
 * Lists labelled options in a plain list: each row shows an option's label, plus the indicator
 * view only when that option is selected. Tapping a row passes the option's label to the listener
 * set through setListener, if there is one. The adapter never changes which option is selected
 * itself, so callers update the items and refresh the list.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.LabeledOption;

import java.util.List;

public class AboutItemAdapter extends BaseAdapter {
    private Context context;
    List<LabeledOption> items;
    private OnStringSelectListener listener;
    public AboutItemAdapter(Context context, List<LabeledOption> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated with its two views cached in a ViewHolder tag. A recycled row
        // reuses that tag, so every row it receives must have been built here.
        if (convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.about_item, null);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.tag);
            holder.indicatorView = convertView.findViewById(R.id.indicator_item_un_read);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        LabeledOption option = items.get(position);
        holder.titleView.setText(items.get(position).label);
        if(option.selected){
            holder.indicatorView.setVisibility(View.VISIBLE);
        }else{
            holder.indicatorView.setVisibility(View.GONE);
        }
        // The click listener is replaced on each bind, so a recycled row reports the label of the
        // option it now shows, not the one it was built for.
        convertView.setOnClickListener(v -> {
            if(listener != null){
                listener.onSelected(option.label);
            }
        });
        return convertView;
    }

    public void setListener(OnStringSelectListener listener) {
        this.listener = listener;
    }

    class ViewHolder{
        TextView titleView;
        TextView indicatorView;
    }
}
