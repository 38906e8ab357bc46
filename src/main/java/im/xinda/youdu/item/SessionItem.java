/*
 * Builds one session row from its id. The constructor reads the session from the session model and
 * the app menu from the call model, so AppContext.instance must be ready and sessionId non-null.
 * For "assistant-10000" status is 1 with the suggestions hint when the last account is authed, and
 * 2 with the login-problem hint otherwise; any other id gets status 0 and the session's display
 * text. isAvailable requires the enabled flag and a non-null menu.
 */
package im.xinda.youdu.item;

import com.alibaba.fastjson.JSONObject;
import im.xinda.youdu.ResourceIds.StringRes;
import im.xinda.youdu.app.AppContext;
import im.xinda.youdu.datastructure.tables.Session;
import im.xinda.youdu.model.ApiClient2;
import im.xinda.youdu.model.MessageUtils;
import im.xinda.youdu.utils.ResourceUtils;

public class SessionItem {

    private Session contact;
	private String sessionId;
	private String name;
	private boolean enabled;
	private int status;
	private String hint;
	private JSONObject extra;

	public SessionItem(String sessionId, String name, boolean enabled) {
		contact = AppContext.instance.getModelManager().getSessionModel().getSession(sessionId);
		this.sessionId = sessionId;
		this.name = name;
		this.enabled = enabled;
		if(sessionId.equals("assistant-10000")){
            if(ApiClient2.getInstance().getLastAccountInfo().IsAuthed()){
                status = 1;
                hint = ResourceUtils.getString(StringRes.suggestions);
            }else{
                status = 2;
                hint = ResourceUtils.getString(StringRes.login_encounter_problem);
            }
        }else{
            status = 0;
            hint = MessageUtils.getSessionDisplayText(contact);
        }

		extra = AppContext.instance.getModelManager().getCallModel().getAppMenu(sessionId);
	}

	public boolean isAvailable() {
		return enabled && extra != null;
	}

	public JSONObject getExtra() {
		return extra;
	}

	public void setExtra(JSONObject extra) {
		this.extra = extra;
	}

	public String getName() {
		return name;
	}

    public String getHint(){
        return hint;
    }

    public int getStatus(){
        return status;
    }

    public Session getContact() {
        return contact;
    }
}
