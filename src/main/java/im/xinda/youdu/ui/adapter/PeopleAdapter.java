/*
 * Lists SessionOrderItem rows as people and, depending on selectMode, either returns the tapped
 * one to the calling Activity or toggles it in a multi-select set. The value from getTime() is the
 * key throughout: it is checked against selectedIds and disabledIds, used to look up the remark
 * name and load the head image, and sent back as the "gid" extra. getView rebinds each recycled
 * row through a PeopleViewHolder and installs a fresh click handler for that row's item, which
 * calls notifyDataSetChanged so the checkboxes redraw.
 */
package im.xinda.youdu.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.datastructure.tables.UserInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.SessionOrderItem;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.activities.BaseActivity;
import im.xinda.youdu.ui.loader.ImageLoader;
import im.xinda.youdu.ui.widget.HeadPortraitView;
import im.xinda.youdu.utils.AppCommonUtils;
import im.xinda.youdu.utils.ResourceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PeopleAdapter extends BaseAdapter {
	private List<SessionOrderItem> people;
	private OnStringSelectListener listener ;
	/**
	 * Any nonzero value shows the checkbox, but only 1 sets its image, while the click handler
	 * treats every nonzero value as multi-select.
	 */
	private int selectMode; //0 not select 1 multi select
	private Context context;
	/**
	 * Holds the getTime() keys picked in multi-select mode; getSelectedIds hands out this same
	 * live set.
	 */
	private Set<Long> selectedIds=new HashSet<>();
	private int maxSelect;//最大成员数
	/**
	 * Keys shown with the banned checkbox; they cannot be toggled and they use up part of
	 * maxSelect.
	 */
	private ArrayList<Long> disabledIds=new ArrayList<>();//已选成员
	public PeopleAdapter(Context context,List<SessionOrderItem> people){
		this.context=context;
		this.people=people;
	}

	public void setDisabledIds(ArrayList<Long> disabledIds) {
		// A null argument is ignored, so the field keeps its earlier non-null list.
		if(disabledIds!=null){
			this.disabledIds = disabledIds;
		}
	}

	public void setMaxSelect(int maxSelect) {
		this.maxSelect = maxSelect;
	}

	public void setListener(OnStringSelectListener listener) {
		this.listener = listener;
	}

	public void setPeople(List<SessionOrderItem> people){
		this.people=people;
	}

	public Set<Long> getSelectedIds() {
		return selectedIds;
	}

	public void setSelectMode(int selectMode) {
		this.selectMode = selectMode;
	}

	@Override
	public int getCount() {
		// people must be non-null before the list asks for a count.
		return people.size();
	}

	public SessionOrderItem getPerson(int i){
		return people.get(i);
	}

	@Override
	public Object getItem(int i) {
		return getPerson(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		final PeopleViewHolder holder;
		if (view==null){
			holder=new PeopleViewHolder();
			view= LayoutInflater.from(context).inflate(R.layout.chat_people_item, null);
			holder.selectedIcon=(ImageView)view.findViewById(R.id.member_selected_imageview);
			holder.head=(HeadPortraitView)view.findViewById(R.id.people_head_imageview);
			holder.jobText=(TextView)view.findViewById(R.id.people_job_textview);
			holder.manageText=(TextView)view.findViewById(R.id.people_manage_textview);
			holder.nameText=(TextView)view.findViewById(R.id.people_name_textview);
			holder.interText=(TextView)view.findViewById(R.id.people_inter_textview);
			holder.container=(LinearLayout)view.findViewById(R.id.people_ll);
			view.setTag(holder);
		} else {
			holder=(PeopleViewHolder)view.getTag();
		}

		final SessionOrderItem contact = people.get(i);

		// Set on every bind because a recycled row may have been drawn in another mode.
		holder.selectedIcon.setVisibility(selectMode==0?View.GONE:View.VISIBLE);
		if(selectMode==1) {
			if (disabledIds != null && disabledIds.contains(contact.getTime())) {
				holder.selectedIcon.setImageDrawable(context.getResources().getDrawable(R.drawable.checkbox_ban));
			} else {
				holder.selectedIcon.setImageDrawable(selectedIds.contains(contact.getTime())
						? context.getResources().getDrawable(R.drawable.checkbox_click)
						: context.getResources().getDrawable(R.drawable.checkbox));
			}
		}

		holder.nameText.setText(contact.getSessionId());
		holder.manageText.setVisibility(contact.getPinned()?View.VISIBLE:View.GONE);
		String jobDescription = "[" + MessageUtils.getRemarkName(contact.getTime()) + "]";
		if (!StringUtils.isEmpty(contact.getTitle())) {
			jobDescription += " " + contact.getTitle();
		}
		holder.jobText.setText(jobDescription);
		if(UserInfo.isOtherEnt(contact.getTime())){
			holder.interText.setVisibility(View.VISIBLE);
			holder.interText.setText(" · "+contact.getName());
			int screenW=AppCommonUtils.getScreenWidth(context);
			// Integer division steps the width in 15dp bands: a screenW of 720 gives (2-1)*15 =
			// 15, capping the name at 145dp when pinned and 175dp otherwise, and 1080 gives 30.
			float addDp=(float)(screenW/360-1)*15;
			holder.nameText.setMaxWidth(AppCommonUtils.dpToPx(context,contact.getPinned()?130+addDp:160+addDp));
		}else {
			// Clears the cap that a recycled row may carry over from an other-enterprise contact.
			holder.nameText.setMaxWidth(Integer.MAX_VALUE);
			holder.interText.setVisibility(View.GONE);
		}
		ImageLoader.getInstance().loadHead(holder.head, contact.getTime());

		// Installed on every bind so a recycled container acts on the item it now shows.
		holder.container.setOnClickListener(v -> {
			if (selectMode == 0) {
				Intent intent = new Intent();
				intent.putExtra("gid", contact.getTime());
				intent.putExtra("name", contact.getSessionId());
				((Activity) context).setResult(Activity.RESULT_OK, intent);
				((Activity) context).finish();
			} else {
				if(disabledIds==null||!disabledIds.contains(contact.getTime())){
					if (selectedIds.contains(contact.getTime())) {
						selectedIds.remove(contact.getTime());
					} else if(selectedIds.size()<maxSelect-disabledIds.size()){
						selectedIds.add(contact.getTime());
					}else {
						((BaseActivity)context).showToast(ResourceUtils.getString(R.string.fs_video_conference_exceed_the_limit, maxSelect));
					}
					notifyDataSetChanged();
					// The listener is told after any toggle attempt, including one the limit
					// refused.
					if (listener != null) {
						listener.onSelected("" + contact.getTime());
					}
				}
			}
		});
		return view;
	}
	class PeopleViewHolder{
		ImageView selectedIcon;
		HeadPortraitView head;
		TextView jobText;
		TextView manageText;
		TextView nameText;
		TextView interText;
		LinearLayout container;
	}
}
