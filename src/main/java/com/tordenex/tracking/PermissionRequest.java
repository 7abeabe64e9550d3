package com.tordenex.tracking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for runtime permissions on behalf of an activity. The answer comes back in the
 * activity's onRequestPermissionsResult with the given request code.
 */
public class PermissionRequest {

	private final Activity activity;

	private final String[] permissions;

	private final int requestCode;

	private final String rationale;

	public PermissionRequest(Activity activity, String[] permissions, int requestCode,
			String rationale) {
		this.activity = activity;
		this.permissions = permissions;
		this.requestCode = requestCode;
		this.rationale = rationale;
	}

	/** True when every permission is granted. */
	public boolean hasPermission() {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Requests the permissions. When the system says the user should be told why (an earlier
	 * request was denied), the rationale is shown first and the request follows its OK.
	 */
	public void requestWithRationale() {
		boolean showRationale = false;
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
				showRationale = true;
			}
		}
		if (showRationale && rationale != null && !rationale.equals("")) {
			new AlertDialog.Builder(activity).setMessage(rationale)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							request();
						}
					}).setNegativeButton(android.R.string.cancel, null).show();
		} else {
			request();
		}
	}

	private void request() {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
}
