/*
 * Shows a menu of LabeledOption rows and reports the label of a tapped enabled row to the
 * listener. getView fills a recycled row from its option. Enabled rows show an icon and label,
 * disabled ones show a blank placeholder, and two indicator views follow the option's selected and
 * visible flags. onTouch gives any view it is attached to a grey pressed highlight, which clears
 * on lift or once the finger drifts more than 3 dp.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.LabeledOption;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.GeometryUtils;

import java.util.List;

public class MenuItemAdapter extends BaseAdapter implements View.OnTouchListener {

    private Context context;
    List<LabeledOption> items;
    private OnStringSelectListener listener;
    public MenuItemAdapter(Context context, List<LabeledOption> list){
        this.context=context;
        this.items=list;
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
        MenuHolder holder;
        if(convertView == null){
            convertView=LayoutInflater.from(context).inflate(R.layout.fragment_more_item,null);
            holder=new MenuHolder();
            holder.container=(LinearLayout)convertView.findViewById(R.id.ll);
            holder.iconView=(ImageView)convertView.findViewById(R.id.icon);
            holder.tagView=(TextView)convertView.findViewById(R.id.tag);
            holder.emptyContainer = (LinearLayout)convertView.findViewById(R.id.ll2);
            holder.unreadView = (TextView)convertView.findViewById(R.id.indicator_item_un_read);
            holder.unreadView1 = (TextView)convertView.findViewById(R.id.indicator_item_unread1);
            convertView.setTag(holder);
        }else holder = (MenuHolder)convertView.getTag();
            // The click lambda captures this option, so a tap reports this row's label even after
            // the holder is reused. The listener field is read at click time, so setListener may
            // come after binding.
            final LabeledOption option = items.get(position);
        if(option.enabled){
            holder.container.setVisibility(View.VISIBLE);
            holder.emptyContainer.setVisibility(View.GONE);
            holder.container.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onSelected(option.label);
                }
            });
            // code is used as a drawable resource id; 0 means no icon and hides the view.
            if(items.get(position).code!=0) {
                holder.iconView.setVisibility(View.VISIBLE);
                holder.iconView.setImageDrawable(context.getResources().getDrawable(items.get(position).code));
            }else{
                holder.iconView.setVisibility(View.GONE);
            }
            holder.tagView.setText(items.get(position).label);
        }else{
            // Disabled rows hide their content and show the ll2 placeholder, so the row keeps its
            // place in the list.
            holder.container.setVisibility(View.GONE);
            holder.emptyContainer.setVisibility(View.VISIBLE);
        }

        // Both indicators are set for every row, enabled or not, so a reused row never keeps the
        // previous option's badges.
        holder.unreadView.setVisibility(option.selected?View.VISIBLE : View.GONE);
        holder.unreadView1.setVisibility(option.visible?View.VISIBLE : View.GONE);
        return convertView;
    }

    public void setListener(OnStringSelectListener listener) {
        this.listener = listener;
    }

    class MenuHolder {
        LinearLayout container;
        LinearLayout emptyContainer;
        ImageView iconView;
        TextView tagView;
        TextView unreadView;
        TextView unreadView1;
    }

    /**
     * Shared by all rows, so only one touch sequence is tracked at a time.
     */
    private PointF lastTouch = new PointF();
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastTouch.x = event.getX();
                lastTouch.y = event.getY();
                // Records where the press began, so later moves are measured from this point.
                v.setBackgroundColor(Color.argb(0xff, 0xdc, 0xdc, 0xdc));
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_HOVER_MOVE:
                // clear the pressed highlight once the pointer has moved away
                float distance = GeometryUtils.distance(lastTouch, event.getX(), event.getY());
                // The threshold scales with screen density, e.g. 3 dp is 9 px on a 3x screen;
                // moving farther than that restores white.
                if(distance > AppCommonUtils.dpToPx(context, 3.0F))
                    v.setBackgroundColor(Color.argb(0xff, 0xff, 0xff, 0xff));
                break;
            case MotionEvent.ACTION_UP:
                v.setBackgroundColor(Color.argb(0xff, 0xff, 0xff, 0xff));
                break;
            default:
                break;
        }
        // Returning false leaves the event unconsumed, so click listeners on the view still fire.
        return false;
    }
}
