package im.xinda.youdu.utils;

import im.xinda.youdu.fjnx.R;

/**
 * Labels of the menu shown for a tapped phone number or email address in message text.
 */
public class LoginUser {
    public static final String CALL = ResourceUtils.getString(R.string.call);
    public static final String SMS = ResourceUtils.getString(R.string.sms);
    public static final String COPY = ResourceUtils.getString(R.string.copy);
    public static final String EMAIL = ResourceUtils.getString(R.string.send_email);
    public static final String MORE = ResourceUtils.getString(R.string.more);
    public static final String INSERT_CONTACT = ResourceUtils.getString(R.string.create_new_contact);
    public static final String EDIT_CONTACT = ResourceUtils.getString(R.string.add_to_contact);
}
