/*
 * Generic RecyclerView holder that inflates its own row layout into the parent without attaching
 * it and keeps the view type. bind, onResume and onPause do nothing here, so subclasses add
 * behaviour.
 */
package im.xinda.youdu.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.content.Context;

import im.xinda.youdu.ui.helper.Lifecycle;

public class BaseViewHolder<T> extends RecyclerView.ViewHolder implements Lifecycle {

    private int viewType;

    public BaseViewHolder(int layoutId, ViewGroup parent, int viewType) {
        super(((LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, parent, false));
        this.viewType = viewType;
    }

    public void bind(T data, int pos) {

    }

    @Override
    public void onResume() { }

    @Override
    public void onPause() { }

}
