/*
 * Shows a list of strings in a RecyclerView and reports taps by position. Each bound row stores
 * its position as a tag on its container and routes clicks and long clicks to this adapter. The
 * adapter passes the position, as a string, to the select listener, or hands the view to the
 * long-click listener.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.utils.AppCommonUtils;

import java.util.List;

public class StringListAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {
	private List<String> items;
	private Context context;
	private OnStringSelectListener listener;
	private boolean whiteBackground;

	public void setItems(List<String> items) {
		// Swaps the list without notifying; the caller must refresh the RecyclerView.
		this.items = items;
	}

	public void setClickListener(OnStringSelectListener listener) {
		this.listener = listener;
	}

	public StringListAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(context).inflate(R.layout.list_string_item, parent, false);
		StringViewHolder viewHolder = new StringViewHolder(v);
		return viewHolder;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		StringViewHolder stringHolder = (StringViewHolder) holder;
		stringHolder.label.setText(items.get(position));
		// Rewritten on every bind so a recycled holder reports the position it now shows.
		stringHolder.container.setTag(position);
		stringHolder.container.setOnClickListener(this);
		stringHolder.container.setOnLongClickListener(this);
		// Plain white when whiteBackground is set, otherwise the pressed-state selector drawable.
		stringHolder.container.setBackgroundResource(whiteBackground?R.color.white:R.drawable.selector_middle_white);
	}

	private View.OnLongClickListener longClickListener;
	public void setLongClickListener(View.OnLongClickListener longClickListener) {
		this.longClickListener = longClickListener;
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	class StringViewHolder extends RecyclerView.ViewHolder {
		private LinearLayout container;
		private TextView label;

		public StringViewHolder(View itemView) {
			super(itemView);
			container = AppCommonUtils.findViewByIdCast(itemView, R.id.list_string_item_ll);
			label = AppCommonUtils.findViewByIdCast(itemView, R.id.list_string_item_textview);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Only the row container is registered here, so this case catches every row tap; for
			// example, tapping the third row sends "2".
			case R.id.list_string_item_ll:
				if (listener != null) {
					Integer id = (Integer)v.getTag();
					listener.onSelected(id + "");
				}
				break;
		}
	}

	// forwards to the external listener and consumes the long click when one is set
	@Override
	public boolean onLongClick(View v) {
		if (longClickListener != null) {
			longClickListener.onLongClick(v);
			return true;
		}
		return false;
	}

	public void setWhiteBackground(boolean white) {
		this.whiteBackground = white;
		// Rebinds all rows so the new background also applies to rows already on screen.
		notifyDataSetChanged();
	}
}
