/*
 * Lists enterprise accounts for a picker. Each row shows the account's enterprise name as its
 * title and, below it, the name from LoginActivity.getAccountDisplayName. Rows are recycled
 * through a ViewHolder kept in the view tag, and a tap on a row's container sends the row index,
 * as a decimal string, to the registered OnStringSelectListener.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.jgapi.EntAccount;
import im.xinda.youdu.ui.activities.LoginActivity;

import java.util.ArrayList;

public class EnterpriseSelectorAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<EntAccount> accounts;
    private OnStringSelectListener listener;

    public EnterpriseSelectorAdapter(Context context, ArrayList<EntAccount> accounts) {
        this.context = context;
        this.accounts = accounts;
    }

    /**
     * Only swaps the list reference, so the list redraws only after the caller calls
     * notifyDataSetChanged.
     */
    public void setAccounts(ArrayList<EntAccount> accounts){
        this.accounts = accounts;
    }

    public void setListener(OnStringSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return accounts == null ? 0 : accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.enterprise_selector_item, null);
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.enterprise_title);
            holder.nameView = (TextView) convertView.findViewById(R.id.enterprise_name);
            holder.container = (LinearLayout) convertView.findViewById(R.id.enterprise_ll);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // The click listener is set again on every bind because a recycled row can now show a
        // different position. With no listener set, taps do nothing. For example, position 3 is
        // reported as "3".
        holder.container.setOnClickListener(v -> {
            if (listener != null) {
                listener.onSelected(position + "");
            }
        });
        holder.titleView.setText(accounts.get(position).getEntName());
        holder.nameView.setText(LoginActivity.getAccountDisplayName(accounts.get(position)));
        return convertView;
    }

    class ViewHolder {
        TextView titleView;
        TextView nameView;
        LinearLayout container;
    }
}
