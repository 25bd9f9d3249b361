/*
 * Base for login screens. After the parent's view setup it picks the status bar icon style from
 * the inherited skinValue. It also offers a centred XPopup dialog that loads an image from a URL,
 * asks for typed text and hands the non-empty text to a callback.
 */
package com.dormerio.edifierdances.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dormerio.edifierconnect.login.OnSetPicVercodeCallback;
import com.dormerio.edifierdances.R;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.core.CenterPopupView;

/**
 * 登录 基类
 */
public abstract class LoginBaseActivity extends DefaultBaseActivity {

    private static final String TAG = "LoginDefaultBaseActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        
    }

    @Override
    protected void initViewOnCreate(Bundle savedInstanceState) {
        super.initViewOnCreate(savedInstanceState);

        // skinValue 3 or 4 passes false to changStatusIconCollor; every other value passes true.
        if(skinValue == 3 || skinValue == 4) {
            changStatusIconCollor(LoginBaseActivity.this, false);
        }else{
            changStatusIconCollor(LoginBaseActivity.this, true);

        }

    }


    public void showSetPicVercodeDialog(String imageUrl, OnSetPicVercodeCallback onClickListener) {

        XPopup.Builder builder = new XPopup.Builder(LoginBaseActivity.this);

        // Back press and outside touch also dismiss the dialog, and in those cases the callback is
        // never called.
        BasePopupView centerPopupView =
                builder.dismissOnBackPressed(true)
                        .dismissOnTouchOutside(true)
                        .asCustom(new CenterPopupView(this) {
                            private ImageView showPicVercodeIv;
                            private EditText inputPicVercodeEt;

                            @Override
                            protected int getImplLayoutId() {
                                return R.layout.dialog_set_pic_vercode;
                            }

                            @Override
                            protected void onCreate() {
                                initView();
                            }

                            private void initView() {
                                inputPicVercodeEt = findViewById(R.id.input_pic_vercode_et);
                                showPicVercodeIv = findViewById(R.id.show_pic_vercode_iv);
                                // Glide is bound to the popup view, so the image load follows that
                                // view's lifecycle.
                                Glide.with(this).load(imageUrl).dontAnimate().into(showPicVercodeIv);

                                findViewById(R.id.comfirm_btn).setOnClickListener(v -> {
                                    // Empty input shows a toast and leaves the dialog open;
                                    // otherwise the dialog is dismissed first and the callback, if
                                    // not null, receives the text.
                                    if (TextUtils.isEmpty(inputPicVercodeEt.getText().toString())) {
                                        Toast.makeText(LoginBaseActivity.this, getString(R.string.error_phone_pic_message), Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    dismiss();
                                    if (onClickListener != null) {
                                        onClickListener.onResult(inputPicVercodeEt.getText().toString());
                                    }
                                });

                                // Cancel only dismisses; the callback is not called.
                                findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dismiss();
                                    }
                                });
                            }
                        });
        centerPopupView.show();
    }
}
