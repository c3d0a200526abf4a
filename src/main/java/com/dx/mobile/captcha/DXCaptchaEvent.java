/*
 * Pairs each captcha event constant with a text name and turns that text back into its constant
 * through a static map filled once when the enum loads. Most events come in threes: a plain name
 * plus before_ and after_ variants, while success, fail and load_data stand alone.
 */
package com.dx.mobile.captcha;

import java.util.HashMap;
import java.util.Map;

public enum DXCaptchaEvent {
    DXCAPTCHA_RENDER("render"),
    DXCAPTCHA_BEFORE_RENDER("before_render"),
    DXCAPTCHA_AFTER_RENDER("after_render"),

    DXCAPTCHA_READY("ready"),
    DXCAPTCHA_BEFORE_READY("before_ready"),
    DXCAPTCHA_AFTER_READY("after_ready"),

    DXCAPTCHA_LOADFAIL("loadFail"),
    DXCAPTCHA_BEFORE_LOADFAIL("before_loadFail"),
    DXCAPTCHA_AFTER_LOADFAIL("after_loadFail"),

    DXCAPTCHA_RENDERLOADING("renderLoading"),
    DXCAPTCHA_BEFORE_RENDERLOADINGL("before_renderLoading"),
    DXCAPTCHA_AFTER_RENDERLOADING("after_renderLoading"),

    DXCAPTCHA_DRAGSTART("dragStart"),
    DXCAPTCHA_BEFORE_DRAGSTART("before_dragStart"),
    DXCAPTCHA_AFTER_DRAGSTART("after_dragStart"),

    DXCAPTCHA_DRAGGING("dragging"),
    DXCAPTCHA_BEFORE_DRAGGING("before_dragging"),
    DXCAPTCHA_AFTER_DRAGGING("after_dragging"),

    DXCAPTCHA_DRAGEND("dragEnd"),
    DXCAPTCHA_BEFORE_DRAGEND("before_dragEnd"),
    DXCAPTCHA_AFTER_DRAGEND("after_dragEnd"),

    DXCAPTCHA_VERIFY("verify"),
    DXCAPTCHA_BEFORE_VERIFY("before_verify"),
    DXCAPTCHA_AFTER_VERIFY("after_verify"),

    DXCAPTCHA_VERIFYDONE("verifyDone"),
    DXCAPTCHA_BEFORE_VERIFYDONE("before_verifyDone"),
    DXCAPTCHA_AFTER_VERIFYDONE("after_verifyDone"),

    DXCAPTCHA_VERIFYSUCCESS("verifySuccess"),
    DXCAPTCHA_BEFORE_VERIFYSUCCESS("before_verifySuccess"),
    DXCAPTCHA_AFTER_VERIFYSUCCESS("after_verifySuccess"),

    DXCAPTCHA_VERIFYFAIL("verifyFail"),
    DXCAPTCHA_BEFORE_VERIFYFAIL("before_verifyFail"),
    DXCAPTCHA_AFTER_VERIFYFAIL("after_verifyFail"),

    DXCAPTCHA_PASSBYSERVER("passByServer"),
    DXCAPTCHA_BEFORE_PASSBYSERVER("before_passByServer"),
    DXCAPTCHA_AFTER_PASSBYSERVER("after_passByServer"),

    DXCAPTCHA_SUCCESS("success"),
    DXCAPTCHA_FAIL("fail"),

    DXCAPTCHA_LOADTOOMUCH("loadTooMuch"),
    DXCAPTCHA_BEFORE_LOADTOOMUCH("before_loadTooMuch"),
    DXCAPTCHA_AFTER_LOADTOOMUCH("after_loadTooMuch"),

    DXCAPTCHA_LOAD_DATA("load_data")
    ;
    private String eventText;
    /**
     * Keyed by toString(), which returns eventText, so lookups match the exact, case-sensitive
     * text such as "dragStart", not the constant name DXCAPTCHA_DRAGSTART.
     */
    private static final Map<String, DXCaptchaEvent> eventsByText = new HashMap<>();
    static {
        // This runs after every constant has been constructed, so each eventText is already set,
        // and because all texts differ no entry overwrites another.
        for (DXCaptchaEvent event : DXCaptchaEvent.values()) {
            eventsByText.put(event.toString(), event);
        }
    }
    private DXCaptchaEvent(String text) {
        this.eventText = text;
    }
    /**
     * Returns null for any text not in the map, so "verifyDone" gives DXCAPTCHA_VERIFYDONE but
     * "VerifyDone" gives null.
     */
    public static DXCaptchaEvent fromString(String text){
        return eventsByText.get(text);
    }
    public String getEventText(){
        return this.eventText;
    }

    /**
     * The map is built from this value, so changing what toString returns would change which
     * strings fromString accepts.
     */
    @Override
    public String toString() { return this.eventText;}
}
