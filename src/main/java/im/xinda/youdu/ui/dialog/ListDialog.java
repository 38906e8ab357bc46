/*
 * Shows a list of strings as clickable rows under an optional heading. Tapping a row dismisses the
 * dialog and passes that string to the item listener. createContentView also replaces the base
 * listener, so button labels reach the item listener as well, and a cancel arrives as "/out_side".
 * Row backgrounds are chosen from the row's position and whether a heading or buttons are present.
 */
package im.xinda.youdu.ui.dialog;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;

import java.util.List;

public class ListDialog extends BaseDialog {

    private Context context;

    private List<String> items;

    private View contentView;

    private ItemClickListener itemListener;


    public ListDialog(Context context, List<String> items) {
        super(context);
        this.context = context;
        this.items = items;
    }

    /**
     * Returns this dialog as a ListDialog through withHeading, calling the base setter so it does
     * not loop.
     */
    @Override
    public BaseDialog setHeading(String title) {
        withHeading(title);
        return this;
    }

    public ListDialog withHeading(String title) {
        super.setHeading(title);
        return this;
    }

    @Override
    protected View createContentView() {
        contentView = LayoutInflater.from(context).inflate(R.layout.dialog_list_listview, null);
        ListView listView = (ListView) contentView.findViewById(R.id.dialog_listview);

        ItemAdapter adapter = new ItemAdapter();
        listView.setAdapter(adapter);

        // Dismissing does not fire the cancel listener, so a row tap is reported once, with the
        // item text.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (itemListener != null) {
                itemListener.onItemClick(items.get(position));
            }
        });

        // an empty text means the dialog was cancelled
        setListener(text -> {
            if (itemListener == null) {
                return;
            }
            if (text.equals("")) {
                itemListener.onItemClick("/out_side");
            } else {
                itemListener.onItemClick(text);
            }

        });

        // titleView is already found by the base onCreate before it calls createContentView.
        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.text_gary));

        return contentView;
    }

    public ListDialog setItemClickListener(ItemClickListener itemClickListener) {
        this.itemListener = itemClickListener;
        return this;
    }

    @Override
    public void show() {
        super.show();
    }

    public interface ItemClickListener {
        public void onItemClick(String item);
    }

    /**
     * Reads the outer items list directly, so later changes to that list show up on the next
     * layout pass.
     */
    class ItemAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            if (items != null && position < items.size() && position >= 0) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row has id 0. The click handler uses the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final TextView textView;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.dialog_listview_item_textview, null);

                textView = (TextView) convertView.findViewById(R.id.dialog_textview);

                // The TextView is kept in the tag so recycled rows skip findViewById.
                convertView.setTag(textView);
            } else {
                textView = (TextView) convertView.getTag();
            }

            // One row with no heading and no buttons gets full rounded corners. Otherwise the top
            // row without a heading, or the bottom row without buttons, gets a rounded end, and
            // the rest use the middle style. For example, three rows with a heading and no buttons
            // give middle, middle, end.
            textView.setBackgroundResource(getCount() == 1 && !hasHeading() && !hasButtons() ? R.drawable.selector_full_white : (position == 0 && !hasHeading()) ? R.drawable.selector_first_white : (position == getCount() - 1 && !hasButtons()) ? R.drawable.selector_end_white : R.drawable.selector_middle_white);
            textView.setText(items.get(position));

            return convertView;
        }
    }


}
