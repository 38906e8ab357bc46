/*
 * Drop-down list of departments shown under the toolbar of the department screen. The list's
 * adapter and click handling belong to the screen; the dismiss listener is told when it closes.
 */
package im.xinda.youdu.ui.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

public class DeptPopup extends PopupWindow {

    private final RecyclerView recyclerView;

    public DeptPopup(Context context, RecyclerView.Adapter<?> adapter, PopupWindow.OnDismissListener onDismiss) {
        super(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(0xFFFFFFFF);
        setContentView(recyclerView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0x66000000));
        setOnDismissListener(onDismiss);
    }

    public void show(View anchor) {
        if (anchor != null && !isShowing()) {
            showAsDropDown(anchor);
        }
    }
}
