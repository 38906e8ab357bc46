/*
 * What a web page may ask of the screen that shows it, through WebJsBridge (the "youdu" object
 * in the page's JavaScript). WebActivity implements it; the results come back to the page
 * through the bridge's notify methods.
 */
package im.xinda.youdu.ui.web;

import android.content.Context;

public interface WebInteractCall {

    Context getContext();

    void setMenuName(String name);

    void enableMenu(boolean enabled);

    void scanQRCode(boolean button);

    void startLocation();

    void uploadImage(String path, boolean need_store);

    void setNewSmsObserver();

    void fetchSms(int pgSize, int pgIndex, int startIndex, long minTimestamp, String maxCount);

    void showProgress();

    void hideProgress();
}
