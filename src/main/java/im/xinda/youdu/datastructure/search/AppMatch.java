/*
 * Search result holding a matched AppInfo, ordered through the match result inherited from Match.
 */
package im.xinda.youdu.datastructure.search;

import im.xinda.youdu.item.AppInfo;

public class AppMatch extends Match {
    private AppInfo app ;

    public AppInfo getApp() {
        return app ;
    }

    public void setApp(AppInfo app) {
        this.app = app ;
    }

}
