/*
 * Delivers captcha events by name: the string handler turns the name into an enum constant and
 * forwards it to the enum handler.
 */
package com.dx.mobile.captcha;

import android.webkit.WebView;

import java.util.Map;

public interface DXCaptchaListener {
    /**
     * 行为验证事件的处理函数。
     * @param context 发出事件的 WebView
     * @param eventName 行为验证事件的名称
     * @param data 事件数据
     */
    default void handleEvent(WebView context, String eventName, Map<String, String> data) {
        DXCaptchaEvent event = DXCaptchaEvent.fromString(eventName);
        // Names with no matching constant are dropped without notice.
        if (event != null) {
            handleEvent(context, event, data);
        }
    }
    @Deprecated
    default void handleEvent(WebView context, DXCaptchaEvent event, Map<String, String> data) {
    }
}
