/*
 * Drives the login screen: it binds the views, switches between phone, e-mail, password and
 * verification-code layouts, and sends login requests. Each request runs as a
 * StandardJsonServiceAsyncTask whose callback updates the UI and the values kept in
 * SharedPreferencesManger. A verification code takes two steps: execGetPicCode loads a picture
 * code, the dialog callback passes its id and the typed answer to execGetVercode, and a successful
 * send starts timeCountDown. QQ login goes from mTencent.login through onActivityResult,
 * loginListener, initOpenidAndToken and getUserInfo, and then execThirdLogin calls the server.
 * State shared across methods is the mode flag isPhoneView, the countDown and isCountDown pair,
 * the four task fields that onDestroy stops, and the EventBus registration made in
 * initViewOnCreate and removed in onDestroy.
 */
package com.dormerio.edifierdances.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dormerio.edifierconnect.login.OnSetPicVercodeCallback;
import com.dormerio.edifierdances.App;
import com.dormerio.edifierdances.R;
import com.dormerio.edifierdances.pojo.ConstantUtil;
import com.dormerio.edifierdances.pojo.MyContent;
import com.dormerio.edifierdances.ui.company.CompanyWebActivity;
import com.dormerio.edifierdances.ui.login.asynctask.IDataPopulate;
import com.dormerio.edifierdances.ui.login.asynctask.StandardJsonServiceAsyncTask;
import com.dormerio.edifierdances.ui.login.asynctask.TaskUtils;
import com.dormerio.edifierdances.ui.login.bean.DestoryLoginActivityBean;
import com.dormerio.edifierdances.ui.login.bean.LoginOrRegisterRspBean;
import com.dormerio.edifierdances.ui.login.bean.PicCodeBean;
import com.dormerio.edifierdances.ui.login.bean.ThirdLoginRsqBean;
import com.dormerio.edifierdances.ui.login.executor.GetCheckCodeExecutor;
import com.dormerio.edifierdances.ui.login.executor.GetPicCodeExector;
import com.dormerio.edifierdances.ui.login.executor.LoginExecutor;
import com.dormerio.edifierdances.ui.login.executor.ThirdLoginExecutor;
import com.dormerio.edifierdances.utils.AuthInfo;
import com.dormerio.edifierdances.utils.SharedPreferencesManger;
import com.dormerio.edifierdances.utils.ToastUtil;
import com.dormerio.edifierdances.utils.ZLY;
import com.dormerio.edifierdances.utils.net.IExecutor;
import com.dormerio.edifierdances.utils.net.ResponseDataBean;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.CenterPopupView;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is its own click listener, and onClick dispatches on the view id. The QQ, WeChat,
 * Facebook, login-button and message-login actions all first require authorizeIv to be selected;
 * otherwise they show a toast and stop.
 */
public class LoginAc extends LoginBaseActivity implements View.OnClickListener {
    /**
     * Used as the log tag and passed to every task and to TaskUtils.stop, so requests and their
     * cancellation share one tag.
     */
    private static String TAG = "LoginAc";

    ImageView loginWayIv;
    TextView loginTit;
    EditText accountEt;
    TextView getVercodeTv;
    EditText codeEt;
    ImageView loginEmailIv;
    TextView loginEmailTv;
    Button loginBtn;
    TextView privacyPolicyTv;
    TextView servicesAgreementTv;
    ImageView authorizeIv;
    TextView tvAccErrorTip;
    TextView tvCodeErrorTip;
    ImageView accountIv,codeIv,hideCodeIv;
    LinearLayout msgLoginLilyt;
    LinearLayout llEmailBottom;
    LinearLayout selectAcodeLilyt;
    TextView acodeTv;
    /**
     * Each task field holds the most recently started request of its kind, so onDestroy can stop
     * whatever is still running.
     */
    private StandardJsonServiceAsyncTask getCheckCodeTask;
    private StandardJsonServiceAsyncTask loginTask;
    private StandardJsonServiceAsyncTask thirdLoginTask;
    private StandardJsonServiceAsyncTask getPicCodeTask;
    /**
     * Created in initViewOnCreate. It holds the QQ access token and open id that
     * initOpenidAndToken sets, and execThirdLogin and getUserInfo read them back.
     */
    public Tencent mTencent;
    /**
     * True while the phone layout is shown. loginClick only logs in when this is true; showPhone
     * sets it and emailClick clears it.
     */
    private boolean isPhoneView = true;
    /**
     * Seconds left before a new code may be requested. It is decremented only inside the UI-thread
     * runnable and goes back to 60 when it reaches zero.
     */
    private int countDown = 60;
    /**
     * Volatile because the countdown worker thread reads it, while the UI thread writes it when
     * the countdown ends and in onDestroy.
     */
    private volatile boolean isCountDown = false;
    private boolean testShowPicCode = false;
    //地区码选择界面的返回值
    public static final int REQUEST_JUMP_TO_AREACODE_SELECT = 1;
    /**
     * Holds the entries of MyContent.getPhonePrefixData with their first two space-separated parts
     * swapped.
     */
    private List<String> phoneCodeData = new ArrayList<>();
    /**
     * WeChat API handle, used by wechatClick to check for the client and send the auth request.
     */
    private IWXAPI mApi;


    @Override
    protected void initViewOnCreate(Bundle savedInstanceState) {
        super.initViewOnCreate(savedInstanceState);
        // The toolbar's left image finishes the activity, through the tbv_iv_left_image case in
        // onClick.
        findViewById(R.id.tbv_iv_left_image).setOnClickListener(this);
        findViewById(R.id.wechat_login_lilyt).setOnClickListener(this);
        findViewById(R.id.qq_login_lilyt).setOnClickListener(this);
        findViewById(R.id.fb_login_lilyt).setOnClickListener(this);
        servicesAgreementTv = findViewById(R.id.services_agreement_tv);
        servicesAgreementTv.setOnClickListener(this);
        privacyPolicyTv = findViewById(R.id.privacy_policy_tv);
        privacyPolicyTv.setOnClickListener(this);
        findViewById(R.id.register_tv).setOnClickListener(this);
        findViewById(R.id.forget_psd_tv).setOnClickListener(this);
        // Wraps the two policy link texts in 《》 when ZLY.INSTANCE.isZh() is true, and in double
        // quotes with padding spaces otherwise.
        if (ZLY.INSTANCE.isZh()){
            privacyPolicyTv.setText("《"+getString(R.string.privacy_policy)+"》");
            servicesAgreementTv.setText("《"+getString(R.string.services_agreement)+"》");
        }else {
            privacyPolicyTv.setText(" \""+getString(R.string.privacy_policy)+"\"");
            servicesAgreementTv.setText("\""+ getString(R.string.services_agreement) + "\" ");
        }
        loginWayIv = findViewById(R.id.type_login_iv);
        loginTit = findViewById(R.id.loginTit);

        accountEt = findViewById(R.id.account_et);
        getVercodeTv = findViewById(R.id.get_vercode_tv);
        loginWayIv.setOnClickListener(this);
        getVercodeTv.setOnClickListener(this);

        codeEt = findViewById(R.id.code_et);
        llEmailBottom = findViewById(R.id.ll_email_bottom);
        loginEmailIv = findViewById(R.id.login_email_iv);
        loginEmailTv = findViewById(R.id.login_email_tv);
        loginBtn = findViewById(R.id.login_btn);
        loginBtn.setOnClickListener(this);
        tvAccErrorTip = findViewById(R.id.tv_acc_error_tip);
        tvCodeErrorTip = findViewById(R.id.tv_code_error_tip);
        msgLoginLilyt = findViewById(R.id.msg_login_lilyt);
        hideCodeIv = findViewById(R.id.hide_code_iv);
        accountIv = findViewById(R.id.account_iv);
        codeIv = findViewById(R.id.code_iv);
        hideCodeIv.setOnClickListener(this);
        selectAcodeLilyt = findViewById(R.id.select_acode_lilyt);
        selectAcodeLilyt.setOnClickListener(this);
        acodeTv = findViewById(R.id.acode_tv);
        authorizeIv = findViewById(R.id.authorize_iv);
        findViewById(R.id.msg_login_lilyt).setOnClickListener(this);



        //默认显示邮箱登录方式
        showEmail();

        //初始化QQ SDK和微信SDK
        mTencent = Tencent.createInstance(AuthInfo.INSTANCE.getQQ_ID(), this);
        // The third argument asks the WeChat SDK to check app signatures when creating the API.
        mApi = WXAPIFactory.createWXAPI(LoginAc.this, AuthInfo.INSTANCE.getWECHAT_ID(), true);


        // Every entry must hold at least one space; with a single token, phoneCode[1] throws. For
        // example, "ab cd" is stored as "cd ab".
        for (String str : MyContent.getPhonePrefixData()) {
            String[] phoneCode = str.split(" ");
            phoneCodeData.add(phoneCode[1] + " " + phoneCode[0]);
        }

        //注册事件
        EventBus.getDefault().register(this);

        // The selected state of authorizeIv is the consent flag that onClick checks before any
        // login action. Each tap on the row flips it.
        findViewById(R.id.authorize_llyt).setOnClickListener(v -> {
            authorizeIv.setSelected(!authorizeIv.isSelected());
        });
    }

    /**
     * Sets hints and icons for phone plus code entry, shows the area-code row and the get-code
     * button, and hides the eye toggle. Setting loginEmailTv to login_email_hint matters beyond
     * display: onResume and emailClick compare that text to decide whether to refill a phone
     * number or e-mail and password.
     */
    private void showPhone() {
        isPhoneView = true;
        loginEmailTv.setText(getResources().getString(R.string.login_email_hint));
        loginEmailIv.setSelected(false);
        selectAcodeLilyt.setVisibility(View.VISIBLE);
        accountIv.setImageResource(R.mipmap.im_iphone);
        codeIv.setImageResource(R.mipmap.im_code);
        accountEt.setHint(R.string.login_phone_hint);
        codeEt.setHint(R.string.login_code_hint);
        getVercodeTv.setVisibility(View.VISIBLE);
        hideCodeIv.setVisibility(View.GONE);
    }

    /**
     * Switches to password entry with masked text and the eye toggle in its closed state. It
     * changes neither isPhoneView nor loginEmailTv; the caller updates the flag.
     */
    private void showEmail() {
        codeEt.setHint(getString(R.string.psd_input_tip2));
        hideCodeIv.setVisibility(View.VISIBLE);
        hideCodeIv.setImageResource(R.mipmap.im_eye_close);
        codeEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        getVercodeTv.setVisibility(View.GONE);
        llEmailBottom.setVisibility(View.VISIBLE);
    }


    @Override
    protected int getContentViewResId() {
        return R.layout.activity_login;
    }


    /**
     * Refreshes the area code and refills the account fields each time the screen returns. When
     * ZLY.INSTANCE.isZh() is false, nothing here runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //记录退出前所在地区以更改手机号前面的地区号
        if (!ZLY.INSTANCE.isZh())return;
        String areaCode = SharedPreferencesManger.getString(MyContent.CUR_AREACODE_INFO);
        // If no area code has been saved, the code defaults to +86.
        if (areaCode.length() == 0) {
            acodeTv.setText("+86");
        } else {
            // If the saved text has no "+", the method returns here, so the account fields are not
            // refilled either.
            if (!areaCode.contains("+")) return;
            // Keeps the text from the first "+" onward, so "Area +852" becomes "+852".
            String result = areaCode.substring(areaCode.indexOf("+"));
            acodeTv.setText(result);
        }
        // Uses the phone-mode hint text as the mode test. In phone mode only the saved phone is
        // restored; otherwise the saved e-mail and password are restored.
        if (this.loginEmailTv.getText().toString().equals(getResources().getString(R.string.login_email_hint))){
            accountEt.setText(SharedPreferencesManger.getString("phone"));
        }else {
            accountEt.setText(SharedPreferencesManger.getString("email"));
            codeEt.setText(SharedPreferencesManger.getString("pass"));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qq_login_lilyt:
                // Consent gate: without authorizeIv selected, only a toast appears and QQ login
                // does not start.
                if (!authorizeIv.isSelected()){
                    Toast.makeText(this, getString(R.string.login_authorize_tip_below), Toast.LENGTH_SHORT).show();
                    return;
                }
                qqClick();
                break;
            case R.id.wechat_login_lilyt:
                if (!authorizeIv.isSelected()){
                    Toast.makeText(this, getString(R.string.login_authorize_tip_below), Toast.LENGTH_SHORT).show();
                    return;
                }
                wechatClick();
                break;
            case R.id.type_login_iv://切换登录方式
                // The current mode is read from the get-code button's visibility: when it is
                // visible, code login is active and the tap switches to password login.
                if (getVercodeTv.getVisibility() == View.VISIBLE) {//切换密码登录
                    hideCodeIv.setVisibility(View.VISIBLE);
                    hideCodeIv.setImageResource(R.mipmap.im_eye_close);
                    getVercodeTv.setVisibility(View.GONE);
                    llEmailBottom.setVisibility(View.VISIBLE);
                    loginWayIv.setImageResource(R.mipmap.login_type_phone);
                    loginTit.setText(getString(R.string.login_title));
                    codeEt.setHint(getString(R.string.psd_input_tip2));
                    codeEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    // Moves the cursor to the end after the change in transformation method, so
                    // typing continues after the existing text.
                    codeEt.setSelection(codeEt.getText().length());
                } else {//切换验证码登录
                    getVercodeTv.setVisibility(View.VISIBLE);
                    loginTit.setText(getString(R.string.vercode_login));
                    hideCodeIv.setVisibility(View.GONE);
                    // INVISIBLE, not GONE, so the e-mail row keeps its space and the layout does
                    // not shift between modes.
                    llEmailBottom.setVisibility(View.INVISIBLE);
                    loginWayIv.setImageResource(R.mipmap.login_type_user);
                    // Verification codes are shown in plain text, so the eye icon is hidden and
                    // set to its open state.
                    codeEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    hideCodeIv.setImageResource(R.mipmap.im_eye_open);
                    codeEt.setHint(getString(R.string.vercode_input_tip));
                    codeEt.setSelection(codeEt.getText().length());
                }
                break;
            case R.id.fb_login_lilyt:
                if (!authorizeIv.isSelected()){
                    Toast.makeText(this, getString(R.string.login_authorize_tip_below), Toast.LENGTH_SHORT).show();
                    return;
                }
                 // The Facebook entry does not log in. It only computes and logs the app's
                 // signing-key hash through getKeyHash.
                 getKeyHash();
                break;
            case R.id.login_btn:
                if (!authorizeIv.isSelected()){
                    Toast.makeText(this, getString(R.string.login_authorize_tip_below), Toast.LENGTH_SHORT).show();
                    return;
                }
                loginClick();
                break;
            case R.id.get_vercode_tv:
                // A code is only requested for a non-empty trimmed number that passes isPhone;
                // otherwise the account error tip is shown.
                String phone = accountEt.getText().toString().trim();
                if (TextUtils.isEmpty(phone) || !isPhone(phone)) {
                    setTextViewErrorTip(tvAccErrorTip, getString(R.string.error_phone));
                    return;
                }
                tvAccErrorTip.setVisibility(View.GONE);
                // Blocks repeated taps while the picture code loads. execGetPicCode makes the
                // button clickable again both on data and on network error.
                getVercodeTv.setClickable(false);
                execGetPicCode();

                break;
            case R.id.msg_login_lilyt:
                if (!authorizeIv.isSelected()){
                    Toast.makeText(this, getString(R.string.login_authorize_tip_below), Toast.LENGTH_SHORT).show();
                    return;
                }
                emailClick(loginEmailIv);
                break;
            case R.id.hide_code_iv:
                // Compares by identity, which works because getInstance returns a shared instance.
                // The tap toggles between hidden and visible text and updates the eye icon to
                // match.
                if (codeEt.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                    hideCodeIv.setImageResource(R.mipmap.im_eye_close);
                    codeEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    hideCodeIv.setImageResource(R.mipmap.im_eye_open);
                    codeEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // With an empty field there is no text to place the cursor after, so the case ends
                // before setSelection.
                if (codeEt.getText().length() == 0) return;
                codeEt.setSelection(codeEt.getText().length());
                break;
            case R.id.tbv_iv_left_image:
                finish();
                break;
            case R.id.privacy_policy_tv://隐私政策
                // Both policy links open CompanyWebActivity with the page address passed under
                // MyContent.URL_TAG.
                Intent intent = new Intent(this, CompanyWebActivity.class);
                intent.putExtra(MyContent.URL_TAG, MyContent.PRIVACY_POLICY_URL);
                startActivity(intent);
                break;
            case R.id.services_agreement_tv:
                intent = new Intent(this, CompanyWebActivity.class);
                intent.putExtra(MyContent.URL_TAG, MyContent.SERVICES_AGREEMENT_URL);
                startActivity(intent);
                break;
            case R.id.register_tv:
                startActivity(new Intent(this, RegisterAc.class));
                break;
            case R.id.forget_psd_tv:
                // Forgot-password reuses RegisterAc, with the EXTRA_IS_EDITPSD flag set to true.
                Intent intent1 = new Intent(this, RegisterAc.class);
                intent1.putExtra(ConstantUtil.INSTANCE.getEXTRA_IS_EDITPSD(), true);
                startActivity(intent1);
                break;
        }
    }

    //点击登录按钮的回掉
    private void loginClick() {
        // Runs only in the phone view; in any other mode the login button press does nothing.
        if (isPhoneView) {//点击了登录按钮，而且是免密码快捷登录
            loginByPhoneMessage();
        }
    }

    //登录
    private void loginByPhoneMessage() {
        // Checks run in order: the phone number first, then the code or password. Each failure
        // shows its own tip and stops before any request is sent.
        String phone = accountEt.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || !isPhone(phone)) {
            setTextViewErrorTip(tvAccErrorTip, getString(R.string.error_phone));
            ToastUtil.showMessageLong(this, getString(R.string.error_phone));
            return;
        }
        tvAccErrorTip.setVisibility(View.GONE);
        String code = codeEt.getText().toString().trim();
        if (TextUtils.isEmpty(code)) {
            // The empty-field message matches the mode: a missing SMS code when the get-code
            // button is visible, and the password prompt otherwise.
            if (getVercodeTv.getVisibility() == View.VISIBLE) {
                setTextViewErrorTip(tvCodeErrorTip, getString(R.string.error_phone_message));
            } else {
                setTextViewErrorTip(tvCodeErrorTip, getString(R.string.psd_input_tip2));
            }
            return;
        }
        tvCodeErrorTip.setVisibility(View.GONE);
        // The waiting popup opened here is closed by execLogin's data callback or its
        // onNetworkError.
        showWaitingPOP();
        // The third argument is true when the get-code button is visible, which tells
        // LoginExecutor the second value is a code and not a password.
        execLogin(phone, code, getVercodeTv.getVisibility() == View.VISIBLE);
    }

    //获取验证码,获取验证码的手机号
    private void execGetVercode(String picCodeId, String picCode) {
        // Sends the account text together with the picture-code id and the user's answer from the
        // dialog that execGetPicCode opened.
        GetCheckCodeExecutor checkExecutor = new GetCheckCodeExecutor(accountEt.getText().toString(), 2, picCodeId, picCode);
        getCheckCodeTask = new StandardJsonServiceAsyncTask(checkExecutor, new IDataPopulate<ResponseDataBean>() {
            @Override
            public void onData(IExecutor executor, ResponseDataBean responseData) {
                disMissWaitingPOP();
                // A null response leaves the UI as it is, and the get-code button stays clickable.
                if (responseData == null) return;
                if (responseData.isSuccess()) {
                    // On success the login button is enabled and the countdown starts. The
                    // get-code button stays disabled until timeCountDown reaches zero and enables
                    // it again.
                    loginBtn.setEnabled(true);
                    timeCountDown();
                    getVercodeTv.setEnabled(false);
                    ZLY.INSTANCE.showLongtimeToast(LoginAc.this, getString(R.string.success_send_message));
                } else {
                    ZLY.INSTANCE.showLongtimeToast(LoginAc.this, getString(R.string.error_send_message));
                }
            }
        }, this, TAG) {
            // Network failures skip onData entirely, so the popup is dismissed and a network toast
            // is shown here instead.
            @Override
            protected void onNetworkError() {
                super.onNetworkError();
                disMissWaitingPOP();

                ZLY.INSTANCE.showShorttimeToast(LoginAc.this, getString(R.string.text_network_exception));
            }
        };
        getCheckCodeTask.exec();
    }

    /**
     * First step of sending a code: it fetches a picture code and opens the dialog, and the
     * dialog's answer then triggers execGetVercode.
     */
    public void execGetPicCode(){
        GetPicCodeExector getPicCodeExector = new GetPicCodeExector();
        getPicCodeTask = new StandardJsonServiceAsyncTask(getPicCodeExector, new IDataPopulate<ResponseDataBean<PicCodeBean>>() {
            @Override
            public void onData(IExecutor<ResponseDataBean<PicCodeBean>> executor, ResponseDataBean<PicCodeBean> result) {
                // The button becomes clickable again whatever the response, so a failed load can
                // be retried.
                getVercodeTv.setClickable(true);
                // The dialog opens only when the response has a result. The callback captures that
                // result so its id travels with the typed answer.
                if (result != null && result.getResult() != null) {
                    showSetPicVercodeDialog(result.getResult().getUrl(), new OnSetPicVercodeCallback() {
                        @Override
                        public void onResult(String picCode) {
                            execGetVercode(result.getResult().getId(), picCode);
                        }
                    });
                }
            }
        }, this, TAG) {
            @Override
            protected void onNetworkError() {
                super.onNetworkError();
                getVercodeTv.setClickable(true);

                ZLY.INSTANCE.showShorttimeToast(LoginAc.this, getString(R.string.text_network_exception));
            }
        };
        getPicCodeTask.exec();
    }

    /**
     * 登录，第三个参数为是否采用验证码登录的方式
     *
     * @param account
     * @param codeOrPsd
     * @param isPhone
     */
    private void execLogin(String account, String codeOrPsd, boolean isPhone) {
        // Builds the login request from the account, the code or password, and the mode flag. On
        // success it stores the profile and closes the screen.
        LoginExecutor exec = new LoginExecutor(account, codeOrPsd, isPhone);
        loginTask = new StandardJsonServiceAsyncTask<ResponseDataBean>(exec, (executor, responseData) -> {
            disMissWaitingPOP();
            if (responseData == null) return;
            // Success requires both the success flag and a non-null result. A success with no
            // result falls to the else branch.
            if (responseData.isSuccess() && responseData.getResult() != null) {
                LoginOrRegisterRspBean userRspBean = (LoginOrRegisterRspBean) responseData.getResult();
                ZLY.Log(TAG, "登录成功: " + userRspBean.toString());

                // Stores the profile under fixed keys. "id" is set to empty here, while
                // third-party login stores the open id under the same key.
                SharedPreferencesManger.putString("name", userRspBean.getNickname());
                SharedPreferencesManger.putString("id", "");
                SharedPreferencesManger.putString("via", userRspBean.getHeadimgurl());
                SharedPreferencesManger.putString("token", userRspBean.getToken());
                // Marks the app as logged in before finishing, so screens that check App.isLogin
                // see the new state.
                App.isLogin=true;
                ZLY.INSTANCE.showLongtimeToast(this, getString(R.string.success_login));
                finish();
            } else {
                // Server error code 10036 opens the registration prompt instead of showing the
                // server's message.
                if (responseData.getErrorcode() == 10036){
                    showPromptDialog();
                }else {
                    ZLY.INSTANCE.showLongtimeToast(this, responseData.getErrormsg());
                }
            }
        }, this, TAG) {
            @Override
            protected void onNetworkError() {
                super.onNetworkError();
                disMissWaitingPOP();
                ZLY.INSTANCE.showShorttimeToast(LoginAc.this, getString(R.string.text_network_exception));
            }
        };
        loginTask.exec();
    }

    /**
     * 第三方登录
     *
     * @param AppType     登录平台类型
     * @param openId      openId
     * @param nickName    昵称
     * @param headImg     头像URL
     * @param accessToken 传给登录接口的token
     */
    private void execThirdLogin(String AppType,final String openId,final String nickName,
                                String accessToken,final String headImg) {
        // Parameters arrive in the order app type, open id, nickname, access token, head image.
        // The server call receives both the passed token and the one held by mTencent.
        ZLY.Log(TAG, "getAccessToken:" + mTencent.getAccessToken());
        showWaitingPOP();
        ThirdLoginExecutor thirdLoginExecutor =
                new ThirdLoginExecutor(AppType, openId, accessToken, mTencent.getAccessToken());
        thirdLoginTask = new StandardJsonServiceAsyncTask<ResponseDataBean>(thirdLoginExecutor,
                (executor, responseData) -> {
                    disMissWaitingPOP();                           //取消进度条
                    if (responseData == null) return;
                    // The head image URL from the response is stored even when the login is not
                    // reported as successful.
                    if (responseData.getResult() != null) {
                        SharedPreferencesManger.putString("via", ((ThirdLoginRsqBean) responseData.getResult()).getHeadimgurl());
                    }
                    ZLY.Log(TAG, "execThirdLoginQQ: " + responseData.getResult());
                    // The open id is stored under "id" before the success check, so a failed
                    // attempt also overwrites it.
                    SharedPreferencesManger.putString("id",openId);
                    if (responseData.isSuccess() && responseData.getResult() != null) {
                        //第一次登录，补充手机号
                        SharedPreferencesManger.putString("token", ((ThirdLoginRsqBean) responseData.getResult()).getToken());
                        SharedPreferencesManger.putString("name", nickName);
                        // Replaces the server's head image stored above with the one the caller
                        // passed in.
                        SharedPreferencesManger.putString("via", headImg);
                        // When getAdditional() returns 1, the user goes to RegisterAc to add
                        // profile data. The activity finishes without setting App.isLogin.
                        if (((ThirdLoginRsqBean) responseData.getResult()).getAdditional() == 1) {
                            Intent intent = new Intent(this, RegisterAc.class);
                            intent.putExtra(ConstantUtil.INSTANCE.getEXTRA_IS_ADD_DATA_THIRD(), true);
                            startActivity(intent);
                            finish();
                            return;
                        }
                        //不是第一次，直接登录
                        App.isLogin = true;
                        ZLY.INSTANCE.showLongtimeToast(this, getString(R.string.success_login));
                        finish();
                    } else {
                        ZLY.INSTANCE.showLongtimeToast(this, getString(R.string.failure_login));
                    }
                }, this, TAG) {
            @Override
            protected void onNetworkError() {
                super.onNetworkError();
                disMissWaitingPOP();
                ZLY.INSTANCE.showShorttimeToast(LoginAc.this, getString(R.string.text_network_exception));
            }
        };
        thirdLoginTask.exec();
    }

    /**
     * Starts a worker thread that posts one UI update per second until isCountDown is false.
     * Starting at 60, the button shows "60s", "59s" and so on down to "1s". On the next tick
     * countDown is 0, so the text resets, the button is enabled again and countDown returns to 60;
     * the cycle takes about 61 seconds.
     */
    private void timeCountDown() {
        isCountDown = true;
        new Thread(() -> {
            while (isCountDown) {
                // The check and the decrement run on the UI thread, so countDown is only read and
                // written there; the worker thread only reads isCountDown.
                runOnUiThread(() -> {
                    if (countDown <= 0) {
                        isCountDown = false;
                        getVercodeTv.setEnabled(true);
                        getVercodeTv.setText(R.string.login_code_btn);
                        countDown = 60;
                        testShowPicCode = true;
                    } else {
                        getVercodeTv.setText(countDown-- + "s");
                    }
                });

                try {
                    // The one-second sleep sets the tick rate. An interrupt is only printed, and
                    // the loop continues while isCountDown is true.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Toggles between the phone and e-mail layouts. It clears both fields and both error tips
     * first, so no input carries over between modes, and then refills from saved values.
     */
    private void emailClick(View v) {
        tvAccErrorTip.setVisibility(View.GONE);
        tvCodeErrorTip.setVisibility(View.GONE);
        accountEt.setText("");
        codeEt.setText("");
        ImageView iv = (ImageView) v;
        if (isPhoneView) {
            showEmail();
            isPhoneView = false;
            iv.setSelected(true);
        } else {
            showPhone();
            iv.setSelected(false);
        }
        // Same test as onResume: the phone hint text means phone mode, so only the saved phone is
        // filled in.
        if (this.loginEmailTv.getText().toString().equals(getResources().getString(R.string.login_email_hint))){
            accountEt.setText(SharedPreferencesManger.getString("phone"));
        }else {
            accountEt.setText(SharedPreferencesManger.getString("email"));
            codeEt.setText(SharedPreferencesManger.getString("pass"));
        }
    }


    /**
     * Receives the QQ authorization result, which onActivityResult forwards through
     * Tencent.onActivityResultData. Completion continues to initOpenidAndToken and then
     * getUserInfo; error and cancel only show a toast and dismiss the popup.
     */
    IUiListener loginListener = new IUiListener() {@Override
    public void onComplete(Object response) {
        ZLY.Log(TAG, "QQ login success!");
        // Parses the SDK's response text as JSON with fastjson, so the token fields can be read by
        // key.
        JSONObject jsonResponse = JSON.parseObject(response.toString());
        initOpenidAndToken(jsonResponse);
        getUserInfo();
    }

        @Override
        public void onError(UiError e) {
            ZLY.INSTANCE.showShorttimeToast(LoginAc.this, getString(R.string.authorization_failure));
            disMissWaitingPOP();
        }

        @Override
        public void onCancel() {
            ZLY.INSTANCE.showShorttimeToast(LoginAc.this, getString(R.string.authorization_cancel));
            disMissWaitingPOP();
        }
    };


    /**
     * Checks the installed-package list first and then mApi's own install check. Either failure
     * shows the same "not installed" toast.
     */
    private void wechatClick() {
        if (!isWeixinAvilible(this)) {
            ZLY.INSTANCE.showLongtimeToast(this, getResources().getString(R.string.no_installed));
            return;
        }
        //调用微信登录
        if (mApi != null && mApi.isWXAppInstalled()) {
            final SendAuth.Req req = new SendAuth.Req();
            // The scope and state strings are sent as they are in the SendAuth request; this
            // method returns right after sending.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test_neng";
            mApi.sendReq(req);
        } else {
            ZLY.INSTANCE.showLongtimeToast(this, getResources().getString(R.string.no_installed));
        }
    }

    /**
     * Starts QQ authorization once the QQ client is found in the installed packages.
     */
    private void qqClick() {
        if (!isQQClientAvailable(this)) {
            ZLY.INSTANCE.showLongtimeToast(this, getResources().getString(R.string.no_installed));
            return;
        }
        // When a session is still valid, it logs out first, so every tap goes through a fresh
        // authorization and reaches loginListener.
        if (!mTencent.isSessionValid()) {
            mTencent.login(this, "all", loginListener);
            ZLY.Log("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
        } else {
            mTencent.logout(this);
            mTencent.login(this, "all", loginListener);
        }
        ZLY.Log("SDKQQAgentPref", "FirstLaunch_SDK:" + SystemClock.elapsedRealtime());
    }

    /**
     * 获取用户登录信息
     */
    private void getUserInfo() {
        // Uses the token and open id that initOpenidAndToken has just stored on mTencent. A
        // successful reply leads to execThirdLogin with the type "QQ".
        QQToken qqToken = mTencent.getQQToken();
        UserInfo info = new UserInfo(this, qqToken);
        info.getUserInfo(new IUiListener() {
            @Override
            public void onComplete(Object o) {
                JSONObject jsonObject = JSON.parseObject(o.toString());
                ZLY.Log(TAG, "QQ_getInfo_result :" + o.toString());
                try {
                    String nickName = jsonObject.getString("nickname");
                    // The "figureurl_qq_2" field is the image URL passed on to execThirdLogin.
                    String headImgUrl = jsonObject.getString("figureurl_qq_2");
                    // The access-token argument is empty because execThirdLogin reads mTencent's
                    // token itself.
                    execThirdLogin("QQ", mTencent.getOpenId(), nickName, "", headImgUrl);
                } catch (Exception e) {
                    ZLY.Log(TAG, "QQ_getInfo_Exception:" + e.getMessage());
                    // Any failure while reading the fields goes to onError with null, which the
                    // log line allows for.
                    onError(null);
                }
            }

            @Override
            public void onError(UiError uiError) {
                ZLY.Log(TAG, "QQ_getInfo_uiError:" + (uiError == null ? null : uiError.errorMessage));
                ZLY.INSTANCE.showShorttimeToast(LoginAc.this, getString(R.string.authorization_failure));
                disMissWaitingPOP();
            }

            @Override
            public void onCancel() {
                // Cancelling only writes a log line.
                ZLY.Log(TAG, "QQ_getInfo_onCancel!");
            }
        });
    }

    /**
     * Copies the token, its expiry and the open id into mTencent, but only when all three are
     * non-empty. Exceptions are dropped, leaving the session unchanged.
     */
    public void initOpenidAndToken(JSONObject jsonObject) {
        try {
            String token = jsonObject.getString("access_token");
            String expires = jsonObject.getString("expires_in");
            String openId = jsonObject.getString("openid");
            // fastjson's getString returns null for a missing key, and TextUtils.isEmpty treats
            // null as empty, so one missing field cancels the update.
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(expires)
                    && !TextUtils.isEmpty(openId)) {
                mTencent.setAccessToken(token, expires);
                mTencent.setOpenId(openId);
            }
        } catch (Exception e) {
        }
    }

    /**
     * 判断微信客户端是否存在
     *
     * @param context
     * @return
     */
    public boolean isWeixinAvilible(Context context) {
        // Returns true as soon as the WeChat package name appears in the installed packages.
        final PackageManager packageManager = context.getPackageManager();// 获取packagemanager
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                if (pinfo.get(i).packageName.equals("com.tencent.mm"))
                    return true;
            }
        }
        // 通过安装列表来判断
        if (pinfo == null || pinfo.isEmpty()) {
            // 获取所有已安装程序的包信息
            List<ApplicationInfo> appInfos = getPackageManager()
                    .getInstalledApplications(0);
            // This second scan through installed applications runs only when the package list was
            // null or empty.
            for (ApplicationInfo info : appInfos) {
                if (info.packageName.equals("com.tencent.mm")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Logs a Base64 SHA digest of each signing certificate of this package. If the package or the
     * algorithm is not found, nothing is logged.
     */
    public void getKeyHash() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest messageDigest;
                // The "SHA" algorithm name resolves to SHA-1 in standard Java providers.
                messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                // Base64.DEFAULT adds a line break at the end of the encoded text.
                String something = new String(Base64.encodeToString(messageDigest.digest(), Base64.DEFAULT));
                String str =  "KeyHash:" + something;
                ZLY.Log(TAG, "KeyHash:" + str);
            }
        } catch (PackageManager.NameNotFoundException e1) {
        } catch (NoSuchAlgorithmException e) {
        }
    }


    /**
     * Same check as isWeixinAvilible, for the QQ package: it scans installed packages, and scans
     * installed applications only when that list is null or empty.
     */
    public boolean isQQClientAvailable(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> pinfo = packageManager.getInstalledPackages(0);
        if (pinfo != null) {
            for (int i = 0; i < pinfo.size(); i++) {
                String pn = pinfo.get(i).packageName;
                if (pn.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        if (pinfo == null || pinfo.isEmpty()) {
            // 通过安装列表来判断
            List<ApplicationInfo> appInfos = getPackageManager()
                    .getInstalledApplications(0);
            for (ApplicationInfo info : appInfos) {
                if (info.packageName.equals("com.tencent.mobileqq")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ends the countdown thread.
        isCountDown = false;
        // Stops each task that was ever started, so callbacks do not touch views after the
        // activity is gone.
        if (getCheckCodeTask != null) TaskUtils.stop(getCheckCodeTask, TAG);
        if (loginTask != null) TaskUtils.stop(loginTask, TAG);
        if (thirdLoginTask != null) TaskUtils.stop(thirdLoginTask, TAG);
        if (getPicCodeTask != null)TaskUtils.stop(getPicCodeTask, TAG);
        //解注册事件
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        // When opened with the "destroy" tag, the back key is ignored and the screen can only
        // close by other means.
        String intentTag = getIntent().getStringExtra("tag");
        //带有"destroy"标记打开时屏蔽返回键
        if (intentTag != null && intentTag.equals("destroy")) return;
        super.onBackPressed();
    }


    /**
     * Opens RegisterAc, the same as the register_tv case in onClick.
     */
    public void registerClick(View view) {
        startActivity(new Intent(this, RegisterAc.class));
    }

    public void forgetClick(View view) {
    }
    /**
     * Shows a centred popup built from prompt_layout, which can be closed with back or an outside
     * touch. OK closes it and opens RegisterAc; cancel only closes it.
     */
    public void showPromptDialog(){
        new XPopup.Builder(this)
                .dismissOnBackPressed(true)
                .dismissOnTouchOutside(true)
                .asCustom(new CenterPopupView(this) {
                    private TextView title;
                    private TextView content;
                    private Button ok;
                    private Button cancel;

                    // Binds the popup's own views and texts. It has to run after the layout is
                    // inflated, which is why onCreate calls it.
                    private void initView(){
                        title = findViewById(R.id.title);
                        content = findViewById(R.id.content);
                        ok = findViewById(R.id.ok);
                        cancel = findViewById(R.id.cancel);
                        title.setText(getString(R.string.register_tip));
                        content.setText(getString(R.string.need_register_tip));
                        ok.setText(getString(R.string.register));
                        ok.setOnClickListener(view -> {
                            dismiss();
                            startActivity(new Intent(LoginAc.this,RegisterAc.class));
                        });
                        cancel.setOnClickListener(view -> {
                            dismiss();
                        });
                    }
                    @Override
                    protected void onCreate(){
                        initView();
                    }
                    @Override
                    protected int getImplLayoutId() {
                        return R.layout.prompt_layout;
                    }
                })
                .show();
    }


    //收到关闭登录界面的事件后延迟关闭
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginUpdateListEvent(DestoryLoginActivityBean user) {
        // Delays finish by 500 ms on a Handler. Because the subscription runs in ThreadMode.MAIN,
        // the Handler is bound to the main looper.
        new Handler().postDelayed(this::finish, 500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands the QQ SDK's result to Tencent.onActivityResultData with loginListener; without
        // this step, loginListener's methods would not run.
        Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
    }
}
