/*
 * Shows the string passed in the intent extra "content" in a TextView, under a toolbar with an
 * empty title and a back arrow.
 */
package im.xinda.youdu.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import im.xinda.youdu.fjnx.R;

/**
 * 二维码内容展示页面
 */
public class QrcodeDisplayActivity extends BaseActivity {

    private TextView contentView;
    private String content;

    /**
     * Reads the text from the extras and always returns false; initData then puts it into the
     * view.
     */
    @Override
    public boolean handleIntent(Intent intent) {
        Bundle b = intent.getExtras();
        content = b.getString("content");
        return false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.qrcode_content;
    }

    @Override
    public void applyOptions(ToolbarConfig opt) {
        opt.toolbarEnabled = true;
        opt.title = "";
        opt.navigationIcon =  NavigationIcon.BACK;
    }

    @Override
    public void initViews() {
        contentView = (TextView) findViewById(R.id.content);
    }

    @Override
    public void initData() {
        contentView.setText(content);
    }

    @Override
    public void loadData() {
    }

}
