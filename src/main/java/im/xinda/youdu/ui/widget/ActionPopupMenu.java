/*
 * The toolbar's "more" menu: an OptionsPopup with the menu-style names its callers use.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.view.View;

import java.util.List;

import im.xinda.youdu.item.IndexedText;

public class ActionPopupMenu extends OptionsPopup {

    public ActionPopupMenu(Context context, String title, List<IndexedText> items, OnItemSelectedListener listener) {
        super(context, title, items, listener);
    }

    public boolean isMenuShowing() {
        return isShowing();
    }

    public void dismissMenu() {
        dismiss();
    }

    public void showBelow(View anchor) {
        show(anchor);
    }
}
