package im.xinda.youdu.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import im.xinda.youdu.StyleAttrs;
import im.xinda.youdu.app.YouduApp;
import im.xinda.youdu.fjnx.R;

import java.util.HashMap;
import java.util.List;

public class CustomIndicator extends LinearLayout{

    public static interface SelectedListener {
        public void onSelected(int id);
    }

    private int colorMode = 1;//是否是资源方式，0为color方式
    private static final int defaultColor = YouduApp.getContext().getResources().getColor(R.color.logo_blue);
    private int titleColorRes;
    private float textSize = 2;
    private int selectedId;
    private Context context;
    private HashMap<Integer,Boolean> unreadEnabled = new HashMap<Integer,Boolean>();
    private int lastIndex = 0;

    private SelectedListener selectedListener;


    public CustomIndicator(Context context) {
        super(context);
    }

    public CustomIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        setOrientation(LinearLayout.HORIZONTAL);

        TypedArray  typedArray = context.obtainStyledAttributes(attrs,StyleAttrs.Styleable.CustomIndicatorStyle);
        int count = typedArray.getIndexCount();
        for(int i = 0 ; i < count ; i ++){
            int index = typedArray.getIndex(i);
            switch (index){
                case 0:
                    titleColorRes = typedArray.getResourceId(0, 0);
                    if(titleColorRes == 0){//resourceid获取失败
                        titleColorRes = typedArray.getColor(0, defaultColor);
                        colorMode = 0;
                    }
                    break;
                case 1:
                    textSize = typedArray.getFloat(1,2);
                    break;
            }
        }

        typedArray.recycle();

    }

    public void init(List<IndicatorItem> indicatorItems){
        if(indicatorItems == null || indicatorItems.size() == 0){
            throw new NullPointerException("item的个数不能为0");
        }

        this.selectedId = indicatorItems.get(0).getId();

        for(IndicatorItem item : indicatorItems){
            addItem(item.getId(),item.getIco(),item.getTitle(),item.isNeedUnread());
        }
    }

    private void addItem(final int id,final int ico,final String title,boolean needUnread){
        LayoutInflater inflater = LayoutInflater.from(context);
        final RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.custom_indicator_item,null);

        TextView titleText = (TextView)layout.findViewById(R.id.indicator_item_title);
        titleText.setText(title);
        if(colorMode == 1){
            titleText.setTextColor(getResources().getColorStateList(titleColorRes));
        }else{
            titleText.setTextColor(titleColorRes);
        }

        titleText.setTextSize(textSize);
        ImageView icoImageView = (ImageView)layout.findViewById(R.id.indicator_item_ico);
        icoImageView.setImageResource(ico);
        TextView unReadText = (TextView)layout.findViewById(R.id.indicator_item_un_read);
        unReadText.setVisibility(GONE);

        unreadEnabled.put(id,needUnread);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER;
        param.weight = 1;
        addView(layout, param);

        layout.setId(id);
        if(selectedId == id){
            layout.setSelected(true);
        }else{
            layout.setSelected(false);
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update(layout.getId());
                //如果有回调执行回调
                if(selectedListener != null){
                    selectedListener.onSelected(layout.getId());
                }
            }
        });

    }

    public void update(int id){

        for(int i = 0 ; i < getChildCount() ; i ++){
            View childOne = getChildAt(i);
            if(childOne.getId() == id){
                childOne.setSelected(true);
            }else{
                childOne.setSelected(false);
            }
        }

    }

    public void setUnread(int id,int unread){
        RelativeLayout itemLayout = findItemView(id);
        TextView unreadView = (TextView)itemLayout.findViewById(R.id.indicator_item_un_read);
        ImageView unReadNoNumberImageView = (ImageView)itemLayout.findViewById(R.id.indicator_item_unread_no_number);

        boolean showNumber = unreadEnabled.get(id);
        if((id == 0 || id == 2) && unread != 0 && showNumber){
            unReadNoNumberImageView.setVisibility(GONE);
            unreadView.setVisibility(VISIBLE);
            if(unread > 99){
                unreadView.setText("···");
            }else{
                unreadView.setText(unread + "");
            }
        }else if(unread != 0 && showNumber){
            unreadView.setVisibility(GONE);
            unReadNoNumberImageView.setVisibility(VISIBLE);
        } else {
            unreadView.setVisibility(GONE);
            unReadNoNumberImageView.setVisibility(GONE);
        }

        itemLayout.setTag(R.id.tag_first, unread);
    }

    public int getUnread(int id){
        RelativeLayout itemLayout = findItemView(id);
        if(itemLayout != null && itemLayout.getTag(R.id.tag_first) != null){
            return (Integer)itemLayout.getTag(R.id.tag_first);
        }
        return 0;
    }

    private RelativeLayout findItemView(int id){
        for(int i = 0 ; i < getChildCount() ; i ++){
            View childOne = getChildAt(i);
            if(!(childOne instanceof RelativeLayout)){
            	continue;
            } 
            if(childOne.getId() == id){
                return (RelativeLayout)childOne;
            }
        }
        return null;
    }

    public void setOnSelectedListener(SelectedListener selectedListener){
        this.selectedListener = selectedListener;
    }
}
