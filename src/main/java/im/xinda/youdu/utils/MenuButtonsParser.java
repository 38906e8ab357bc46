/*
 * Reads a menu held as a fastjson object. Its "button" array has entries with name, type, key and
 * url fields, and each entry may hold a "sub_button" array of entries with the same fields. The
 * constructor captures the array and caps the count at three. Accessors look up fields by index on
 * each call without caching, and type checks compare the type string with "view", "click" or
 * "home".
 */
package im.xinda.youdu.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class MenuButtonsParser {
    private JSONArray buttons;
    private int buttonCount;
    private JSONObject menuJson;

    public MenuButtonsParser(JSONObject menuJson) {
        this.menuJson = menuJson;
        if (menuJson != null) {
            buttons = menuJson.getJSONArray("button");
        }
        // No menu or no "button" array gives 0; a menu with five buttons reports 3.
        buttonCount = buttons == null ? 0 : Math.min(3, buttons.size());
    }

    public int getButtonCount() {
        return buttonCount;
    }


    public boolean hasSubButtons(int index) {
        if (index <= buttonCount) {
            return buttons.getJSONObject(index).getJSONArray("sub_button") != null;
        }
        return false;
    }

    /**
     * Returns null when the entry has no such field.
     */
    private String getStringField(JSONArray array, int index, String field) {

        return array.getJSONObject(index).getString(field);
    }

    private String getButtonType(int index) {
        return getStringField(buttons, index, "type");
    }

    public String getButtonKey(int index) {
        return getStringField(buttons, index, "key");
    }

    public String getButtonUrl(int index) {
        return getStringField(buttons, index, "url");
    }

    /**
     * Each sub-button accessor fetches the parent's "sub_button" array again and reads the field
     * from entry subIndex.
     */
    public String getSubButtonType(int index, int subIndex) {
        JSONArray subButtons = buttons.getJSONObject(index).getJSONArray("sub_button");
        return getStringField(subButtons, subIndex, "type");
    }

    public String getSubButtonKey(int index, int subIndex) {
        JSONArray subButtons = buttons.getJSONObject(index).getJSONArray("sub_button");
        return getStringField(subButtons, subIndex, "key");
    }

    public String getSubButtonUrl(int index, int subIndex) {
        JSONArray subButtons = buttons.getJSONObject(index).getJSONArray("sub_button");
        return getStringField(subButtons, subIndex, "url");
    }

    /**
     * Comparing from the literal side makes a missing type give false instead of an exception.
     */
    public boolean isViewButton(int index) {
        return "view".equals(getButtonType(index));
    }

    public boolean isClickButton(int index) {
        return "click".equals(getButtonType(index));
    }

    public boolean isHomeButton(int index) {
        String type = getButtonType(index);
        return "home".equals(type);
    }

    public boolean isSubViewButton(int index, int subIndex) {
        return "view".equals(getSubButtonType(index, subIndex));
    }

    public boolean isSubClickButton(int index, int subIndex) {
        return "click".equals(getSubButtonType(index, subIndex));
    }

    public boolean isSubHomeButton(int index, int subIndex) {
        String type = getSubButtonType(index, subIndex);
        return "home".equals(type);
    }

    /**
     * Unlike getSubButtonNames, a missing name comes back as null.
     */
    public String getButtonName(int index) {
        return buttons.getJSONObject(index).getString("name");
    }

    /**
     * Names come in array order, with a missing name as "". A button without sub-buttons gives an
     * empty list, never null.
     */
    public List<String> getSubButtonNames(int index) {
        List<String> result = new ArrayList<>();
        if (hasSubButtons(index)) {
            JSONArray subButtons = buttons.getJSONObject(index).getJSONArray("sub_button");
            for (int i = 0; i < subButtons.size(); i++) {
                String name = subButtons.getJSONObject(i).getString("name");
                result.add(name != null ? name : "");
            }
        }
        return result;
    }
}
