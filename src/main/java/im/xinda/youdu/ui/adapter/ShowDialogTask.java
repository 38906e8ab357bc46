/*
 * Wraps a ListDialog in a Runnable so that showing it can be posted or deferred; create is the
 * only way to build one.
 */
package im.xinda.youdu.ui.adapter;

import im.xinda.youdu.ui.dialog.ListDialog;

/**
 * Shows a {@link ListDialog} when run.
 */

final class ShowDialogTask implements  Runnable{
    private final ListDialog dialog;

    private ShowDialogTask(ListDialog dialog) {
        this.dialog = dialog;
    }

    static Runnable create(ListDialog dialog) {
        return new ShowDialogTask(dialog);
    }

    @Override
    public void run() {
        dialog.show();
    }
}
