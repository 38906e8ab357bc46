// Stand-in for SwipeMenuListView's SwipeMenuCreator (obfuscated com.a.a.d): fills a row's menu.
package com.a.a;

public interface d {
    void a(b menu);
}
