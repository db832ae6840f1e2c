/*
 * Status codes that book operations report back through one update callback.
 */
package com.quanovia.book;

public interface BookCallback {
    // 回调状态码
    enum State {
        OK, EXCEPTION, NETWORK_ERR, URL_ERR, URL_LAST, HTML_ERR, RESOLVE_ERR, PAGE_ERR, SAVE_ERR
    }

    // 方法回调接口
    void update(State code);

}
