/*
 * Parses deep-link JSON into a DeeplinkData and runs the network steps of deep linking: an SSO
 * login against the login endpoint, a check that the link's user is the signed-in one, and invite
 * validation. setSsoParams must come before g_, which loads ssoParams into a fresh DeeplinkData
 * that getDeeplinkingData returns. AsyncTask callbacks call b and v on the main thread with names
 * such as showToastForSSOLogin, LOGIN_FAILED, launchLibrary and removeBookshelf, which the
 * mediator lists.
 */
package com.tordenex.datascheme.proxy;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.taldatra.http.HttpClient2;
import com.taldatra.util.AppUtils;
import com.tordenex.datascheme.DeeplinkData;
import com.tordenex.main.config.ApiUrls;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.UserProxy;

import org.a.a.a.b.h;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSchemeProxy extends org.a.a.a.c.e.a_2 implements h{
	private UserProxy userProxy;
	private DeeplinkData deeplinkingData;
	private org.a.a.a.c.b.a_2 facade = OpenPageFacade.getInstance();
	/**
	 * Read only in g_, so a later setSsoParams changes nothing until g_ runs again.
	 */
	JSONObject ssoParams;
	public DataSchemeProxy(String proxyName) {
		super(proxyName);
	}
	
	@Override
	public void g_(){
		super.g_();
		if(facade.h("USER_PROXY")){
			userProxy = (UserProxy) facade.k("USER_PROXY");
		}
		deeplinkingData = new DeeplinkData();
		deeplinkingData.load(ssoParams);
	}
	
	public void setSsoParams(JSONObject ssoParams){
		this.ssoParams = ssoParams;
	}
	
	public DeeplinkData getDeeplinkingData(){
		return deeplinkingData;
	}
	
	public void loginWithSso(Activity activity){
		Log.d("Deeplinking","---SSO Login---");
		// The instance initializer builds the request JSON on the calling thread when the task is
		// created; only the POST and the parsing run in the background.
		new AsyncTask<Void, Void, Void>(){
			JSONObject result = null;
			JSONObject params;
			{
				params = buildSsoParams(activity);
			}
			@Override
			protected Void doInBackground(Void... arg0) {
				HttpClient2 httpClient = new HttpClient2();
				try{
					String paramValue = ((JSONObject)params).toString();
					Log.d("deeplinking","ssoParameterForRequest");
					String response = httpClient.post(ApiUrls.baseUrl+"/user/login/", paramValue, null);
					// Keeps the text from the first '{' to the last '}' inclusive, so
					// 'ok{"name":"x"}\n' yields {"name":"x"}. A response with no braces makes
					// substring throw, which leaves result null.
					result = new JSONObject(response.substring(response.indexOf("{"), response.lastIndexOf("}")+1));
				}catch(Exception e){
					e.printStackTrace();
					// onPostExecute reports the failure (LOGIN_FAILED) on the main thread.
					result = null;
				}
				return null;
			};
			@Override
			protected void onPostExecute(Void result){
				// userProxy is looked up again here instead of relying on the one set in g_.
				userProxy = (UserProxy) facade.k("USER_PROXY");
				if(this.result != null){
					Log.d("reader","deeplink::login response received");
					userProxy.handleLoginResponse(this.result);
					// A response without name counts as a failed login, even though
					// handleLoginResponse has already received it.
					if(this.result.has("name")){
						try {
							b("showToastForSSOLogin", this.result.getString("name"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else {
						b("LOGIN_FAILED","1");
					}
				}else{
					b("LOGIN_FAILED","1");
				}
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * Example: link user "42" and signed-in id "42" gives launchLibrary. Id "7" gives
	 * removeBookshelf, USER_LOGGED_OUT with true, and a fresh SSO login as the link's user. A link
	 * with no user also gives launchLibrary.
	 */
	public void checkLoggedInUser(Activity activity){
		String sideLoadedUserId = deeplinkingData.getUser();
		if(sideLoadedUserId != null){
			userProxy = (UserProxy) facade.k("USER_PROXY");
			if(userProxy.getUserInfo().getId().equals(sideLoadedUserId)){
				v("launchLibrary");
			}else{
				v("removeBookshelf");
				b("USER_LOGGED_OUT", true);
				loginWithSso(activity);
			}
		}else{
			v("launchLibrary");
		}
	}
	
	/**
	 * Android's JSONObject.put removes a key whose value is null, so a link without a user leaves
	 * userId out. accessToken and oneTimePassCode are each added only when present, so either or
	 * both may be sent.
	 */
	private JSONObject buildSsoParams(Activity activity){
		JSONObject ssoParameters = new JSONObject();
		try{
			String deviceId = this.deeplinkingData.getDeviceId();
			Boolean tablet = this.deeplinkingData.isTablet();
			ssoParameters.put("userId", deeplinkingData.getUser());
			if(deeplinkingData.getAccessToken()!=null){
				ssoParameters.put("accessToken",deeplinkingData.getAccessToken());
			}
			if(deeplinkingData.getOneTimePassCode()!=null){
				ssoParameters.put("oneTimePassCode",deeplinkingData.getOneTimePassCode());
			}
			ssoParameters.put("authenticationMode","3");
			ssoParameters.put("deviceId",deviceId);
			ssoParameters.put("deviceInfo",buildDeviceInfo(deviceId,tablet));
		}catch(JSONException e){
			e.printStackTrace();
		}
		return ssoParameters;
	}
	
	/**
	 * Device model and OS version come from AppUtils; an exception leaves a partly filled object.
	 */
	private JSONObject buildDeviceInfo(String deviceId,boolean tablet){
		JSONObject deviceInfo = new JSONObject();
		try{
			deviceInfo.put("id", deviceId);
			deviceInfo.put("name", AppUtils.getInstance().getDeviceModel());
			deviceInfo.put("userAgent", "Android " + AppUtils.getInstance().getOsVersion());
			deviceInfo.put("tablet", tablet);
		}catch(Exception e){
			e.printStackTrace();
		}
		return deviceInfo;
	}

	/**
	 * A failed GET leaves response null, which handleValidateResponse treats as invalid, so
	 * validate_invite_unsuccessfull follows.
	 */
	public void validateInvite(final String inviteCode){
		new AsyncTask<Void, Void, String>(){
			@Override
			protected String doInBackground(Void... arg0) {
				HttpClient2 httpClient = new HttpClient2();
				String response = null;
				try{
					response = httpClient.get(ApiUrls.inviteUrl(inviteCode));
				}catch(Exception e){
					e.printStackTrace();
				}
				return response;
			};
			@Override
			protected void onPostExecute(String response){
				if(handleValidateResponse(response)){
					v("successfullyValidateInvite");
				}else{
					v("validate_invite_unsuccessfull");
				}
				super.onPostExecute(response);
			}
		}.execute();
	} 
	
	/**
	 * Returns true only for a non-blank JSON body without an error key, after its fields are
	 * copied into deeplinkingData. With an error key, the code and message go to facade.a under
	 * INITIALIZE_EXCEPTION_HANLDER, the name the mediator registers its ErrorCodeHandler under.
	 * Unparseable text returns false.
	 */
	protected boolean handleValidateResponse(String response){
		if(response != null && response.trim().length()>0){
			try{
				JSONObject responseObj = new JSONObject(response);
				if(responseObj.has("error")){
					String errorCode = responseObj.optString("error");
					facade.a("INITIALIZE_EXCEPTION_HANLDER", errorCode, responseObj.optString("message"));
					return false;
				}else{
					applyDeeplinkParams(responseObj);
					return true;
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * optString gives "" for a missing bookId or groupId. A missing hasSubscription reads as
	 * false, which selects redeemScreen; true selects myGroupsActivity.
	 */
	private void applyDeeplinkParams(JSONObject responseObject){
		deeplinkingData.setBookId(responseObject.optString("bookId"));
		deeplinkingData.setGroupId(responseObject.optString("groupId"));
		boolean hasSubscription = responseObject.optBoolean("hasSubscription");
		deeplinkingData.setScreenName(hasSubscription ? "myGroupsActivity" : "redeemScreen");
	}
}
