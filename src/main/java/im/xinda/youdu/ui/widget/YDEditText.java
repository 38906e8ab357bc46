/*
 * Wraps an inflated single-line EditText and a clear button in one layout. Styled attributes set
 * the hint, colours and text size. An internal watcher passes every change to at most one external
 * watcher, then shows the clear button only while the text is non-empty and the button is not
 * hidden. Clicking the button empties the text, which runs the watcher again and hides the button.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.Styleables;
import im.xinda.youdu.utils.AppCommonUtils;

public class YDEditText extends FrameLayout {

    private EditText editText;
    private boolean hideClearButton;
    private ImageButton clearButton;
    /**
     * Holds one watcher only. Both addTextChangedListener and setExternalTextWatcher replace it
     * rather than add another.
     */
    private TextWatcher externalWatcher;

    public YDEditText(Context context) {
        this(context, null, 0);
    }

    public YDEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YDEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.view_ydedittext, this);

        editText = (EditText) findViewById(R.id.yd_edittext);
        clearButton = (ImageButton) findViewById(R.id.yd_edittext_button);
        editText.setSingleLine(true);

        // Defaults that the styled attributes below override when they are given. A colour
        // attribute that is absent keeps the default colour.
        editText.setTextSize(AppCommonUtils.spToPx(context, 15.0F));
        editText.setTextColor(ContextCompat.getColor(context, R.color.text_black));
        editText.setHintTextColor(ContextCompat.getColor(context, R.color.text_light_gary));

        // Values are read by index from the styleable array: 0 is the hint, 1 the text colour, 2
        // the hint colour and 3 the text size. The array is recycled only after the last read and
        // after the listeners are set.
        TypedArray args = context.obtainStyledAttributes(attrs, Styleables.Styleable.YDEditText);
        editText.setTextColor(args.getColor(1, editText.getCurrentTextColor()));
        editText.setHintTextColor(args.getColor(2, editText.getCurrentHintTextColor()));
        // Size is in raw pixels from the attribute. With no attribute the fallback is 15 sp.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, args.getDimension(3, AppCommonUtils.spToPx(context, 15.0F)));
        // With no hint attribute, getString returns null, which leaves the field with no hint.
        editText.setHint(args.getString(0));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (externalWatcher != null) {
                    externalWatcher.beforeTextChanged(s, start, count, after);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (externalWatcher != null) {
                    externalWatcher.onTextChanged(s, start, before, count);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (externalWatcher != null) {
                    externalWatcher.afterTextChanged(s);
                }
                // Runs after the external watcher, so that watcher sees each change before the
                // button visibility is updated.
                updateClearButton();
            }
        });
        // Setting empty text fires afterTextChanged, which hides the button again.
        clearButton.setOnClickListener(v -> editText.setText(""));
        args.recycle();
    }

    public void addTextChangedListener(TextWatcher watcher) {
        setExternalTextWatcher(watcher);
    }

    public void setExternalTextWatcher(TextWatcher watcher) {
        this.externalWatcher = watcher;
    }

    private void updateClearButton() {
        // Visibility changes only on a text change or setHideClearButton. Before either, the
        // button keeps the visibility from the inflated layout.
        clearButton.setVisibility(!hideClearButton && editText.getText().length() > 0 ? VISIBLE : GONE);
    }

    public EditText getEditText() {
        return editText;
    }

    public void setText(String text) {
        editText.setText(text);
    }

    public Editable getText() {
        return editText.getText();
    }

    public void setSelection(int index) {
        editText.setSelection(index);
    }

    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    public void setInputType(int type) {
        editText.setInputType(type);
    }

    public void setMaxLength(int length) {
        // Replaces every existing input filter with this one length filter.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    public void setHideClearButton(boolean hideClearButton) {
        this.hideClearButton = hideClearButton;
        if (clearButton != null) {
            // Applies the length rule, so the button stays hidden while the field is empty.
            updateClearButton();
        }
    }
}
