/*
 * Fills a grid with ChatMoreItem cells, each showing one drawable and carrying one string tag,
 * both taken by position from two parallel lists.
 */
package im.xinda.youdu.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import im.xinda.youdu.ui.widget.ChatMoreItem;

import java.util.ArrayList;
import java.util.List;

public class ImageItemAdapter extends BaseAdapter {
    private Context context;
    private int mode;
    private List<Drawable> drawables;
    private List<String> tags;

    public ImageItemAdapter(Context context, int mode,List<Integer> drawables,List<String> tags) {
        this.context = context;
        this.mode = mode;
        // Resource ids are resolved to drawables once, here, so getView only has to set them.
        this.drawables = new ArrayList<>();
        for(int i=0;i< drawables.size();i++)
            this.drawables.add(ContextCompat.getDrawable(context,drawables.get(i)));
        // tags is read at the same positions as drawables, so it needs at least as many entries.
        this.tags = tags;
    }

    @Override
    public int getCount() {
        return drawables.size();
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
        ChatMoreItem image = null;
        // The mode and position given to ChatMoreItem are those of the row the view was first
        // built for; a reused view only gets a new drawable and tag.
        if(convertView==null){
            image = new ChatMoreItem(context,mode,position);
            image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        }else image = (ChatMoreItem)convertView;
        image.setImageDrawable(drawables.get(position));
        image.setTag(tags.get(position));
        return image;
    }
}
