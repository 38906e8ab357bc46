/*
 * Shows a JSON array of server entries, one row per object, with its "name" field and a "buin"
 * line prefixed by the buin_str label. Tapping a row passes that JSON object to
 * EnterpriseServerInfoSearchActivity.saveServerInfo, so the context given to the constructor has
 * to be that activity.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.activities.EnterpriseServerInfoSearchActivity;
import im.xinda.youdu.utils.ResourceUtils;

public class EnterpriseServerInfoAdapter extends BaseAdapter {
    private JSONArray data;
    private Context context;

    public EnterpriseServerInfoAdapter(Context context, JSONArray array){
        this.data = array;
        this.context = context;
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return getJsonItem(position);
    }

    /**
     * Returns the array element at the index as a JSONObject; getItem goes through this method.
     */
    public JSONObject getJsonItem(int position) {
        return data.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.enterprise_server_info_item, null);
        }
        ((TextView)convertView.findViewById(R.id.name)).setText(data.getJSONObject(position).getString("name"));
        ((TextView)convertView.findViewById(R.id.buin)).setText(ResourceUtils.getString(R.string.buin_str) + ": " + data.getJSONObject(position).getString("buin"));
        // With any other context, the cast throws ClassCastException. The listener is set again on
        // each bind, so a recycled row saves the entry it currently shows.
        convertView.setOnClickListener(v -> {
            ((EnterpriseServerInfoSearchActivity)context).saveServerInfo(data.getJSONObject(position));
        });
        return convertView;
    }
}
