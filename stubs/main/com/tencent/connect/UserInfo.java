// Stand-in for the outside social sign-in SDK (no package registry serves it): the signed-in user's
// profile, answered at once on the main thread with ret 0, a nickname and a picture URL.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            String openId = token == null || token.getOpenId() == null ? "0000" : token.getOpenId();
            String tail = openId.substring(Math.max(0, openId.length() - 4));
            JSONObject answer = new JSONObject();
            try {
                answer.put("ret", 0);
                answer.put("nickname", "user" + tail);
                answer.put("figureurl_qq_2", "https://avatar.example/" + openId + "/100");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            if (listener != null) listener.onComplete(answer);
        });
    }
}
