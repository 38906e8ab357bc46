/*
 * Shows a single system message whose title, content and time come from intent extras and are
 * placed in a header row of a ListView with no adapter. The title goes through TextFormatter,
 * while the content is parsed as a JSON array and turned into spannable text by MessageUtils. A
 * long press on the header or on the content opens a one-item list dialog that copies the content
 * text to the clipboard.
 */
package im.xinda.youdu.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.ui.dialog.ListDialog;
import im.xinda.youdu.utils.TextFormatter;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

@SuppressWarnings("deprecation")
public class SystemMsgActivity extends BaseActivity implements
		View.OnLongClickListener {
	private ListView listView;
	private Context context = this;
	private TextView contentView;
	private TextView timeView;
	private TextView titleView;
	private String title;
	private String content;
	private String time;

	@Override
	public boolean handleIntent(Intent intent) {
		// Any of these extras may be null when the sender leaves it out.
		title = intent.getStringExtra("title");
		content = intent.getStringExtra("content");
		time = intent.getStringExtra("time");
		return false;
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_single_listview;
	}

	@Override
	public void configureToolbar(ToolbarConfig actionBarSettings) {
		actionBarSettings.enabled = false;
		actionBarSettings.title = "系统消息";
		actionBarSettings.navigationIcon = NavigationIcon.BACK;
	}

	@Override
	public void initViews() {
		findViewById(R.id.bottom_receiver_ll).setVisibility(View.GONE);
		listView = (ListView) findViewById(R.id.activity_listview);
		LinearLayout head = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.activity_systemmsg, null);
		titleView = (TextView) head.findViewById(R.id.system_title);
		contentView = (TextView) head.findViewById(R.id.system_msg_content);
		timeView = (TextView) head.findViewById(R.id.system_time);
		listView.addHeaderView(head);
		listView.setAdapter(null);
		// Both the header and the content view take the long press, so pressing on the text or
		// beside it opens the same copy dialog.
		head.setOnLongClickListener(this);
		contentView.setOnLongClickListener(this);
	}

	@Override
	public void initData() {
		// The formatter replaces expression codes in the title with small image spans.
		SpannableStringBuilder stext = new TextFormatter().format(context, title, false);
		titleView.setText(stext);
		// If content is missing or fails to parse, jsonArray stays null and that null is what
		// toSpannable receives; a parse error is only logged.
		JSONArray jsonArray = null;
		try {
			if (content != null) {
				jsonArray = JSON.parseArray(content);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		contentView.setText(MessageUtils.toSpannable(this, jsonArray));
		// Without LinkMovementMethod, link spans that toSpannable puts in the text show but do
		// not respond to taps.
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
		timeView.setText(time);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home arrow finishes the screen, and the event is still passed on to the base
			// class.
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press so no normal click follows it.
		List<String> buttonNames = new ArrayList<String>();
		buttonNames.add("复制");
		final ListDialog dialog = new ListDialog(context, buttonNames);
		dialog.setItemClickListener(new ListDialog.ItemClickListener() {

			@Override
			public void onItemClick(String item) {
				// The "/out_side" value is ignored; any other item dismisses the dialog first.
				if (!item.equals("/out_side")) {
					dialog.dismiss();
					if (item.equals("复制")) {
						ClipboardManager manager = (ClipboardManager) context
								.getSystemService(Context.CLIPBOARD_SERVICE);
						// Only plain text is copied, so link and image spans in the content are
						// lost.
						manager.setText(contentView.getText().toString());
						showHint("复制成功", true);
					}

				}
			}
		});
		dialog.show();
		return true;
	}
}
