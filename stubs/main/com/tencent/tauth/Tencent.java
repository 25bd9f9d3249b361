// Stand-in for the outside social sign-in SDK (no package registry serves it). There is no sign-in app
// to ask, so login answers at once, on the main thread, as this phone's one QQ user, who approves: a
// fresh random access token and the same open id on each login.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class Tencent {
    private static final String OPEN_ID = randomHex().toUpperCase();
    private final QQToken token = new QQToken();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    /** Answers listener.onComplete with a JSONObject holding access_token, openid and expires_in (seconds). */
    public void login(Activity activity, String scope, final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            JSONObject answer = new JSONObject();
            try {
                answer.put("access_token", randomHex());
                answer.put("openid", OPEN_ID);
                answer.put("expires_in", 7776000);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (listener != null) listener.onComplete(answer);
        });
    }

    public void logout(Context context) {
        token.setAccessToken(null, "0");
        token.setOpenId(null);
    }

    public boolean isSessionValid() {
        return token.isSessionValid();
    }

    public QQToken getQQToken() {
        return token;
    }

    public String getAccessToken() {
        return token.getAccessToken();
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    /** login answers directly, so no activity result carries a sign-in answer: always false. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        return false;
    }

    static String randomHex() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
