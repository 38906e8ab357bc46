/*
 * Holds a contact's name, avatar url, phone, email and title. hasIdentity needs an email plus a
 * name or phone, and hasAvatar is false whenever avatarUrl is null or hasIdentity holds.
 */
package im.xinda.youdu.item;

import im.xinda.youdu.lib.utils.StringUtils;
import im.xinda.youdu.utils.AppCommonUtils;

public class ContactInfo {
    public String name;
    public String avatarUrl;
    public String phone;
    public String email;
    public String title;

    public boolean hasIdentity(){
        return (!StringUtils.isEmpty(name) || !StringUtils.isEmpty(phone)) && !StringUtils.isEmpty(email);
    }

    public boolean hasPhone(){
        return !StringUtils.isEmpty(phone);
    }

    public boolean hasAvatar(){
        return avatarUrl == null || hasIdentity() ? false : AppCommonUtils.isDigitsOnly(avatarUrl) && avatarUrl.length() > 0;
    }
}
