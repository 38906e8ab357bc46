/*
 * Builds a simple form from a list of FormItem. Each item inflates a row into contentLayout, with
 * a split line between rows, so row i is always child 2*i, and every accessor depends on that.
 * bindItem gives each row its title, hint, input type, the shared text watcher, an optional length
 * limit and an optional icon. Icon clicks report the row index to the listener. setTextWatcher
 * must be called before setFormItemInfoList because binding copies the watcher into each row at
 * that moment.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;

import java.util.List;

public class YDFormView extends FrameLayout implements View.OnClickListener {

    private TextView titleView;
    private TextView tipView;
    private LinearLayout contentLayout;
    private ItemImageClickListener itemImageClickListener;

    private String title;
    private String tip;
    private TextWatcher textWatcher;
    private List<FormItem> formItems;

    public YDFormView(Context context) {
        this(context, null, 0);
    }

    public YDFormView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YDFormView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater.from(context).inflate(R.layout.view_form, this);
        contentLayout = (LinearLayout) findViewById(R.id.form_content_ll);
        titleView = (TextView) findViewById(R.id.form_title_textview);
        tipView = (TextView) findViewById(R.id.form_tip_textview);
    }

    /**
     * Affects only rows bound after this call. Rows that already exist keep the watcher they were
     * given.
     */
    public void setTextWatcher(TextWatcher watcher) {
        this.textWatcher = watcher;
    }

    public void setTitle(String title) {
        this.title = title;
        // An empty title hides the title view, and any other title shows it.
        titleView.setVisibility(title.length() > 0 ? VISIBLE : GONE);
        titleView.setText(title);
    }

    public void setTip(String tip) {
        this.tip = tip;
        tipView.setVisibility(tip.length() > 0 ? VISIBLE : GONE);
        tipView.setText(tip);
    }

    public void setTipListener(OnClickListener listener) {
        tipView.setTextColor(ContextCompat.getColor(getContext(), R.color.text_blue));
        tipView.setOnClickListener(listener);
    }

    public String getItemText(int index) {
        // Row i is child 2*i because split lines take the odd positions. For example, index 2
        // reads child 4 when children are row, line, row, line, row.
        return ((YDEditText)contentLayout.getChildAt(index * 2).findViewById(R.id.form_item_edittext)).getText().toString();
    }

    public YDEditText getItemView(int index) {
        return getItemEditText(index);
    }

    public YDEditText getItemEditText(int index) {
        return (YDEditText)contentLayout.getChildAt(index * 2).findViewById(R.id.form_item_edittext);
    }

    private void addItemView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_form_item, contentLayout);
    }

    private void addSplitLine() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_spilt_line_middle, contentLayout);
    }

    private void bindItem(int index, FormItem item) {
        ((TextView) contentLayout.getChildAt(index * 2).findViewById(R.id.form_item_title)).setText(item.title);
        YDEditText editText = (YDEditText) contentLayout.getChildAt(index * 2).findViewById(R.id.form_item_edittext);
        editText.setHint(item.hint);
        editText.setInputType(item.inputType);
        editText.setExternalTextWatcher(textWatcher);
        // Zero, the default from the shorter constructors, or any negative value adds no length
        // filter.
        if (item.maxLength > 0) {
            editText.setMaxLength(item.maxLength);
        }
        ImageView imageView = (ImageView) contentLayout.getChildAt(index * 2).findViewById(R.id.form_item_imageview);
        // Only rows with an icon get the click listener. The tag keeps the row index that onClick
        // passes on.
        if (item.iconRes > 0) {
            imageView.setImageDrawable(getResources().getDrawable(item.iconRes));
            imageView.setOnClickListener(this);
            imageView.setTag(index);
        }
        imageView.setVisibility(item.iconRes > 0 ? VISIBLE : GONE);
    }

    public void setFormItemInfoList(List<FormItem> list) {
        this.formItems = list;
        // Old rows are removed, so calling this again rebuilds the form from the new list. A null
        // list leaves it empty.
        contentLayout.removeAllViews();
        if (formItems != null) {
            for (int i = 0; i < formItems.size(); ++i) {
                addItemView();
                // No line is added after the last row. Three items give five children.
                if (i != formItems.size() - 1) {
                    addSplitLine();
                }
                // Binding comes after inflating, since it finds the row by its position 2*i. The
                // split line is added after the row and does not move it.
                bindItem(i, list.get(i));
            }
        }
    }

    public void setOnItemImageClickListener(ItemImageClickListener l) {
        itemImageClickListener = l;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Every icon has the same view id, so the tag, not the id, tells which row was tapped.
            case R.id.form_item_imageview:
                if (itemImageClickListener != null) {
                    itemImageClickListener.onItemImageClick((Integer) v.getTag());
                }
                break;
        }
    }

    /**
     * The shorter constructors default to plain text input, no length limit and no icon. An
     * iconRes of 0 counts as no icon.
     */
    public static class FormItem {

        String title;
        String hint;
        int inputType;
        int maxLength;
        private int iconRes;

        public FormItem(String title, String hint) {
            this(title, hint, InputType.TYPE_CLASS_TEXT);
        }

        public FormItem(String title, String hint, int inputType) {
            this(title, hint, inputType, 0);
        }

        public FormItem(String title, String hint, int inputType, int maxLength) {
            this.hint = hint;
            this.title = title;
            this.inputType = inputType;
            this.maxLength = maxLength;
        }

        /**
         * Returns this so that it can be chained onto the constructor.
         */
        public FormItem setIconRes(@Nullable int iconRes) {
            this.iconRes = iconRes;
            return this;
        }
    }

    public interface ItemImageClickListener {
        void onItemImageClick(int index);
    }
}
