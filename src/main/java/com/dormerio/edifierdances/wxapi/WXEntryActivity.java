/*
 * Handles WeChat SDK callbacks and turns a successful WeChat authorization into an app login.
 * onCreate and onNewIntent hand the incoming intent to the SDK, which calls back onReq or onResp
 * on this activity. For an OK authorization response, onResp starts a first async task with the
 * returned code. That task's result feeds a second task that sends the openid, unionid and access
 * token to the third-party login. Shared preferences, the App login flags and an EventBus event
 * carry the outcome, and the two task fields let onDestroy stop whichever tasks were started.
 */
package com.dormerio.edifierdances.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.dormerio.edifierdances.App;
import com.dormerio.edifierdances.R;
import com.dormerio.edifierdances.pojo.ConstantUtil;
import com.dormerio.edifierdances.ui.login.RegisterAc;
import com.dormerio.edifierdances.ui.login.asynctask.IDataPopulate;
import com.dormerio.edifierdances.ui.login.asynctask.StandardJsonServiceAsyncTask;
import com.dormerio.edifierdances.ui.login.asynctask.TaskUtils;
import com.dormerio.edifierdances.ui.login.bean.DestoryLoginActivityBean;
import com.dormerio.edifierdances.ui.login.bean.ThirdLoginRsqBean;
import com.dormerio.edifierdances.ui.login.executor.GetWechatLoginInfoExecutor;
import com.dormerio.edifierdances.ui.login.executor.ThirdLoginExecutor;
import com.dormerio.edifierdances.utils.AuthInfo;
import com.dormerio.edifierdances.utils.SharedPreferencesManger;
import com.dormerio.edifierdances.utils.ZLY;
import com.dormerio.edifierdances.utils.net.IExecutor;
import com.dormerio.edifierdances.utils.net.ResponseDataBean;
import com.aldatix.smart_purifier.model.ThirdLoginBean;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.greenrobot.eventbus.EventBus;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{
	private  static final String TAG = "WXEntryActivity";
	private IWXAPI mWeixinAPI;
	private StandardJsonServiceAsyncTask getLoginInfoTask;
	private StandardJsonServiceAsyncTask thirdLoginTask ;
	private PopupWindow popupWindow;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.w(TAG,"onCreate");
		mWeixinAPI = WXAPIFactory.createWXAPI(this,AuthInfo.INSTANCE.getWECHAT_ID(), true);
		mWeixinAPI.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Log.w(TAG,"onNewIntent");
		// Replacing the stored intent keeps getIntent() in step with the callback being handled
		// now.
		setIntent(intent);
		mWeixinAPI.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
		Log.w(TAG,"onReq");
		baseReq.getType();
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Log.w(TAG,"onResp:");
		// Any error code not listed here just closes the activity without a message.
		switch(baseResp.errCode){
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				/*授权被拒绝*/
				ZLY.INSTANCE.showShorttimeToast(WXEntryActivity.this, getString(R.string.authorization_failure));
				Log.w(TAG,"ERR_AUTH_DENIED");
				finish();
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				/*用户取消*/
				Log.w(TAG,"ERR_USER_CANCEL");
				ZLY.INSTANCE.showShorttimeToast(WXEntryActivity.this, getString(R.string.authorization_cancel));
				finish();
				break;
			case BaseResp.ErrCode.ERR_OK:
				Log.w(TAG,"ERR_OK");
				// finish() only schedules closing, so the flag is reset and the auth check below
				// still runs in the same call.
				if (App.isWechatShare){
					finish();
					App.isWechatShare = false;
				}
				// only authorization responses carry a login code
				if (baseResp instanceof SendAuth.Resp){
					SendAuth.Resp authResp = (SendAuth.Resp) baseResp;
					// The activity stays open on this path; only the login task's callbacks close
					// it.
					getAccess_token(authResp.code);
				}
				break;
			default:
				finish();
				break;
		}
	}

	private void getAccess_token(String code){
		Log.w(TAG,"getAccess_token code:"+code);
		GetWechatLoginInfoExecutor getLoginInfoExecutor = new GetWechatLoginInfoExecutor(code);
		// Kept in a field so onDestroy can stop it if the activity goes away mid-request.
		getLoginInfoTask = new StandardJsonServiceAsyncTask<>(getLoginInfoExecutor,new IDataPopulate<ThirdLoginBean>(){

			@Override
			public void onData(IExecutor<ThirdLoginBean> executor, ThirdLoginBean loginBean) {
				  // A null result ends the chain here: no waiting popup is shown and no login
				  // request is made.
				  if (loginBean == null){
				  	  return;
				  }
				Log.w(TAG,"getImageUrl:"+loginBean.getImageUrl());
				SharedPreferencesManger.putString("via",loginBean.getImageUrl());
				// Shown before the second request starts; it is dismissed in that request's data
				// callback or network-error callback.
				showWaitingPOP();
			  execThirdLogin("Weixin",loginBean);
		  }
		}, this, TAG);
		getLoginInfoTask.exec();
	}

	public void showWaitingPOP() {
		// Guards against stacking a second popup on top of one already showing.
		if (popupWindow != null && popupWindow.isShowing()) return;
		View contentView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.pop_waiting, null);
		// A square a quarter of the window's width, e.g. a 1080-pixel-wide window gives a 270 by
		// 270 popup.
		int width = getWindow().getDecorView().getWidth() / 4;
		popupWindow = new PopupWindow(contentView, width, width,true);
		popupWindow.setOutsideTouchable(false);
		popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	public void disMissWaitingPOP() {
		if (popupWindow != null && popupWindow.isShowing()) {
			// Posting the dismiss keeps it on the UI thread whichever thread the caller is on.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					popupWindow.dismiss();
				}
			});
		}
	}
	/**
	 * 第三方接口
	 */
	private void execThirdLogin(String loginMethodName,final ThirdLoginBean thirdLoginBean) {
		Log.w(TAG,"loginBean:"+thirdLoginBean);
		ThirdLoginExecutor thirdLoginExecutor = new ThirdLoginExecutor(loginMethodName,thirdLoginBean.getOpenid(), thirdLoginBean.getUnionid(), thirdLoginBean.getAccessToken());
		thirdLoginTask = new StandardJsonServiceAsyncTask(thirdLoginExecutor, new IDataPopulate<ResponseDataBean<ThirdLoginRsqBean>>() {
			@Override
			public void onData(IExecutor<ResponseDataBean<ThirdLoginRsqBean>> executor, ResponseDataBean<ThirdLoginRsqBean> result) {
				// Dismissed before the null check, so the popup never stays up after a null
				// result.
				disMissWaitingPOP();
				if (result == null) {
					return;
				}
				ZLY.Log(TAG, "result: " + String.valueOf(result.getResult()));
				// The openid is saved as "id" before the success check, so a failed login also
				// overwrites it.
				SharedPreferencesManger.putString("id", thirdLoginBean.getOpenid());
				if (result.isSuccess()&&result.getResult()!=null){
					SharedPreferencesManger.putString("token",result.getResult().getToken());
					// A value of 1 sends the user to registration with the third-party flag set
					// and the WeChat name saved. Any other value uses the server's nickname, marks
					// the app logged in and posts a DestoryLoginActivityBean event to subscribers.
					if (result.getResult().getAdditional() ==1){
						SharedPreferencesManger.putString("name", thirdLoginBean.getName());
						Intent intent =new Intent(WXEntryActivity.this,RegisterAc.class);
						intent.putExtra(ConstantUtil.INSTANCE.getEXTRA_IS_ADD_DATA_THIRD(),true);
						startActivity(intent);
						finish();
					}else {
						SharedPreferencesManger.putString("name", result.getResult().getNickname());
						App.isLogin = true;
						ZLY.INSTANCE.showLongtimeToast(WXEntryActivity.this, getString(R.string.success_login));
						EventBus.getDefault().post(new DestoryLoginActivityBean());
						finish();
					}
				}else{
					ZLY.INSTANCE.showLongtimeToast(WXEntryActivity.this,getString(R.string.failure_login));
					finish();
				}
			}
		},this,TAG,false){
			@Override
			protected void onNetworkError() {
				super.onNetworkError();
				disMissWaitingPOP();
				ZLY.INSTANCE.showShorttimeToast(WXEntryActivity.this, getString(R.string.text_network_exception));
			}
		};
		thirdLoginTask.exec();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Either task may be null if its stage was never reached, for example after a denied or
		// cancelled authorization.
		if (getLoginInfoTask != null) {
			TaskUtils.stop(getLoginInfoTask, TAG);
		}
		if (thirdLoginTask != null) {
			TaskUtils.stop(thirdLoginTask, TAG);
		}
	}
}
