/*
 * Shows a support feedback form in a web view by POSTing three form fields, encoded in UTF-8. They
 * are the email from the user proxy, the installed version name, and the current book id from
 * SessionState sent as accesstoken.
 */
package com.tordenex.main;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.ascendlearning.ati.opereader.R;
import com.tordenex.main.service.OpenPageFacade;
import com.tordenex.main.user.Account;
import com.tordenex.main.user.UserProxy;
import com.tordenex.reader.ExtendedWebView;
import com.tordenex.tracking.SessionState;

import org.apache.http.util.EncodingUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RaiseTicketActivity extends BaseActivity
{

	private Account userInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_raise_ticket);

		ExtendedWebView myWebView = findViewById(R.id.webview);

		// Must run before getEmail below, which reads the userInfo field this call fills.
		loadUserInfo();

		String email = userInfo.getEmail();
		String appVersion = "";
		String accessToken = SessionState.getInstance().getCurrentBookId();

		try
		{
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, the version is sent as an empty string.
			appVersion = pInfo.versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		String postData = "email=" + encodeField(email) + "&appversion=" + encodeField(appVersion) + "&accesstoken=" + encodeField(accessToken);
		myWebView.postUrl("https://helpdesk.example/supportportal/feedback.php", EncodingUtils.getBytes(postData, "UTF-8"));
	}

	private void loadUserInfo()
	{
		UserProxy userProxy =
				(UserProxy) OpenPageFacade.getInstance().retrieveProxy(
						"USER_PROXY");
		userInfo = userProxy.getUserInfo();

	}

	private static String encodeField(String value)
	{
		try
		{
			// String.valueOf turns null into the text "null", and encoding follows form rules, so
			// "a b@x" becomes "a+b%40x".
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return String.valueOf(value);
		}
	}
}
