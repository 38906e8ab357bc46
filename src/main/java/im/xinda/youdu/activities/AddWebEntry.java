/*
 * Lets the user create a web entry from a title and an address, and hands it back to the calling
 * activity as an AppInfo. Both text fields call markSessionRead, which enables the add button only
 * when neither field is empty. Each edit to the address also swaps the preview icon through
 * getDrawable. A click checks the title's length and presence and the address's form, then packs
 * the address into Base64 JSON as the entry's parameter and finishes with RESULT_OK.
 */
package im.xinda.youdu.activities;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import im.xinda.youdu.fjnx.R;
import im.xinda.youdu.item.AppInfo;
import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.BaseActivity;
import im.xinda.youdu.widget.ColorGradButton;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class AddWebEntry extends BaseActivity {

    private ImageView appIcon;
    private EditText titleEdit;
    private EditText urlEdit;
    private ColorGradButton addButton;
    // Icon per domain keyword; the empty key holds the default icon
    public static final Map<String, Integer> DOMAIN_ICONS = Collections.unmodifiableMap(new HashMap<String, Integer>() {
        {
            put("163.com", R.drawable.a16000_042);
            put("sohu.com", R.drawable.a16000_043);
            put("ifeng.com", R.drawable.a16000_044);
            put("qq.com", R.drawable.a16000_045);
            put("tencent.com", R.drawable.a16000_045);
            put("sina.com", R.drawable.a16000_046);
            put("weibo.com", R.drawable.a16000_046);
            put("baidu.com", R.drawable.a16000_047);
            put("google.com", R.drawable.a16000_048);
            put("tudou.com", R.drawable.a16000_049);
            put("youku.com", R.drawable.a16000_049);
            put("taobao.com", R.drawable.a16000_050);
            put("tmall.com", R.drawable.a16000_051);
            put("jd.com", R.drawable.a16000_052);
            put("ganji.com", R.drawable.a16000_053);
            put("58.com", R.drawable.a16000_054);
            put("toutiao", R.drawable.a16000_055);
            put("kuaidi100", R.drawable.a16000_056);
            put("fanyi", R.drawable.a16000_057);
            put("fy", R.drawable.a16000_057);
            put("translate", R.drawable.a16000_057);
            put("translator", R.drawable.a16000_057);
            put("weather", R.drawable.a16000_058);
            put("tianqi", R.drawable.a16000_058);
            put("nmc.cn", R.drawable.a16000_058);
            put("douban.com", R.drawable.a16000_059);
            put("zhihu.com", R.drawable.a16000_060);
            put("", R.drawable.a16000_041);
        }
    });

    @Override
    public boolean handleIntent(Intent intent) {
        return false;
    }

    @Override
    public void setPart() {

    }

    @Override
    public int getContentViewId() {
        return R.layout.add_web_entry;
    }

    @Override
    public void initSetting(ActionBarSettings actionBarSettings) {
        actionBarSettings.notificationEnabled = false;
        actionBarSettings.title = "添加网页访问入口";
        actionBarSettings.navigationIcon = NavigationIcon.BACK;
    }

    @Override
    public void findViewIds() {
        appIcon = (ImageView)findViewById(R.id.ivAppIcon);
        titleEdit = (EditText)findViewById(R.id.etTitle);
        // Every title edit rechecks whether the add button may be enabled; the title has no effect
        // on the icon.
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                markSessionRead();
            }
        });
        urlEdit = (EditText)findViewById(R.id.etUrl);
        urlEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The icon follows the address as it is typed, so a partial address shows the
                // default icon until its base domain matches an entry.
                String curUrl = s.toString();
                int resId = getDrawable(curUrl);
                appIcon.setImageResource(resId);
                markSessionRead();
            }
        });
        addButton = (ColorGradButton)findViewById(R.id.addButton);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // markSessionRead disables the button while either field is empty, and this check
                // keeps such a click from reaching the validation below.
                if(addButton.isEnabled()) {
                    String url = urlEdit.getText().toString();
                    // The checks run in order and stop at the first failure, so a six-character
                    // title is refused for length before emptiness or the address is checked. Only
                    // a title of one to five characters with a matching address builds an entry.
                    if(titleEdit.getText().length() > 5){
                        showHint("标题最多5个字", false);
                    }else if(StringUtils.isEmptyOrNull(titleEdit.getText().toString())){
                        showHint("请输入标题!", false);
                    }else if(!isAUrl(url)){
                        showHint("请输入正确的网址!", false);
                    }else{
                        AppInfo appInfo = new AppInfo();
                        appInfo.setAppId(UUID.randomUUID().toString());
                        // A random UUID gives each entry its own id; type 3 and the Base64
                        // parameter reach the caller under the "webEntry" extra.
                        appInfo.setAppType(3);
                        appInfo.setAppName(titleEdit.getText().toString());
                        // For example, example.com becomes {"url":"example.com"}, which is then
                        // Base64-encoded without line breaks so the parameter stays on one line.
                        String content = "{\"url\":\""+url.replace("\\", "\\\\").replace("\"", "\\\"")+"\"}";
                        String content64 = Base64.encodeToString(content.getBytes(), Base64.NO_WRAP);
                        appInfo.setParam(content64);
                        Intent data = new Intent();
                        data.putExtra("webEntry", appInfo);
                        setResult(RESULT_OK, data);
                        AddWebEntry.this.finish();
                    }
                }
            }
        });
    }

    /**
     * Enables and highlights addButton only when both the title and the address are non-empty. It
     * runs on every edit and once from bindDataAndSetListeners, so the button starts disabled.
     */
    private void markSessionRead() {
        String title = titleEdit.getText().toString();
        String url = urlEdit.getText().toString();
        if(StringUtils.isEmptyOrNull(title) || StringUtils.isEmptyOrNull(url)){
            addButton.setFocus(false);
            addButton.setEnabled(false);
        }else{
            addButton.setFocus(true);
            addButton.setEnabled(true);
        }
    }

    @Override
    public void bindDataAndSetListeners() {
        markSessionRead();
    }

    /**
     * Tries an exact lookup of the base domain first, then a substring scan over the keywords,
     * then the default entry, so it always returns an id held in DOMAIN_ICONS. When the base
     * domain contains several keywords, which one is returned depends on HashMap iteration order.
     */
    public static int getDrawable(String url) {
        String baseDomain = StringUtils.getBaseDomain(url);
        Integer value = DOMAIN_ICONS.get(baseDomain);
        if(value == null) {
            for (String string : DOMAIN_ICONS.keySet()) {
                // the empty key is only the fallback below
                if (!string.isEmpty() && baseDomain.contains(string))
                    return DOMAIN_ICONS.get(string);
            }
            return DOMAIN_ICONS.get("");
        }else {
            return value;
        }
    }

    public static boolean isAUrl(String url) {
        Pattern urlPattern = Pattern.compile("(?i)(((http(s?)://)?)|www[0-9]*\\.|wap\\.|[0-9]+g\\.)([a-zA-Z0-9\\-_]+)(\\.[a-zA-Z0-9\\-_]+)+[a-zA-Z0-9\\-_.:/+%?&=#\\(\\)|;~!@$\\^\\\\`]*");
        return urlPattern.matcher(url).matches();
    }
}
