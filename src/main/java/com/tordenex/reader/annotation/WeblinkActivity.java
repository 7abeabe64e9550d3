package com.tordenex.reader.annotation;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.customviews.CustomLayoutKeyboardListener;
import com.taldatra.util.AppUtils;
import com.taldatra.util.NetworkUtil;
import com.tordenex.webview.WebviewActivity;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class WeblinkActivity extends AnnotationActivity {

	private EditText urlEditText;
	private ImageView previewImage, editPreviewImage, openLinkButton, editOpenLinkButton;
	private EditText labelEditText;
	private ProgressBar previewProgress, editPreviewProgress;
	private TextView urlText, labelText;
	private FrameLayout previewImageLayout, editPreviewImageLayout;
	private RelativeLayout editButtonsLayout;
	private ScrollView editScrollView;
	/**
	 * The last preview result; it is null before any load and after a failed one.
	 */
	private Bitmap previewBitmap = null;
	CustomLayoutKeyboardListener weblinkView;
	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateSaveButtonState();
		}
	};

	View.OnClickListener openLinkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onOpenLinkClicked();
		}
	};

	/**
	 * Baselines for change detection; they start empty so comparisons never see null.
	 */
	private String originalUrl = "";

	private String originalLabel = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setupContentView();
		super.onCreate(savedInstanceState);
		initWeblinkView();
	}

	/**
	 * Views are bound and fields loaded before the flip, and the layout is then fitted to the
	 * current configuration.
	 */
	private void initWeblinkView() {
		bindViews();

		if (mode.equals("create")
				|| mode.equals("edit"))
			viewFlipper.showNext();

		openLinkButton.setOnClickListener(openLinkClickListener);
		editOpenLinkButton.setOnClickListener(openLinkClickListener);
		urlText.setOnClickListener(openLinkClickListener);

		adjustLayout(getResources().getConfiguration());

	}

	/**
	 * urlText and labelText are assigned only here, yet loadDisplayFields uses them from
	 * bindViews, so this must have run before bindViews.
	 */
	public void findEditViews() {
		super.findEditViews();
		urlText = (TextView) findViewById(R.id.txtURL);
		labelText = (TextView) findViewById(R.id.txtLabel);
		editPreviewImage = (ImageView) findViewById(R.id.imgLinkURL_edt);
		editOpenLinkButton = (ImageView) findViewById(R.id.btnLink_edt);
		editPreviewImageLayout = (FrameLayout) findViewById(R.id.imgLayout_edt);
		
		editButtonsLayout = (RelativeLayout) findViewById(R.id.layoutButtons_edt);
		editScrollView = (ScrollView) findViewById(R.id.scrollView_edt);

		editPreviewProgress = (ProgressBar) findViewById(R.id.edtPrgrss);
	}

	private void bindViews() {
		urlEditText = (EditText) findViewById(R.id.edt_weblinkURL);
		labelEditText = (EditText) findViewById(R.id.edt_weblink);
		previewImage = (ImageView) findViewById(R.id.imgLinkURL);
		previewImageLayout = (FrameLayout) findViewById(R.id.imgLayout);
		weblinkView = (CustomLayoutKeyboardListener) findViewById(R.id.weblink_view);
	
		previewProgress = (ProgressBar) findViewById(R.id.prgrss);

		openLinkButton = (ImageView) findViewById(R.id.btnLink);

		setupAnnotation();

		loadDisplayFields();
		setupUrlListeners();
	}

	private void setupUrlListeners() {
		urlEditText.addTextChangedListener(textWatcher);
		labelEditText.addTextChangedListener(textWatcher);

		// Losing focus or releasing Enter loads a preview, but only for non-blank input. The Enter
		// key-up is consumed; key-down and other keys pass through.
		urlEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					String url = urlEditText.getText().toString().trim();
					if (!url.equals("")) {
						loadPreview(url);
					}
				}
			}
		});

		urlEditText.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Releasing the enter key loads the preview of the typed URL
				if((KeyEvent.KEYCODE_ENTER == keyCode) && (KeyEvent.ACTION_UP == event.getAction())) {
					String url = urlEditText.getText().toString().trim();
					if (!url.equals("")) {
						loadPreview(url);
					}
					return true;
				}
				return false;

			}
		});
	}

	/**
	 * Sets originalLabel and both edit fields; a missing "label" or "url" key throws, so the later
	 * fields are left as they were.
	 */
	private void loadEditFields() {
		if (annotation != null) {
			try {
				originalLabel = annotation.getString("label");
				urlEditText.setText(annotation.getString("url"));
				labelEditText.setText(originalLabel);
				labelEditText.setSelection(originalLabel.length());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private void loadDisplayFields() {
		if (annotation != null) {
			try {
				if (annotation.has("url")) {
					String url = annotation.getString("url");
					urlText.setText(url);
				}
				if (annotation.has("label")) {
					String label = annotation.getString("label");
					labelText.setText(label);
				}
				// originalUrl changes only when the annotation has a "url" key.
				if (annotation != null && annotation.has("url"))
					originalUrl = annotation.getString("url");

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public void onCancel() {
		super.onCancel();
	}

	/**
	 * In create mode, incomplete or invalid input cancels at once and valid input asks first. In
	 * edit mode && binds tighter than ||, so the dialog shows when both fields are filled and the
	 * label changed, or the URL changed, or editing is set; e.g. unchanged label and URL with
	 * editing false reverts to preview.
	 */
	public void onEditCancelled() {
		super.onEditCancelled();

		String label = labelEditText.getText().toString().trim();
		String url = urlEditText.getText().toString().trim();

		if (mode.equals("create")) {

			if (TextUtils.isEmpty(label) || TextUtils.isEmpty(url)
					|| !isValidUrl(url)) {
				finishCancelled();
			} else {
				showDiscardDialog();
			}

		} else if (mode.equals("edit")) {
			if (!TextUtils.isEmpty(label) && !TextUtils.isEmpty(url) && !originalLabel.equals(label)
					|| !originalUrl.equals(url) || editing) {
				showDiscardDialog();
			} else {
				revertToPreview();
			}

		}
	}

	/**
	 * Only switches the current mode's preview area to its loading state and hides the link
	 * buttons; the edit side also hides the keyboard. The URL is then passed to the mediator.
	 */
	public void loadPreview(String url) {
		if (mode.equals("create")
				|| mode.equals("edit")) {
			if (editPreviewImageLayout != null) {
				editPreviewImageLayout.setVisibility(View.VISIBLE);
				if (editPreviewProgress.getVisibility() == View.GONE)
					editPreviewProgress.setVisibility(View.VISIBLE);
				hideLinkButtons();
				hideKeyboard();
			}

		} else if (mode.equals("preview") || mode.equals("readOnly")) {
			if (previewImageLayout != null) {
				previewImageLayout.setVisibility(View.VISIBLE);
				if (previewProgress.getVisibility() == View.GONE)
					previewProgress.setVisibility(View.VISIBLE);
				hideLinkButtons();
			}
		}
		mediator.clearAnnotationsFor(url);
	}

	/**
	 * Shows an error toast, then takes the same path as a load that returned no image, which shows
	 * the placeholder.
	 */
	public void onPreviewLoadFailed() {

		AppUtils.showToast(this,
				getString(R.string.ANNOTATION_WEBLINK_ERROR_LOADING_PAGE),
				Toast.LENGTH_LONG);
		onPreviewLoaded(null);
	}

	/**
	 * Both spinners are hidden whatever the mode; the bitmap is stored even when null.
	 */
	public void onPreviewLoaded(Bitmap image) {

		previewBitmap = image;
		if (previewProgress.getVisibility() == View.VISIBLE)
			previewProgress.setVisibility(View.GONE);

		if (editPreviewProgress.getVisibility() == View.VISIBLE)
			editPreviewProgress.setVisibility(View.GONE);

		if (mode.equals("create")
				|| mode.equals("edit")) {
			if (editPreviewImageLayout != null) {
				editPreviewImageLayout.setVisibility(View.VISIBLE);
				if (image != null) {
					showPreviewImage(editPreviewImageLayout, editPreviewImage, image);
				} else {
					showPlaceholderImage(editPreviewImageLayout, editPreviewImage);
				}
			}

		} else if (mode.equals("preview") || mode.equals("readOnly")) {
			if (previewImageLayout != null) {
				previewImageLayout.setVisibility(View.VISIBLE);
				if (image != null) {
					showPreviewImage(previewImageLayout, previewImage, image);
				} else {
					showPlaceholderImage(previewImageLayout, previewImage);
				}
			}
		}

	}

	/**
	 * FIT_XY stretches the image to the view. Landscape on a screen that is not large uses a fixed
	 * width of 700 pixels, since LayoutParams take pixels; otherwise the image fills its frame.
	 */
	private void showPreviewImage(FrameLayout imageLayout, ImageView imageView, Bitmap image) {
		imageLayout.setBackground(getResources().getDrawable(
				R.drawable.textview_border));
		imageView.setImageBitmap(image);
		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		FrameLayout.LayoutParams FLP;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && !AppUtils.isLargeScreen(WeblinkActivity.this)) {
			FLP = new FrameLayout.LayoutParams(700, FrameLayout.LayoutParams.MATCH_PARENT);
		} else {
			FLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		}
		FLP.gravity = Gravity.CENTER;
		imageView.setLayoutParams(FLP);
		hideKeyboard();
	}

	/**
	 * The placeholder keeps its own size, centred on the error background.
	 */
	private void showPlaceholderImage(FrameLayout imageLayout, ImageView imageView) {

		imageLayout.setBackground(getResources().getDrawable(
				R.drawable.weblink_errorpage_baground));		
		imageView.setImageBitmap(BitmapFactory.decodeResource(
						getResources(), R.drawable.weblink_placeholder));
		
		FrameLayout.LayoutParams FLP = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		FLP.gravity = Gravity.CENTER;
		imageView.setLayoutParams(FLP);
	}

	/**
	 * Only moves buttons between VISIBLE and INVISIBLE, so they keep their layout space; a button
	 * set to GONE is left alone.
	 */
	public void showLinkButtons() {
		if (openLinkButton.getVisibility() == View.INVISIBLE)
			openLinkButton.setVisibility(View.VISIBLE);

		if (editOpenLinkButton.getVisibility() == View.INVISIBLE)
			editOpenLinkButton.setVisibility(View.VISIBLE);
	}

	public void hideLinkButtons() {
		if (openLinkButton.getVisibility() == View.VISIBLE)
			openLinkButton.setVisibility(View.INVISIBLE);

		if (editOpenLinkButton.getVisibility() == View.VISIBLE)
			editOpenLinkButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Display modes refresh the shown fields, then load the preview of the stored URL.
	 */
	public void applyReadOnlyMode() {
		super.applyReadOnlyMode();
		loadDisplayFields();
		loadPreview(originalUrl);
	}

	public void applyCreateMode() {
		super.applyCreateMode();
	}

	public void applyPreviewMode() {
		super.applyPreviewMode();
		loadDisplayFields();
		loadPreview(originalUrl);
	}

	public void applyEditMode() {
		super.applyEditMode();
		loadEditFields();
		// An empty baseline is filled from the annotation; any failure, including a null
		// annotation, is printed and the load goes ahead with the current value.
		if (originalUrl != null && originalUrl.equals(""))
			try {
				originalUrl = annotation.getString("url");
			} catch (Exception e) {
				e.printStackTrace();
			}
		loadPreview(originalUrl);
	}

	public void onSave() {
		// Any exception from building or dispatching is caught and printed, so a failed save
		// leaves the screen as it was.
		try {

			String annotationJSON = buildWeblinkJson();

			if (mode.equals("edit")) {
				try {
					updateAnnotation("weblink",new JSONObject(annotationJSON));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				applyEditedWeblink();
				hideKeyboard();
				applyPreviewMode();
			} else {
				Intent intent = new Intent();
				intent.putExtra("actionType", "save");
				// The data extra is built again from the current fields rather than reusing
				// annotationJSON.
				intent.putExtra("data", buildWeblinkJson());

				if(createPreview) {
					handleSaveResult(intent);
				} else {
					finishWithResult(intent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void applyEditedWeblink() {
		updateAnnotationFromInput();
		loadDisplayFields();
		// Replaces the prefixed URL that loadDisplayFields just read with the trimmed field text,
		// which is what updateSaveButtonState compares against.
		originalUrl = urlEditText.getText().toString().trim();

	}

	private String buildWeblinkJson() {

		JSONObject json = new JSONObject();
		String url = urlEditText.getText().toString();
		boolean flag = Pattern.matches("^(https?|http)://.*", url);

		if (!flag) {
			url = "http://" + url;
		}

		try {
			json.put("url", url);
			json.put("label", labelEditText.getText().toString());
			json.put("groups", groups);
			json.put("type", "weblink");
			if (annotation != null && annotation.has("id")) {
				json.put("id", annotation.getString("id"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	private void updateAnnotationFromInput() {

		String url = urlEditText.getText().toString();
		boolean flag = Pattern.matches("^(https?|http)://.*", url);

		if (!flag) {
			url = "http://" + url;
		}

		try {
			annotation.put("url", url);

			String text = labelEditText.getText().toString();
			annotation.put("label", text);
			annotation.put("groups", groups);
			// When an id is present, "id" and "type" are written back with their current values.
			if (annotation != null && annotation.has("id")) {
				annotation.put("id", annotation.getString("id"));
				annotation.put("type", annotation.getString("type"));
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateSaveButtonState() {

		boolean enableFlag = true;

		String label = labelEditText.getText().toString().trim();
		String urlText = urlEditText.getText().toString().trim();

		if (TextUtils.isEmpty(label) || TextUtils.isEmpty(urlText)
				|| !isValidUrl(urlText)) {
			// incomplete or invalid input: save stays disabled
		} else if ((originalLabel.equals(label) && originalUrl.equals(urlText)) && !editing) {
			// nothing changed: save stays disabled
		} else {
			enableFlag = false;
			enableView(saveButton);
			enableView(editOpenLinkButton);
		}

		if (enableFlag) {
			disableView(saveButton);
		}
	}

	/**
	 * The input is prefixed as in saving, then must match as a whole: an http or https scheme,
	 * host characters, a dot with 2 to 5 letters or slashes, then path and query characters.
	 * "example.com/a?b=1" passes; "localhost" fails for lack of a dot.
	 */
	private Boolean isValidUrl(String url) {

		boolean flag = Pattern.matches("^(https?|http)://.*", url);

		if (!flag) {
			url = "http://" + url;
		}

		String regex = "^http(s{0,1})://[a-zA-Z0-9_/\\-\\.]+\\.([A-Za-z/]{2,5})[a-zA-Z0-9_/\\&\\?\\=\\-\\.\\~\\%]*";

		return url.matches(regex);
	}

	private void onOpenLinkClicked() {
		// Network type values below 1 show a toast instead of opening the link.
		if(NetworkUtil.getNetworkType(this) < 1) {
			AppUtils.showToast(this, getString(R.string.COMMON_INTERNET_NOT_AVAILABLE), Toast.LENGTH_SHORT);
		} else {
			openLinkInWebview();
		}
	}

	private void openLinkInWebview() {
		String url = "";

		// Edit modes open what is typed now; display modes open the saved baseline.
		if (mode.equals("create")
				|| mode.equals("edit"))
			url = urlEditText.getText().toString();
		else
			url = originalUrl;
		// indexOf looks for the scheme anywhere in the string, not only at its start.
		if(url.indexOf("http://") < 0 && url.indexOf("https://") < 0)
			url = "http://"+url;
		Intent intent = new Intent(WeblinkActivity.this, WebviewActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}

	private void setupContentView() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.annotation_weblink);
	}

	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		adjustLayout(newConfig);		
	}
	
	// Screens narrower than 600dp re-apply the loaded preview image
	private void adjustLayout(Configuration config) {
		
		int currentScreenWidthDp = config.smallestScreenWidthDp;
		
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			if(currentScreenWidthDp == 600 || currentScreenWidthDp > 600) {
			} else {
				showStoredPreview();
			}
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT){
			if(currentScreenWidthDp == 600 || currentScreenWidthDp > 600) {
				
			} else {
				showStoredPreview();
			}
		}
	}

	@Override
	protected void onModeChanged(String routedActivity) {
		TextView titleTextLabel;

		if (routedActivity.equals("edit")
				|| routedActivity.equals("create"))
			titleTextLabel = titleEditText;
		else
			titleTextLabel = titleText;

		String titleTextValue;

		// Edit uses the edit title and all other modes the plain one; read-only overrides both
		// with the plain title.
		if (routedActivity.equals("edit"))
			titleTextValue = getString(R.string.ANNOTATION_WEBLINK_EDIT);
		else
			titleTextValue = getString(R.string.COMMON_WEBLINK);

		titleTextLabel
				.setText((readOnly) ? getString(R.string.COMMON_WEBLINK)
						: titleTextValue);

	}
	
	
	@Override
	public void reloadAnnotation(String data) {
		
		 final String extras = data;
			// runOnUiThread runs the refresh on the UI thread, whatever thread calls in.
			runOnUiThread(new Runnable() {			
			public void run() {
				refreshAnnotation(extras);
			}
		});
		
	}
	
	
	public void refreshAnnotation(String data) {
		
		// Only the text fields are refreshed; the preview image is not reloaded.
		super.reloadAnnotation(data);
		loadDisplayFields();
	}
	
	/**
	 * Nothing happens without a stored bitmap, so the placeholder after a failed load is not
	 * redrawn here.
	 */
	private void showStoredPreview() {
		if (previewBitmap != null) {
			if (mode.equals("create")
					|| mode.equals("edit")) {
				if (editPreviewImageLayout != null) {
					editPreviewImageLayout.setVisibility(View.VISIBLE);
					showPreviewImage(editPreviewImageLayout, editPreviewImage, previewBitmap);
				}

			} else if (mode.equals("preview") || mode.equals("readOnly")) {
				if (previewImageLayout != null) {
					previewImageLayout.setVisibility(View.VISIBLE);
					showPreviewImage(previewImageLayout, previewImage, previewBitmap);
				}
			}
		}
	}
}
