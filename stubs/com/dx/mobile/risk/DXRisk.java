/*
 * Stand-in for the device-risk SDK, which is outside code with its own server. It talks to no
 * server: getToken computes a token from what it was given, so that the same inputs give the
 * same token. Only the members that the captcha view calls are here.
 */
package com.dx.mobile.risk;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class DXRisk {

    private static volatile long allowPrivacyList;
    private static volatile String packageName;
    private static volatile Map<?, ?> extraHeaders = new HashMap<>();

    public static void setAllowPrivacyList(long allowPrivacyList) {
        DXRisk.allowPrivacyList = allowPrivacyList;
    }

    public static void setup(Context context) {
        packageName = context.getPackageName();
    }

    public static void setExtraHeaders(Map headers) {
        extraHeaders = new HashMap<>(headers);
    }

    /**
     * Returns null before setup, else Base64 of a SHA-256 over the appId, the params, the app's
     * package name, the extra headers and the privacy list.
     */
    public static String getToken(String appId, HashMap<String, String> param) {
        if (packageName == null) {
            return null;
        }
        String input = appId + "|" + new TreeMap<>(param) + "|" + packageName + "|"
                + new TreeMap<Object, Object>(extraHeaders) + "|" + allowPrivacyList;
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
