/*
 * Runs one screen in three modes chosen from intent extras: binding a phone, resetting a password,
 * or registering. Tapping the get-code label checks the phone, fetches a picture captcha, shows it
 * in a dialog, then requests an SMS code using the captcha id and the typed answer; on success a
 * Handler-driven countdown locks the label. The submit button checks the phone and code, and the
 * password outside bind mode, then sends one of three requests. Each network task is kept in a
 * field so onDestroy can stop it and cancel the countdown.
 */
package com.dormerio.edifierdances.ui.login;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormerio.edifierconnect.login.OnSetPicVercodeCallback;
import com.dormerio.edifierdances.App;
import com.dormerio.edifierdances.R;
import com.dormerio.edifierdances.pojo.ConstantUtil;
import com.dormerio.edifierdances.ui.login.asynctask.IDataPopulate;
import com.dormerio.edifierdances.ui.login.asynctask.StandardJsonServiceAsyncTask;
import com.dormerio.edifierdances.ui.login.asynctask.TaskUtils;
import com.dormerio.edifierdances.ui.login.bean.LoginOrRegisterRspBean;
import com.dormerio.edifierdances.ui.login.bean.PicCodeBean;
import com.dormerio.edifierdances.ui.login.executor.GetCheckCodeExecutor;
import com.dormerio.edifierdances.ui.login.executor.GetPicCodeExector;
import com.dormerio.edifierdances.ui.login.executor.RegisterOrEditPsdExecutor;
import com.dormerio.edifierdances.ui.login.executor.SubmitLoginInfoExecutor;
import com.dormerio.edifierdances.utils.ToastUtil;
import com.dormerio.edifierdances.utils.ZLY;
import com.dormerio.edifierdances.utils.net.IExecutor;
import com.dormerio.edifierdances.utils.net.ResponseDataBean;
import com.dormerio.edifierdances.utils.net.URLConstants;
import com.google.android.material.textfield.TextInputEditText;

public class RegisterAc extends LoginBaseActivity {

    TextView tvPhoneErrorTip;//手机号错误提示
    TextInputEditText phoneEt;
    TextView tvCodeErrorTip;//验证码错误提示
    EditText vercodeEt;
    TextView tvPsdErrorTip;//密码格式错误提示
    TextInputEditText psdEt;
    TextView getVercodeTv;
    LinearLayout psdInputLlyt;
    Button registerBtn;
    ImageView hideCodeIv;
    /**
     * Seconds left on the SMS countdown; it is decremented before display, so the first label
     * shown is 59s, and it is reset to 60 when the countdown ends.
     */
    private int countDown = 60;
    private String TAG = "RegisterAc";
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that constructs the
     * activity; timeRunnable therefore edits views on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Shared by the bind, register and reset requests; only the most recent task is kept, and that
     * is the one onDestroy stops.
     */
    private StandardJsonServiceAsyncTask registerTask;
    private boolean isEditPsd = false;//true是修改密码,false是注册
    private boolean isAddData = false;//绑定手机
    private StandardJsonServiceAsyncTask getCheckCodeTask;
    private StandardJsonServiceAsyncTask getPicCodeTask;

    @Override
    protected int getContentViewResId() {

        return R.layout.activity_register;
    }
    @Override
    protected void initViewOnCreate(Bundle savedInstanceState) {
        super.initViewOnCreate(savedInstanceState);
        tvPhoneErrorTip = findViewById(R.id.tv_phone_error_tip);
        phoneEt = findViewById(R.id.phone_et);
        tvCodeErrorTip = findViewById(R.id.tv_code_error_tip);
        vercodeEt = findViewById(R.id.vercode_et);
        tvPsdErrorTip = findViewById(R.id.tv_psd_error_tip);
        psdEt = findViewById(R.id.psd_et);
        getVercodeTv = findViewById(R.id.get_vercode_tv);
        psdInputLlyt = findViewById(R.id.psd_input_llyt);
        registerBtn = findViewById(R.id.register_btn);
        hideCodeIv = findViewById(R.id.hide_code_iv);
        hideCodeIv = findViewById(R.id.hide_code_iv);
        // Read first because bind mode hides the password row and never reads the edit flag, so
        // isEditPsd stays false there and the SMS request uses account type 1.
        isAddData = getIntent().getBooleanExtra(ConstantUtil.INSTANCE.getEXTRA_IS_ADD_DATA_THIRD(), false);
        if (isAddData) {
            psdInputLlyt.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.login_way_tv)).setText(getString(R.string.bind_phone));
            registerBtn.setText(getString(R.string.submit));
        } else {
            psdInputLlyt.setVisibility(View.VISIBLE);
            isEditPsd = getIntent().getBooleanExtra(ConstantUtil.INSTANCE.getEXTRA_IS_EDITPSD(), false);
            psdEt.setHint(getString(R.string.psd_input_tip));
            if (isEditPsd) {
                registerBtn.setText(R.string.modify_pass);
                ((TextView) findViewById(R.id.login_way_tv)).setText(getString(R.string.login_forget));
            } else {
                registerBtn.setText(getString(R.string.register));
                ((TextView) findViewById(R.id.login_way_tv)).setText(getString(R.string.username_register));
            }
        }
        // Starts masked with the closed-eye icon, matching the state that onViewClick tests to
        // toggle.
        hideCodeIv.setImageResource(R.mipmap.im_eye_close);
        psdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
        getVercodeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageGetClick();
            }
        });
    }

    private void messageGetClick() {
        // Clicks are ignored unless the label shows the idle text; during the countdown it reads
        // like "42s", so repeated taps do nothing.
        if (!getVercodeTv.getText().toString().equals(getString(R.string.login_code_btn))) {
            return;
        }
        String phone = phoneEt.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || !isPhone(phone)) {
            setTextViewErrorTip(tvPhoneErrorTip, getString(R.string.error_phone));
            return;
        }
        // Blocks a second captcha request while one is pending; both the data callback and the
        // network-error callback of execGetPicCode make it clickable again.
        getVercodeTv.setClickable(false);
        execGetPicCode(phone);
    }

    /**
     * Handles the title-bar back image, which closes the screen, and the eye icon, which switches
     * the password field between masked and plain text.
     */
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.tbv_iv_left_image:
                finish();
                break;
            case R.id.hide_code_iv:
                // With an empty field the eye toggle does nothing, so the icon and the masking
                // stay in step.
                if (psdEt.getText().length() == 0) {
                    return;
                }
                // Compares against the shared singleton instances, so any other transformation
                // method counts as masked and switches to plain text.
                if (psdEt.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                    hideCodeIv.setImageResource(R.mipmap.im_eye_close);
                    psdEt.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    hideCodeIv.setImageResource(R.mipmap.im_eye_open);
                    psdEt.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
                // Puts the cursor back at the end of the text after the display mode changes.
                psdEt.setSelection(psdEt.getText().length());
                break;
        }
    }

    private void execGetVercode(String phone,String picCodeId,String picCode) {
        showWaitingPOP();
        // Type 3 is sent for a password reset and 1 for registration and for phone binding.
        int acctype = isEditPsd ? 3 : 1;
        GetCheckCodeExecutor getCheckCodeExecutor = new GetCheckCodeExecutor(phone, acctype,picCodeId,picCode);
        getCheckCodeTask = new StandardJsonServiceAsyncTask(getCheckCodeExecutor, new IDataPopulate<ResponseDataBean>() {
            @Override
            public void onData(IExecutor<ResponseDataBean> task, ResponseDataBean result) {
                disMissWaitingPOP();
                // On a null result the popup is already closed and the user sees no message.
                if (result == null) {
                    return;
                }
                if (result.isSuccess()) {
                    tvPhoneErrorTip.setVisibility(View.GONE);
                    // The countdown starts and the label is disabled; timeRunnable enables it
                    // again when the count reaches zero.
                    timeCountDown();
                    getVercodeTv.setEnabled(false);
                    ZLY.INSTANCE.showLongtimeToast(RegisterAc.this, getString(R.string.success_send_message));
                } else {
                    ZLY.INSTANCE.showLongtimeToast(RegisterAc.this, getString(R.string.error_send_message));
                }
            }
        }, this, TAG) {
            @Override
            protected void onNetworkError() {
                super.onNetworkError();
                disMissWaitingPOP();
                ZLY.INSTANCE.showShorttimeToast(RegisterAc.this, getString(R.string.text_network_exception));
            }
        };
        getCheckCodeTask.exec();
    }

    /**
     * Fetches a captcha image URL and its id; the dialog's callback passes that id and the entered
     * text, together with the phone, to execGetVercode.
     */
    public void execGetPicCode(final String phone) {
        GetPicCodeExector picCodeExector = new GetPicCodeExector();
        getPicCodeTask = new StandardJsonServiceAsyncTask(picCodeExector, new IDataPopulate<ResponseDataBean<PicCodeBean>>() {
            @Override
            public void onData(IExecutor<ResponseDataBean<PicCodeBean>> task, ResponseDataBean<PicCodeBean> result) {
                // Clickable is restored before the null guard, so a missing result cannot leave
                // the label locked.
                getVercodeTv.setClickable(true);
                if (result == null || result.getResult() == null) {
                    return;
                }
                showSetPicVercodeDialog(result.getResult().getUrl(), new OnSetPicVercodeCallback() {
                    @Override
                    public void onResult(String vercode) {
                        // The dialog callback reads the id from the same result object the dialog
                        // was opened for, so the code answers that image.
                        execGetVercode(phone,result.getResult().getId(),vercode);
                    }
                });

            }
        }, this, TAG) {
            @Override
            protected void onNetworkError() {
                super.onNetworkError();
                getVercodeTv.setClickable(true);
                ZLY.INSTANCE.showShorttimeToast(RegisterAc.this, getString(R.string.text_network_exception));
            }
        };
        getPicCodeTask.exec();
    }

    private void execBindPhone(String phone, String vercode) {
        showWaitingPOP();
        // Sends the phone and SMS code; success marks the app as logged in and closes the screen,
        // and failure shows the server's error message.
        SubmitLoginInfoExecutor executor = new SubmitLoginInfoExecutor(phone, vercode);
        registerTask = new StandardJsonServiceAsyncTask(executor, new IDataPopulate<ResponseDataBean>() {
            @Override
            public void onData(IExecutor<ResponseDataBean> task, ResponseDataBean result) {
                disMissWaitingPOP();
                if (result == null) {
                    return;
                }
                if (result.isSuccess()) {
                    App.isLogin = true;
                    RegisterAc.this.finish();
                } else {
                    ToastUtil.showMessageLong(RegisterAc.this,result.getErrormsg());
                }
            }
        }, this, TAG) {
            @Override
            protected void onNetworkError() {
                super.onNetworkError();
                disMissWaitingPOP();
                ZLY.INSTANCE.showShorttimeToast(RegisterAc.this, getString(R.string.text_network_exception));
            }
        };
        registerTask.exec();
    }

    private void timeCountDown() {
        // A zero delay makes the first tick run on the next pass of the looper, so the label
        // changes to 59s almost at once.
        handler.postDelayed(timeRunnable, 0);
    }

    private Runnable timeRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace: 60 becomes 59 and "59s" is shown, then the runnable repeats every second;
            // when 1 becomes 0 the idle text comes back, the label is enabled and the count is
            // reset to 60.
            countDown--;
            if (countDown > 0) {
                getVercodeTv.setText(countDown + "s");
                handler.postDelayed(this, 1000);
            } else {
                getVercodeTv.setEnabled(true);
                getVercodeTv.setText(R.string.login_code_btn);
                countDown = 60;
                // The runnable is not reposted on this branch, so the ticks stop here.
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Checks run in order: phone, then SMS code, then the mode; each failure shows its tip and
     * stops, and each pass hides the tip it owns.
     */
    public void registerClick(View view) {
        String phone = phoneEt.getText().toString().trim();
        String vercode = vercodeEt.getText().toString().trim();
        String password = psdEt.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || !isPhone(phone)) {
            setTextViewErrorTip(tvPhoneErrorTip, getString(R.string.error_phone));
            return;
        }
        tvPhoneErrorTip.setVisibility(View.GONE);
        if (TextUtils.isEmpty(vercode)) {
            setTextViewErrorTip(tvCodeErrorTip, getString(R.string.error_phone_message));
            return;
        }
        tvCodeErrorTip.setVisibility(View.GONE);
        // Bind mode skips every password check because its password row is hidden.
        if (isAddData) {
            execBindPhone(phone, vercode);
        } else {
            if (isEditPsd) {
                if (TextUtils.isEmpty(password)) {
                    setTextViewErrorTip(tvPsdErrorTip, getString(R.string.error_register4));
                    return;
                }
                tvPsdErrorTip.setVisibility(View.GONE);
                // This check runs before the pattern test, so its tip is the one shown when both
                // would fail.
                if (isSpecialChar(password)) {
                    setTextViewErrorTip(tvPsdErrorTip, getString(R.string.error_3_pw));
                    return;
                }
                // The pattern accepts 6 to 16 letters and digits and rejects text that is only
                // digits, only letters, only digits and lowercase, or only digits and uppercase,
                // so one digit, one lowercase and one uppercase letter are needed: "Abc123"
                // passes, while "abc123" and "Abcdef" fail.
                if (!password.matches("^(?![0-9]+$)(?![a-zA-Z]+$)(?![0-9a-z]+$)(?![0-9A-Z]+$)[0-9A-Za-z]{6,16}$")) {
                    setTextViewErrorTip(tvPsdErrorTip, getString(R.string.error_pw));
                    return;
                }
                execEditPsd(phone, vercode, password);
            } else {
                if (TextUtils.isEmpty(password)) {
                    setTextViewErrorTip(tvPsdErrorTip, getString(R.string.error_register4));
                    return;
                }
                tvPsdErrorTip.setVisibility(View.GONE);
                if (isSpecialChar(password)) {
                    setTextViewErrorTip(tvPsdErrorTip, getString(R.string.error_3_pw));
                    return;
                }
                // Same password rules as the reset branch; only the request sent afterwards
                // differs.
                if (!password.matches("^(?![0-9]+$)(?![a-zA-Z]+$)(?![0-9a-z]+$)(?![0-9A-Z]+$)[0-9A-Za-z]{6,16}$")) {
                    setTextViewErrorTip(tvPsdErrorTip, getString(R.string.error_pw));
                    return;
                }
                execRegister(phone, vercode, password);
            }
        }
    }

    private void execRegister(String phone, String vercode, String password) {
        showWaitingPOP();
        // Registration and reset use the same executor class and differ only in the URL constant
        // passed in.
        RegisterOrEditPsdExecutor registerOrEditPsdExecutor = new RegisterOrEditPsdExecutor(URLConstants.accountRegister_URL, phone, vercode, password);
        registerTask = new StandardJsonServiceAsyncTask(registerOrEditPsdExecutor, new IDataPopulate<ResponseDataBean>() {
            @Override
            public void onData(IExecutor<ResponseDataBean> task, ResponseDataBean result) {
                disMissWaitingPOP();
                if (result == null) {
                    return;
                }
                if (result.isSuccess()) {
                    if (result != null) {
                        finish();
                    }
                } else {
                    // A failed registration shows the error text that came back from the server.
                    ZLY.INSTANCE.showLongtimeToast(RegisterAc.this, result.getErrormsg());
                }
            }
        }, this, TAG) {
            @Override
            protected void onNetworkError() {
                super.onNetworkError();
                disMissWaitingPOP();
                ZLY.INSTANCE.showShorttimeToast(RegisterAc.this, getString(R.string.text_network_exception));
            }
        };
        registerTask.exec();
    }

    private void execEditPsd(String phone, String vercode, String password) {
        showWaitingPOP();
        RegisterOrEditPsdExecutor registerOrEditPsdExecutor = new RegisterOrEditPsdExecutor(URLConstants.resetPasswd_URL, phone, vercode, password);
        // A reset shows fixed success or failure strings rather than any server message, and
        // closes the screen only on success.
        registerTask = new StandardJsonServiceAsyncTask(registerOrEditPsdExecutor, new IDataPopulate<ResponseDataBean<LoginOrRegisterRspBean>>() {
            @Override
            public void onData(IExecutor<ResponseDataBean<LoginOrRegisterRspBean>> task, ResponseDataBean<LoginOrRegisterRspBean> result) {
                disMissWaitingPOP();
                if (result == null) {
                    return;
                }
                if (result.isSuccess()) {
                    ZLY.INSTANCE.showLongtimeToast(RegisterAc.this, getString(R.string.set_success));
                    RegisterAc.this.finish();
                } else {
                    ZLY.INSTANCE.showLongtimeToast(RegisterAc.this, getString(R.string.set_failure));
                }
            }
        }, this, TAG) {
            @Override
            protected void onNetworkError() {
                super.onNetworkError();
                disMissWaitingPOP();
                ZLY.INSTANCE.showShorttimeToast(RegisterAc.this, getString(R.string.text_network_exception));
            }
        };
        registerTask.exec();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(timeRunnable);
        if (registerTask != null) {
            TaskUtils.stop(registerTask, TAG);
        }
        if (getCheckCodeTask != null) {
            TaskUtils.stop(getCheckCodeTask, TAG);
        }
        if (getPicCodeTask != null) {
            TaskUtils.stop(getPicCodeTask, TAG);
        }
    }

}
