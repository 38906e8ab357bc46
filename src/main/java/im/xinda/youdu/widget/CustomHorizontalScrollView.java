/*
 * Shows a horizontally scrolling row of selected entries (people, sessions, apps), each an
 * inflated icon-and-name item, ending in a fixed delete item whose icon clears the whole row.
 * Every add method inserts just before the last child, so the delete item stays at the end. Each
 * add also increments selectCount and scrolls to the right edge 100 ms later. Tapping an entry
 * hands its key to the RemoveListener and then removes it by its tag_first string, the same key
 * deleteOldItem matches on.
 */
package im.xinda.youdu.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.activities.AddWebEntry;
import im.xinda.youdu.datastructure.tables.OrgDeptInfo;
import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.loader.ImageLoader;
import im.xinda.youdu.model.ModelManager;
import im.xinda.youdu.model.OrgUtils;
import im.xinda.youdu.model.ResultCallback;

import java.util.UUID;

public class CustomHorizontalScrollView extends HorizontalScrollView {
	public static interface RemoveListener{
		public void onRemove(Object obj);
		public void onRemoveAll();
	}

	
	private LinearLayout container;
	private LayoutInflater inflater;
	private int selectCount = 0;
	private int itemRightMargin;
	private RemoveListener removeListener;

	/**
	 * Notifies with tag_second when it is set (uuid, pinyin or AppInfo, depending on the add
	 * method), otherwise with the tag_first id string, then removes the tapped item by tag_first.
	 * The listener is called without a null check, so setOnRemoveAllListener must run before items
	 * can be tapped.
	 */
	OnClickListener itemClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Object obj4notify = (String) v.getTag(R.id.tag_first);
			Object tag = v.getTag(R.id.tag_second);
			if(tag != null){
				obj4notify = tag;
			}
			removeListener.onRemove(obj4notify);
			deleteOldItem((String)v.getTag(R.id.tag_first));
		}
	};
	
	public CustomHorizontalScrollView(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
		// Right margin in pixels applied to every item, including the delete item.
		itemRightMargin = context.getResources().getDimensionPixelOffset(R.dimen.select_session_person_show_ico_right);
		initContainer(context);
	}

	public CustomHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		itemRightMargin = context.getResources().getDimensionPixelOffset(R.dimen.select_session_person_show_ico_right);
		initContainer(context);
	}
	
	public CustomHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflater = LayoutInflater.from(context);
		itemRightMargin = context.getResources().getDimensionPixelOffset(R.dimen.select_session_person_show_ico_right);
		initContainer(context);
	}
	
	public void addNewItem(long id,Drawable ico,String name){
		View item = inflater.inflate(R.layout.search_select_show_item, null);
		// The numeric id is stored as a string so deleteOldItem(long) can compare it after the
		// same conversion.
		item.setTag(R.id.tag_first, id+"");
		item.setOnClickListener(itemClickListener);
		HeadPortraitView headView = (HeadPortraitView)item.findViewById(R.id.search_select_show_item_ico);
		ImageLoader.getInstance().loadHead(headView, id);
		TextView textView = (TextView)item.findViewById(R.id.search_select_show_item_name);
		textView.setText(name);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.rightMargin = itemRightMargin;
		// Inserting at childCount - 1 places the item before the last child, the delete item. For
		// example, with the delete item plus two entries, childCount is 3 and the new entry goes
		// to index 2.
		container.addView(item,container.getChildCount() - 1,param);
		selectCount ++;
		// Scrolls to the right end 100 ms later, after the new item can be laid out, so the newest
		// entry beside the delete item is visible.
		postDelayed(new Runnable() {
			public void run() {
				fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}

    public void addNewItem(String uuid, String name){
        View item = inflater.inflate(R.layout.search_select_show_item, null);
        item.setTag(R.id.tag_first, uuid);
        // Both tags hold the uuid, so the listener and the removal use the same key.
        item.setTag(R.id.tag_second, uuid);
        item.setOnClickListener(itemClickListener);
        HeadPortraitView headView = (HeadPortraitView)item.findViewById(R.id.search_select_show_item_ico);
        ImageLoader.getInstance().loadSessionIcon(headView, uuid);
        TextView textView = (TextView)item.findViewById(R.id.search_select_show_item_name);
        textView.setText(name);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        param.rightMargin = itemRightMargin;
        container.addView(item,container.getChildCount() - 1,param);
        selectCount ++;
        postDelayed(new Runnable() {
            public void run() {
                fullScroll(View.FOCUS_RIGHT);
            }
        }, 100);
    }

	public void addDeletableItem(long id, Drawable ico, String name){
	}
	
	public void addNewItem(long id,Bitmap ico, String name) {
		View item = inflater.inflate(R.layout.search_select_show_item, null);
		item.setTag(R.id.tag_first, id+"");
		item.setOnClickListener(itemClickListener);
		ImageView icoView = (ImageView)item.findViewById(R.id.search_select_show_item_ico);
		icoView.setImageBitmap(ico);
		TextView textView = (TextView)item.findViewById(R.id.search_select_show_item_name);
		textView.setText(name);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.rightMargin = itemRightMargin;
		container.addView(item,container.getChildCount() - 1,param);
		selectCount ++;
		postDelayed(new Runnable() {
			public void run() {
				fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}

	public void addNewItemForApp(AppInfo appInfo) {
		View item = inflater.inflate(R.layout.search_select_show_item, null);
        // A missing app id is replaced by a random UUID so the item still has a distinct tag_first
        // key to remove by.
        String uuid = appInfo.getAppId() == null ? UUID.randomUUID().toString() : appInfo.getAppId();
		item.setTag(R.id.tag_first,uuid);
        // The click listener will pass this AppInfo object itself to onRemove.
        item.setTag(R.id.tag_second, appInfo);
		item.setOnClickListener(itemClickListener);
		HeadPortraitView icoView = (HeadPortraitView)item.findViewById(R.id.search_select_show_item_ico);
		final TextView textView = (TextView)item.findViewById(R.id.search_select_show_item_name);
		bindAppItem(appInfo,icoView,textView);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.rightMargin = itemRightMargin;
		container.addView(item,container.getChildCount() - 1,param);
		selectCount ++;
		postDelayed(new Runnable() {
			public void run() {
				fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}



    /**
     * Picks the icon and label from the app type code. Some types clear the label; others show the
     * app name, an org display name, a session title or a department name. Any unlisted type uses
     * the app name with an icon loaded by app id.
     */
    private void bindAppItem(AppInfo appInfo , HeadPortraitView portraitView, final TextView nameView){
        nameView.setVisibility(View.VISIBLE);
        if(appInfo.getAppType() == 1002){
            nameView.setText("");
            portraitView.setImageResource(R.drawable.a16000_032);
        }else if(appInfo.getAppType() == 1001 || appInfo.getAppType() == 1003){
            nameView.setText("");
            portraitView.setImageResource(R.drawable.a16000_031);
        }else if(appInfo.getAppType() == 7){
        	nameView.setText("RTX群");
        	portraitView.setImageResource(R.drawable.a16000_033);
        }else if(appInfo.getAppType() == 8){
        	nameView.setText(appInfo.getAppName());
        	portraitView.setImageResource(R.drawable.a16000_034);
        }else if(appInfo.getAppType() == 9){
        	nameView.setText(appInfo.getAppName());
        	portraitView.setImageResource(R.drawable.a16000_035);
        }else if(appInfo.getAppType() == 10){
        	nameView.setText(appInfo.getAppName());
        	portraitView.setImageResource(R.drawable.a16000_036);
        }
        else if(appInfo.getAppType() == 3){
            nameView.setText(appInfo.getAppName());
            portraitView.setImageResource(AddWebEntry.getDrawable(appInfo.getUrl()));
        }else if(appInfo.getAppType() == 6){
            nameView.setText(OrgUtils.getOrgDisplayName(appInfo.getGid()));
            ImageLoader.getInstance().loadHead(portraitView,appInfo.getGid());
        }else if(appInfo.getAppType() == 4){
            nameView.setText(OrgUtils.getTitleName(appInfo.getSessionId()));
            ImageLoader.getInstance().loadSessionIcon(portraitView,appInfo.getSessionId());
        }else if(appInfo.getAppType() == 5){
             // The label is set only when the lookup's callback runs, while the department icon
             // below is shown immediately.
             ModelManager.getModelMgr().getOrgModel().findOrgDeptInfo(appInfo.getDeptId(),new ResultCallback<OrgDeptInfo>() {
                 @Override
                 public void onFinished(OrgDeptInfo orgDeptInfo) {
                   nameView.setText(orgDeptInfo.getDeptName());
                 }
             });
            portraitView.setImageResource(R.drawable.list_department);
        }else {
            nameView.setText(appInfo.getAppName());
            ImageLoader.getInstance().loadAppSessionIcon(portraitView,appInfo.getAppId());

        }
    }


	public void addNewItem(long id, String pinyin, Bitmap ico, String name) {
		View item = inflater.inflate(R.layout.search_select_show_item, null);
		item.setTag(R.id.tag_first, id+"");
		// The listener receives the pinyin string, while removal still uses the id in tag_first.
		item.setTag(R.id.tag_second, pinyin);
		item.setOnClickListener(itemClickListener);
		ImageView icoView = (ImageView)item.findViewById(R.id.search_select_show_item_ico);
		icoView.setImageBitmap(ico);
		TextView textView = (TextView)item.findViewById(R.id.search_select_show_item_name);
		textView.setText(name);
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.rightMargin = itemRightMargin;
		container.addView(item,container.getChildCount() - 1,param);
		selectCount ++;
		postDelayed(new Runnable() {
			public void run() {
				fullScroll(View.FOCUS_RIGHT);
			}
		}, 100);
	}
	
	public void deleteOldItem(long id){
		// The scan stops at the first child without tag_first, which is the delete item at the
		// end. Only the first matching entry is removed and selectCount drops by one; no match
		// leaves the row unchanged.
		for(int i = 0;i < container.getChildCount();i ++){
			View oldView = container.getChildAt(i);
			if(oldView.getTag(R.id.tag_first) == null){
				break;
			}else if(((String)oldView.getTag(R.id.tag_first)).equals(id+"")){
				container.removeViewAt(i);
				selectCount --;
				break;
			}
		}
	}
	
	/**
	 * Same scan as deleteOldItem(long) but matching the string key directly; the item click
	 * listener removes through this overload.
	 */
	public void deleteOldItem(String id){
		for(int i = 0;i < container.getChildCount();i ++){
			View oldView = container.getChildAt(i);
			if(oldView.getTag(R.id.tag_first) == null){
				break;
			}else if(((String)oldView.getTag(R.id.tag_first)).equals(id)){
				container.removeViewAt(i);
				selectCount --;
				break;
			}
		}
	}
	
	/**
	 * Removes the delete item too and leaves selectCount unchanged; clear and the delete icon
	 * re-add that item and reset the count.
	 */
	public void removeAll(){
		container.removeAllViews();
	}
	
	private void initContainer(Context context){
		// One LinearLayout is the scroll view's only child; all items, including the delete item,
		// live inside it, aligned to the bottom.
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.HORIZONTAL);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		param.gravity = Gravity.BOTTOM;
		addView(container,param);
		addDeleteItem();
	}
	
	private void addDeleteItem(){
		View del_item = inflater.inflate(R.layout.search_select_show_item, null);
		// Id -1 lets clear2 keep this item, and having no tag_first makes deleteOldItem stop at
		// it.
		del_item.setId(-1);
		ImageView icoView = (ImageView)del_item.findViewById(R.id.search_select_show_item_ico);
		// Only the icon reacts to taps, running the same rebuild as clear.
		icoView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				removeAll();
				selectCount = 0;
				addDeleteItem();
				if(removeListener != null){
					removeListener.onRemoveAll();
				}
			}
		});
		icoView.setImageResource(R.drawable.select_session_person_delete_ico);
		TextView textView = (TextView)del_item.findViewById(R.id.search_select_show_item_name);
		textView.setText("删除");
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		param.rightMargin = itemRightMargin;
		// Index 0 works because the container is empty at both call points, so this item ends up
		// both first and last.
		container.addView(del_item,0,param);
	}
	
	/**
	 * Entries added minus those removed; the delete item is not counted.
	 */
	public int getSelectCount(){
		return selectCount;
	}
	
	public void setOnRemoveAllListener(RemoveListener listener){
		removeListener = listener;
	}
	
	/**
	 * Empties the row, resets the count, restores the delete item and then calls onRemoveAll if a
	 * listener is set.
	 */
	public void clear(){
		removeAll();
		selectCount = 0;
		addDeleteItem();
		if(removeListener != null){
			removeListener.onRemoveAll();
		}
	}

	public void clear2(){
		// Walks backward so removing a child does not shift the ones not yet visited. Every child
		// except the id -1 delete item is dropped with removeViewInLayout, which requests no new
		// layout. No listener is notified.
		for(int i = container.getChildCount() - 1; i >= 0; i--){
			View v = container.getChildAt(i);
			if(v.getId() != -1){
				container.removeViewInLayout(v);
			}
		}
		selectCount = 0;
	}

}
