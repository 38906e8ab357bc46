/*
 * Square grid cell showing one expression. A click either inserts the expression for its category
 * and position at the cursor of the host activity's input field or, for the delete positions,
 * removes the expression or character before the cursor. The input field comes from the context,
 * which must be ChatActivity2 or AppSessionActivity; any other context makes the click do nothing.
 * setExpression must run before clicks to choose what is inserted.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.ui.activities.AppSessionActivity;
import im.xinda.youdu.ui.activities.ChatActivity2;
import im.xinda.youdu.utils.EmojiTable;

public class ExpressionView extends FrameLayout{
	private int category;
	private int position;
	private ImageButton expressionButton;

	public ExpressionView(Context context) {
        this(context, null, 0);
    }

	public ExpressionView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater.from(context).inflate(R.layout.expression, this);
        expressionButton = (ImageButton) findViewById(R.id.express_imageview);
        expressionButton.setOnClickListener(v -> {
			EditText editText = null;
			if (context instanceof ChatActivity2) {
				editText = ((ChatActivity2) context).getInputEditText();
			} else if (context instanceof AppSessionActivity) {
				editText = ((AppSessionActivity) context).getInputEdit();
			} else {
				return;
			}
			int start = editText.getSelectionStart();
			String content = editText.getText().toString();
			// Position 20, or position 5 in category 5, takes the deletion path instead of
			// inserting.
			if (position == 20 || (category == 5 && position == 5)) {
				if (start <= 0 || TextUtils.isEmpty(content)) {
					return;
				}
				//取得 /: 的索引值。
				String tempStr = content.substring(0, start);
				// Finds the last /: before the cursor; if the text from there to the cursor is a
				// whole expression code, it is deleted as one unit.
				int i = tempStr.lastIndexOf("/:");

				if (i != -1) {
					CharSequence cs = tempStr.subSequence(i, start);
					if (EmojiTable.isExpressionCode(cs)) {
						editText.getEditableText().delete(i, start);
						return;
					}
				}
				//取得由两个字符组成的表情
				if(start > 1) {
					char ch = content.charAt(start - 1);
					if (EmojiTable.isEmojiPart(ch)) {
						editText.getEditableText().delete(start-2,start);
						return;
					}
				}
				//取得值为普通表情
				editText.getEditableText().delete(tempStr.length() - 1, start);
				return;
			}

			// This static flag on ChatActivity2 is raised only while the insertion runs.
			ChatActivity2.hideKeyboard = true;
			// At or past the end the expression is appended; otherwise it is inserted at the
			// cursor.
			if(start >= content.length()){
				editText.append(EmojiTable.getExpression(context, category, position));
			}else{
				editText.getEditableText().insert(start, EmojiTable.getExpression(context, category, position));
			}
			ChatActivity2.hideKeyboard = false;

		});
    }


	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Height is forced to the measured width, so the cell is always square.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

        int childWidthSize = getMeasuredWidth();
        widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(childWidthSize, View.MeasureSpec.EXACTLY);
        heightMeasureSpec = widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
	
	public void setExpression(int category,int position){
		this.category = category;
		this.position = position;
	}

	public void setImageDrawable(Drawable drawable){
		expressionButton.setImageDrawable(drawable);
	}
}
