/*
 * Resume and pause callbacks passed on by a host (screen or list) to the parts it holds.
 */
package im.xinda.youdu.ui.helper;

public interface Lifecycle {
    void onResume();

    void onPause();
}
