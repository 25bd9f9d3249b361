/*
 * Performs WeChat OAuth login as two blocking HTTP GETs: the authorization code is first exchanged
 * for an access token and openid, and those are then used to fetch the user's nickname, avatar URL
 * and unionid. execute returns a ThirdLoginBean built from both replies. If the first request gets
 * a non-200 status or throws, the result is null. Once the first request succeeds, the second one
 * always yields a bean holding at least the token and openid, and the profile fields are filled
 * only when its reply is a 200 that parses.
 */
package com.dormerio.edifierdances.ui.login.executor;

import com.dormerio.edifierdances.ui.login.bean.WechatInfoBean;
import com.dormerio.edifierdances.ui.login.bean.WechatTokenBean;
import com.dormerio.edifierdances.utils.AuthInfo;
import com.dormerio.edifierdances.utils.ZLY;
import com.dormerio.edifierdances.utils.net.IExecutor;
import com.google.gson.Gson;
import com.aldatix.smart_purifier.model.ThirdLoginBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * -- @ClassName: GetWechatLoginInfoExecutor
 * -- @Desciption: 微信登录
 */
public class GetWechatLoginInfoExecutor implements IExecutor<ThirdLoginBean> {
    private final static String TAG = "GetWechatLoginInfoServi";
    /**
     * Authorization code sent as the code parameter of the token request.
     */
    private String code;

    public GetWechatLoginInfoExecutor(String code) {
        this.code = code;
    }

    @Override
    public ThirdLoginBean execute() {
        // Blocks the calling thread for up to two request round trips, each allowed 5 s to connect
        // and 5 s to read.
        return getAccessToken();
    }

    private ThirdLoginBean getAccessToken() {
        // appid and secret come from AuthInfo, and grant_type is fixed to authorization_code for
        // the code exchange.
        String getAccess_tokenUrl = "https://api.weixin.qq.com/sns/oauth2/access_token?" +
                "appid=" + AuthInfo.INSTANCE.getWECHAT_ID() +
                "&secret=" + AuthInfo.INSTANCE.getWECHAT_Key() +
                "&code=" + code +
                "&grant_type=authorization_code";
        // 不记录含密钥的完整地址
        ZLY.Log(TAG, "getAccess_tokenUrl");


        // 拿到这个对象，建立网络数据流
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) new URL(getAccess_tokenUrl).openConnection();

            // 设置连接超时时间
            httpURLConnection.setConnectTimeout(5000);

            //设置从主机读取数据超时
            httpURLConnection.setReadTimeout(5000);

            // 设置是否使用缓存
            httpURLConnection.setUseCaches(true);

            // 设置请求方式
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.addRequestProperty("Connection", "Keep-Alive");
            //连接
            httpURLConnection.connect();

            // 得到返回状态码
            int responseCode = httpURLConnection.getResponseCode();
            // 200 代表访问成功
            if (responseCode == 200) {
                // 获得输入流
                InputStream inputStream = httpURLConnection.getInputStream();

                // If reading fails, streamToString returns null; Gson turns a null string into a
                // null bean, so the dereference two lines down throws and the catch leads to a
                // null result.
                String s = streamToString(inputStream);

                WechatTokenBean wechatTokenBean = new Gson().fromJson(s, WechatTokenBean.class);

                // The profile request runs inside this try, so the finally block closes this first
                // connection only after getUserInfo has returned.
                return getUserInfo(wechatTokenBean.getAccess_token(), wechatTokenBean.getOpenid());

            }
        } catch (Exception e) {
            ZLY.Log(TAG, "getAccessToken_exception:" + e.getMessage());
        } finally {
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }

        // Reached on a non-200 status or after any exception; the caller gets null, not a partial
        // bean.
        return null;
    }

    /**
     * Never returns null: the bean holding the token and openid is created before the request and
     * returned on every path, including failures.
     */
    public ThirdLoginBean getUserInfo(String accessToken, String openId) {
        String getUserMesgUrl = "https://api.weixin.qq.com/sns/userinfo?" +
                "access_token=" + accessToken +
                "&openid=" + openId;
        // 不记录含令牌的完整地址
        ZLY.Log(TAG, "getUserMesgUrl");
        // 拿到这个对象，建立网络数据流
        HttpURLConnection httpURLConnection = null;

        // Created before the try so that accessToken and openid are set even if the profile
        // request fails.
        ThirdLoginBean loginBean = new ThirdLoginBean();
        loginBean.setAccessToken(accessToken);
        loginBean.setOpenid(openId);

        try {
            httpURLConnection = (HttpURLConnection) new URL(getUserMesgUrl).openConnection();

            // 设置连接超时时间
            httpURLConnection.setConnectTimeout(5000);

            //设置从主机读取数据超时
            httpURLConnection.setReadTimeout(5000);

            // 设置是否使用缓存
            httpURLConnection.setUseCaches(true);

            // 设置请求方式
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            httpURLConnection.addRequestProperty("Connection", "Keep-Alive");
            //连接
            httpURLConnection.connect();

            // 得到返回状态码
            int responseCode = httpURLConnection.getResponseCode();
            // 200 代表访问成功
            if (responseCode == 200) {
                // 获得输入流
                InputStream inputStream = httpURLConnection.getInputStream();

                String input = streamToString(inputStream);
                ZLY.Log(TAG, "get success :" + input);

                WechatInfoBean wechatInfoBean = new Gson().fromJson(input, WechatInfoBean.class);

                //填充到loginBean
                if (wechatInfoBean != null) {
                    // Only nickname, headimgurl and unionid are copied from the reply; any other
                    // fields it contains are dropped.
                    loginBean.setName(wechatInfoBean.getNickname());
                    loginBean.setImageUrl(wechatInfoBean.getHeadimgurl());
                    loginBean.setUnionid(wechatInfoBean.getUnionid());
                }
            } else {
                ZLY.Log(TAG, "get failure!");
            }

            // Success and non-200 replies both return the same bean; a failed fetch shows only as
            // unset name, image URL and unionid.
            return loginBean;
        } catch (Exception e) {
            ZLY.Log(TAG, "getUserInfo_exception:" + e.getMessage());
        } finally {
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }
        return loginBean;
    }

    /**
     * Copies the stream into memory 1024 bytes at a time until read returns -1, then decodes the
     * bytes with the platform default charset; any exception makes it return null.
     */
    private String streamToString(InputStream inputStream) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.close();
            inputStream.close();
            byte[] result = baos.toByteArray();
            String temp = new String(result);
            return temp;
        } catch (Exception e) {
            return null;
        }
    }
}
