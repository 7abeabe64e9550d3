/*
 * Records, plays back and edits a voice annotation kept as an MPEG-4 file in the device's
 * recordings folder. In create mode the recorder writes straight to the saved file path. In edit
 * mode it writes to a temp file, which onSave renames over the saved file and which cancelling or
 * deleting removes. preparePlayer rebuilds the MediaPlayer after each recording or stop, and the
 * one java.util.Timer field drives the seek bar and time text once a second for either recording
 * or playback. The annotation's download status, read from the mediator's AudioTrack and pushed
 * through the Observer callback, decides which play, record and download buttons are usable, for
 * whichever of the two view sets the mode string selects.
 */
package com.tordenex.reader.annotation;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.util.AppUtils;
import com.tordenex.main.AppState;
import com.tordenex.reader.annotation.model.AudioTrack;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.PermissionRequest;
import com.tordenex.tracking.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the recorder for the max-duration event, to both seek bars for user seeks, and to the
 * AudioTrack as an Observer for download status changes.
 */
@TargetApi(16)
public class VoiceAnnotationActivity extends AnnotationActivity
		implements MediaRecorder.OnInfoListener, SeekBar.OnSeekBarChangeListener,Observer {

	/**
	 * Annotation id, used as the key for mediator.findAnnotation and as the base name of the saved
	 * recording file.
	 */
	private String id;
	private String label;
	/**
	 * Written into the saved JSON. It gets a fresh random UUID on create and whenever
	 * commitTempFile replaces the saved file.
	 */
	private String audioId;
	private MediaRecorder recorder;
	private MediaPlayer mediaPlayer;
	private SeekBar voiceSeekBar,editSeekBar;
	private ImageButton playButton, recordButton, stopButton, downloadButton, downloadingButton, downloadQueuedButton,
			editPlayButton, editStopButton, editDownloadButton, editDownloadingButton, editDownloadQueuedButton;

	private String recordingsDir,savedFilePath;
	private Timer timer = null;
	/**
	 * 180000 ms is three minutes. It is the recorder's limit and the seek bar maximum while
	 * recording, and preparePlayer caps durationSeconds at 180 to match.
	 */
	private final int maxDurationMs = 180000;
	private TextView timerText,editTimerText, labelText;
	/**
	 * Only STATE_RECORDING and STATE_PAUSED are ever tested. Recording keeps label edits from
	 * re-checking the save button, and paused keeps a user seek from restarting playback.
	 */
	private int state = 0;
	private final int STATE_IDLE = 0;
	private final int STATE_RECORDING = 1;
	private final int STATE_PAUSED = 2;
	private RelativeLayout container;
	/**
	 * Rounded length of the current file, capped at 180. It sets the seek bar maximum and the time
	 * text, and it is saved as "length".
	 */
	private int durationSeconds = 0;
	private EditText editText;
	/**
	 * Milliseconds at which playback resumes. Pausing, seeking and resetting update it.
	 */
	private int playPosition = 0;
	/**
	 * onViewReset enables save only once this is true. It is set when an existing annotation is
	 * loaded or a recording stops.
	 */
	private Boolean dataLoaded = false;
	/**
	 * Stays empty until openGroupPicker or applyEditMode sets it, and deleteTempFile skips an
	 * empty path.
	 */
	private String tempFilePath = "";
	/**
	 * Set after recording in edit mode. preparePlayer then plays the temp file, and it counts as a
	 * change for the save and discard checks.
	 */
	private Boolean useTempFile = false;
	private Boolean timerStarted = false;
	/**
	 * Values 0 to 3 as handled in updateDownloadUi: 0 shows the download button, 1 the queued one,
	 * 2 the downloading one, and 3 hides them all and enables playback.
	 */
	private int downloadStatus = 0;
	private PermissionRequest permissionRequest;
	/**
	 * Requested with code 22, which onRequestPermissionsResult matches.
	 */
	private String[] permissions = new String[] { Manifest.permission.RECORD_AUDIO };

	@Override
	protected void onCreate(Bundle bundle) {
		// Any exception during setup is logged and the activity finishes.
		try {

			// The content view is set before super.onCreate so the no-title window feature is
			// requested before any content is added, and the layout exists when the parent's setup
			// runs.
			setupLayout();
			super.onCreate(bundle);
			// Create and edit show the flipper's next child, the edit view set.
			if (mode.equals("create") || mode.equals("edit")) {
				viewFlipper.showNext();
			}

			recordingsDir = StoragePaths.getInstance().getFolderPath(AppState.deviceId) + "/recordings/";
			File folder = new File(recordingsDir);
			// mkdir creates only the last folder level, so the device folder must already exist.
			if (!folder.exists()) {
				folder.mkdir();
			}

			findViews();
			setClickListeners();

			// Outside create mode, this subscribes to the AudioTrack so download status changes
			// reach update().
			if (!currentMode.equals("create")) {
				startEdit();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	/**
	 * Reads the status from the mediator's AudioTrack. It returns 0 when no track is found, which
	 * callers treat as not downloaded.
	 */
	private int registerForEvents() {

		AudioTrack recording = (AudioTrack) mediator.findAnnotation(id);
		if (recording != null) {
			downloadStatus = recording.getDownloadStatus();
			return downloadStatus;
		}
		return 0;
	}

	@Override
	protected void onPause() {

		// Playback is stopped and a fresh player prepared, so on return play starts again from
		// zero. A stopped MediaPlayer cannot be started without preparing again.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				resetPlayback();
				preparePlayer();
			}
		}

		super.onPause();
	}

	private void findViews() {

		playButton = (ImageButton) findViewById(R.id.btn_play);
		recordButton = (ImageButton) findViewById(R.id.btn_record);
		voiceSeekBar = (SeekBar) findViewById(R.id.seekbar_voice_annotation);
		timerText = (TextView) findViewById(R.id.txt_timer);
		stopButton = (ImageButton) findViewById(R.id.btn_stop);
		// Stays disabled until togglePlayback enables it.
		voiceSeekBar.setEnabled(false);

		labelText = (TextView) findViewById(R.id.txtLabel);

		downloadButton = (ImageButton) findViewById(R.id.btn_download);
		downloadingButton = (ImageButton) findViewById(R.id.btn_downloading);
		downloadQueuedButton = (ImageButton) findViewById(R.id.btn_downloadInQueue);

		container = (RelativeLayout) findViewById(R.id.voiceAnnotation_edt);
		bindAnnotationData();
	}

	/**
	 * Routes the preview-side buttons to this activity's onClick and its seek bar to
	 * onProgressChanged.
	 */
	private void bindAnnotationData() {

		playButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		stopButton.setOnClickListener(this);

		downloadButton.setOnClickListener(this);
		downloadingButton.setOnClickListener(this);
		downloadQueuedButton.setOnClickListener(this);

		voiceSeekBar.setOnSeekBarChangeListener(this);

	}

	@Override
	public void findEditViews() {

		// The edit-side views are looked up after the parent's own lookups, then wired by
		// bindTimestamp.
		super.findEditViews();
		editPlayButton = (ImageButton) findViewById(R.id.btn_play_edt);
		editSeekBar = (SeekBar) findViewById(R.id.seekbar_voice_annotation_edt);
		editTimerText = (TextView) findViewById(R.id.txt_timer_edt);
		editStopButton = (ImageButton) findViewById(R.id.btn_stop_edt);
		editSeekBar.setEnabled(false);

		editText = (EditText) findViewById(R.id.edt_voice_annotation);

		editDownloadButton = (ImageButton) findViewById(R.id.btn_download_edt);
		editDownloadingButton = (ImageButton) findViewById(R.id.btn_downloading_edt);
		editDownloadQueuedButton = (ImageButton) findViewById(R.id.btn_downloadInQueue_edt);
		bindTimestamp();
	}

	private void bindTimestamp() {

		// Each keystroke re-checks whether save can be enabled.
		editText.addTextChangedListener(textWatcher);

		editPlayButton.setOnClickListener(this);
		editStopButton.setOnClickListener(this);
		editSeekBar.setOnSeekBarChangeListener(this);
		editDownloadButton.setOnClickListener(this);
		editDownloadingButton.setOnClickListener(this);
		editDownloadQueuedButton.setOnClickListener(this);

	}

	private void setClickListeners() {

		// Stop and save begin disabled, and onViewReset later enables save.
		setupAnnotation();
		disableView(stopButton);
		disableView(saveButton);
	}

	@Override
	public void applyReadOnlyMode() {

		super.applyReadOnlyMode();
		// Read-only mode disables the label and record button, then loads data the same way
		// preview does.
		editText.setEnabled(false);
		disableView(recordButton);
		openGroupPicker();
	}

	@Override
	public void applyCreateMode() {

		super.applyCreateMode();

		// Create mode gets fresh UUIDs for the annotation and the audio. Because the file is named
		// after the id, the recording goes directly to the saved path.
		id = UUID.randomUUID().toString();
		audioId = UUID.randomUUID().toString();
		savedFilePath = recordingsDir + this.id + Constants.mp4Extension;
		showEditTime(getString(R.string.ANNOTATION_VOICE_START_TIME) 
				+ " / " +  getString(R.string.ANNOTATION_VOICE_TOTAL_RECORDING_TIME));

		disableView(editPlayButton);
		disableView(editStopButton);

		// Skipped when readOnly is set.
		enableRecordButton();

	}

	@Override
	public void applyPreviewMode() {

		super.applyPreviewMode();
		openGroupPicker();

	}

	/**
	 * Loads id, audioId and label from the annotation JSON, builds the saved path and a new random
	 * temp path, and rewinds any existing player. It then reads the download status and updates
	 * the buttons. A missing key throws JSONException and skips every later step, including the
	 * download UI.
	 */
	private void openGroupPicker() {
		try {
			dataLoaded = true;
			id = annotation.getString("id");
			savedFilePath = recordingsDir + this.id + Constants.mp4Extension;
			this.audioId = annotation.getString("audioId");
			String tempId = UUID.randomUUID().toString();
			this.tempFilePath = recordingsDir + tempId + Constants.mp4Extension;
			this.label = annotation.getString("label");
			labelText.setText(this.label);

			// The player exists only after preparePlayer has run, for example on a reload after a
			// previous load.
			if (mediaPlayer != null) {
				showPreviewTime(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
				state = STATE_IDLE;
				playPosition = 0;
				resetPlayback();
				if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
			}

			downloadStatus = registerForEvents();
			// Status 0 warns that the audio is not on the device yet.
			if (downloadStatus == 0) {
				AppUtils.showToast(this, 
						getResources().getString(R.string.VOICE_ANNOTATION_NOT_DOWNLOADED), Toast.LENGTH_LONG);
			}
			updateDownloadUi(downloadStatus);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void applyEditMode() {

		super.applyEditMode();
		dataLoaded = true;

		try {
			// Only missing values are read. Switching from preview therefore keeps the id, label
			// and paths that openGroupPicker already set.
			if (this.id == null) {
				this.id = annotation.getString("id");
			}
			if (this.audioId == null) {
				this.audioId = annotation.getString("audioId");
			}
			// An empty label counts as missing.
			if (this.label == null || this.label.equals("")) {
				this.label = annotation.getString("label");
			}

			if (this.savedFilePath == null || this.savedFilePath.equals("")) {
				this.savedFilePath = recordingsDir + this.id + Constants.mp4Extension;
			}

			if (this.tempFilePath == null || this.tempFilePath.equals("")) {
				String tempId = UUID.randomUUID().toString();
				this.tempFilePath = recordingsDir + tempId + Constants.mp4Extension;
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (this.label != null) {
			editText.setText(this.label);
			// Places the cursor at the end of the label.
			editText.setSelection(this.label.length());

		}
		container.setBackgroundColor(getResources().getColor(R.color.white));

		if (mediaPlayer != null) {
			showEditTime(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
			state = STATE_IDLE;
			playPosition = 0;
			resetPlayback();
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		}

		disableView(editStopButton);
		enableView(recordButton);

		// Read again because the edit view has its own set of download buttons.
		downloadStatus = registerForEvents();
		updateDownloadUi(downloadStatus);

	}

	private void startEdit() {

		AudioTrack recording = (AudioTrack) mediator.findAnnotation(id);
		if (recording != null) {
			recording.addObserver(this);
		}
	}

	/**
	 * Does nothing when the mediator holds no AudioTrack for id.
	 */
	private void deleteObserverSafe() {
		AudioTrack recording = (AudioTrack) mediator.findAnnotation(id);
		if (recording != null) {
			recording.deleteObserver(this);
		}
	}

	@Override
	public void onClick(View v) {

		// Every click, including those handled here, is also passed to super.onClick at the end.
		switch (v.getId()) {

		case R.id.btn_play:
		case R.id.btn_play_edt:
			togglePlayback();
			break;

		case R.id.btn_record:

			// A new request is built for each tap. The granted branch in
			// onRequestPermissionsResult is empty, so recording starts only from a tap with the
			// permission already held.
			permissionRequest = new PermissionRequest(this, permissions, 22,
					getResources().getString(R.string.ANNOTATION_VOICE_MICROPHONE_SETTING_MSG));
			if (permissionRequest.hasPermission()) {
				// Save stays disabled while recording. stopRecording re-checks it through
				// onViewReset.
				disableView(saveButton);
				prepareRecording();
			} else {
				permissionRequest.requestWithRationale();
			}
			break;

		case R.id.btn_stop:
		case R.id.btn_stop_edt:
			showDeleteDialog();
			break;

		case R.id.btn_download:
		case R.id.btn_download_edt:
			sendUploadRequest();
			break;

		case R.id.btn_downloading:
		case R.id.btn_downloadInQueue:
		case R.id.btn_downloading_edt:
		case R.id.btn_downloadInQueue_edt:
			sendDownloadRequest();
			break;

		}
		super.onClick(v);
	}

	private void showDeleteDialog() {
		// While recording, the stop button finishes the file. Otherwise it stops playback and
		// prepares a new player, because a stopped player must be prepared before it can start
		// again.
		if (state == STATE_RECORDING) {
			stopRecording();
			onViewReset();
		} else {
			mediaPlayer.stop();
			resetPlayback();
			preparePlayer();
		}

	}

	/**
	 * Sends the id, the device id as bookId, the track's download URL, an empty fileId and type
	 * "voice" to mediator.cancelAssetDownload. The downloading and queued buttons call this.
	 */
	private void sendDownloadRequest() {
		AudioTrack recording = (AudioTrack) mediator.findAnnotation(id);
		JSONObject requestJSON = null;
		try {
			requestJSON = new JSONObject();
			requestJSON.put("id", this.id);
			requestJSON.put("bookId", AppState.deviceId);
			requestJSON.put("url", recording.getDownloadUrl());
			requestJSON.put("fileId", "");
			requestJSON.put("type", "voice");

		} catch (JSONException e) {
			e.printStackTrace();
		}
		mediator.cancelAssetDownload(requestJSON.toString());

	}

	/**
	 * Sends the id, current label text, the track's download URL, an empty fileId and type "voice"
	 * to mediator.queueAssetDownload. The download buttons call this.
	 */
	private void sendUploadRequest() {
		AudioTrack recording = (AudioTrack) mediator.findAnnotation(id);
		JSONObject requestJSON = null;
		try {
			requestJSON = new JSONObject();
			requestJSON.put("id", this.id);
			requestJSON.put("label", this.editText.getText().toString());
			requestJSON.put("url", recording.getDownloadUrl());
			requestJSON.put("fileId", "");
			requestJSON.put("type", "voice");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		mediator.queueAssetDownload(requestJSON.toString());
	}

	/**
	 * Uses the temp file after an edit-mode recording and the saved file otherwise. prepare() is
	 * synchronous, so the duration is available at once. If any step throws, the error is logged
	 * and mediaPlayer keeps the new, unprepared instance.
	 */
	private void preparePlayer() {

		try {
			String path;
			if (this.useTempFile) {
				path = tempFilePath;
			} else {
				path = savedFilePath;
			}
			// The player it replaces is released first.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.setLooping(false);
			mediaPlayer.prepare();

			double duration = mediaPlayer.getDuration();
			duration = duration / 1000;
			// Math.round rounds halves up: 2499 ms gives 2 s and 2500 ms gives 3 s. A 181000 ms
			// file becomes 181 and is then capped to 180.
			durationSeconds = (int) Math.round(duration);

			if (durationSeconds > 180) {
				durationSeconds = 180;
			}

			if (mode.equals("create") || mode.equals("edit")) {
				showEditTime(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
			} else {
				showPreviewTime(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
			}

			// When playback ends, the UI resets and the player rewinds to the start.
			mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					resetPlayback();
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requires a non-null mediaPlayer, since each branch seeks it to 0. It stops the timer and
	 * resets the play icon, seek bar and time text of the view set the mode uses.
	 */
	private void resetPlayback() {

		if (mode.equals("create") || mode.equals("edit")) {
			enableRecordButton();
			disableView(editStopButton);
			editPlayButton.setImageResource(R.drawable.ic_play_voice);
			stopTimer();

			editSeekBar.setProgress(0);
			playPosition = 0;
			mediaPlayer.seekTo(0);
			showEditTime(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
			editSeekBar.setEnabled(false);

		} else if (mode.equals("preview")) {
			disableView(stopButton);
			playButton.setImageResource(R.drawable.ic_play_voice);
			voiceSeekBar.setProgress(0);
			showPreviewTime(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
			stopTimer();

			playPosition = 0;
			mediaPlayer.seekTo(0);
			voiceSeekBar.setEnabled(false);

		}

		else if (mode.equals("readOnly")) {
			disableView(stopButton);
			playButton.setImageResource(R.drawable.ic_play_voice);
			voiceSeekBar.setProgress(0);
			showPreviewTime(formatTime(0) + "/" + formatTime(durationSeconds * 1000));
			stopTimer();

			playPosition = 0;
			mediaPlayer.seekTo(0);
			voiceSeekBar.setEnabled(false);

		}

	}

	private void enableRecordButton() {
		if (!this.readOnly) {
			enableView(recordButton);
		}

	}

	/**
	 * The seek bar maximum is set to durationSeconds * 1000, so the timer's 1000 ms steps end
	 * exactly at the maximum. Pausing records the player's position, and playing resumes from
	 * playPosition.
	 */
	private void togglePlayback() {

		if (mode.equals("edit") || mode.equals("create")) {
			editSeekBar.setEnabled(true);
			editSeekBar.setMax(durationSeconds * 1000);
			if (mediaPlayer.isPlaying()) {
				editPlayButton.setImageResource(R.drawable.ic_play_voice);
				mediaPlayer.pause();
				state = STATE_PAUSED;
				playPosition = mediaPlayer.getCurrentPosition();
				stopTimer();

			} else {
				enableView(editStopButton);
				disableView(recordButton);
				editPlayButton.setImageResource(R.drawable.ic_pause_voice);
				mediaPlayer.start();
				mediaPlayer.seekTo(playPosition);

				// A timer starts only when none is running. It counts on from the seek bar's
				// current progress.
				startEditTimer(durationSeconds * 1000);
			}

		} else if (mode.equals("preview") || mode.equals("readOnly")) {

			voiceSeekBar.setEnabled(true);
			voiceSeekBar.setMax(durationSeconds * 1000);
			if (mediaPlayer.isPlaying()) {
				playButton.setImageResource(R.drawable.ic_play_voice);
				mediaPlayer.pause();
				state = STATE_PAUSED;
				playPosition = mediaPlayer.getCurrentPosition();
				stopTimer();
			} else {

				enableView(stopButton);
				mediaPlayer.seekTo(playPosition);
				playButton.setImageResource(R.drawable.ic_pause_voice);
				mediaPlayer.start();
				startPreviewTimer(durationSeconds * 1000);

			}
		}
	}

	/**
	 * Create records over the saved file. Edit records into the temp file so the saved recording
	 * stays intact until onSave, and useTempFile is set first so the next preparePlayer plays the
	 * new take. Preview and read-only do nothing here.
	 */
	private void prepareRecording() {

		editSeekBar.setEnabled(false);
		if (mode.equals("create")) {
			deleteRecordingFile(savedFilePath);
			startRecording(savedFilePath);
		} else if (mode.equals("edit")) {

			useTempFile = true;
			deleteRecordingFile(tempFilePath);

			startRecording(tempFilePath);
		}
	}

	@SuppressLint("NewApi")
	private void startRecording(String filepath) {

		disableView(editPlayButton);
		enableView(editStopButton);
		disableView(recordButton);

		// The state becomes STATE_RECORDING only once the recorder has started. A failure is logged
		// and the stop and record buttons are set back.
		try {
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
			// MediaRecorder requires the audio source before the output format, and the format
			// before the encoder and output file, followed by prepare and then start.
			recorder = new MediaRecorder();
			editSeekBar.setMax(maxDurationMs);
			editSeekBar.setProgress(0);
			recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setOutputFile(filepath);
			recorder.setMaxDuration(maxDurationMs);
			recorder.setOnInfoListener(this);
			recorder.prepare();

			recorder.start();
			this.state = STATE_RECORDING;
			// The time text shows elapsed time against 03:00.
			startEditTimer(maxDurationMs);
		} catch (IllegalStateException | IOException e) {
			e.printStackTrace();
			disableView(editStopButton);
			enableRecordButton();
		}
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Reaching the three-minute limit ends the recording the same way the stop button does.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			onRecordingFinished();
		}
	}

	/**
	 * The result of delete is ignored, so a missing file is fine.
	 */
	private void deleteRecordingFile(String path) {
		File tempFile = new File(path);
		tempFile.delete();

	}

	/**
	 * recorder.stop finalizes the file. preparePlayer then loads it to get its duration, and
	 * dataLoaded lets onViewReset enable save.
	 */
	private void stopRecording() {

		stopTimer();
		editSeekBar.setProgress(0);
		recorder.stop();
		state = STATE_IDLE;
		disableView(editStopButton);
		enableView(editPlayButton);
		enableRecordButton();
		preparePlayer();
		dataLoaded = true;

		onViewReset();
	}

	/**
	 * Runs on the Timer's own thread, firing at once and then every 1000 ms. Progress is counted
	 * here, not read from the player. With a maximum of 5000, ticks give 1000 up to 5000, and the
	 * next value of 6000 is ignored while the task keeps running until stopTimer.
	 */
	private void startPreviewTimer(final int durationMs) {

		if (timer == null) {
			timer = new Timer();
			final String durationStr = formatTime(durationMs);
			timerStarted = true;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					int progress = voiceSeekBar.getProgress();
					progress = progress + 1000;

					if (progress <= voiceSeekBar.getMax()) {
						voiceSeekBar.setProgress(progress);
						// Round up to whole seconds for display
						Double val = Double.valueOf(progress);
						val = Math.ceil(val / 1000);
						int ms = val.intValue() * 1000;

						final String progressStr = formatTime(ms);
						showPreviewTime(progressStr + "/" + durationStr);
					}
				}
			}, 0, 1000);
		}
	}

	/**
	 * Works the same as the preview timer, but on the edit seek bar and edit time text.
	 */
	private void startEditTimer(final int durationMs) {

		if (timer == null) {
			timer = new Timer();
			final String durationStr = formatTime(durationMs);
			timerStarted = true;
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					int progress = editSeekBar.getProgress();
					progress = progress + 1000;

					if (progress <= editSeekBar.getMax()) {
						editSeekBar.setProgress(progress);
						// Round up to whole seconds for display
						Double val = Double.valueOf(progress);
						val = Math.ceil(val / 1000);
						int ms = val.intValue() * 1000;
						final String progressStr = formatTime(ms);
						showEditTime(progressStr + " / " + durationStr);
					}
				}
			}, 0, 1000);
		}
	}

	/**
	 * Posted to the UI thread because timer tasks call it from the Timer thread. It also makes the
	 * text visible.
	 */
	private void showPreviewTime(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				timerText.setVisibility(View.VISIBLE);
				timerText.setText(text);
			}
		});
	}

	private void showEditTime(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				editTimerText.setText(text);
			}
		});
	}

	/**
	 * Cleared to null because a cancelled Timer cannot schedule again, so the next start must
	 * create a new one.
	 */
	public void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void onRecordingFinished() {

		stopRecording();
	}

	/**
	 * Save needs a trimmed non-empty label and dataLoaded. Edit also needs a change: a different
	 * label, a new take, or the parent's editing flag. In create, dataLoaded becomes true only
	 * once a recording stops, so typing "Intro" before recording leaves save disabled.
	 */
	@Override
	public void onViewReset() {
		boolean valid = false;

		String label = editText.getText().toString().trim();

		if (!TextUtils.isEmpty(label) && dataLoaded) {
			if (mode.equals("edit") && (!this.label.equals(label) || this.useTempFile || this.editing)) {
				valid = true;
			}

			if (mode.equals("create")) {
				valid = true;
			}
		}

		if (valid) {
			enableView(saveButton);
		} else {
			disableView(saveButton);
		}
	}

	/**
	 * Size is always 0, length is durationSeconds, and groups come from the parent. Unlike
	 * onViewReset, the label is not trimmed here.
	 */
	private String buildRecordingJson() {
		JSONObject json;
		String label = editText.getText().toString();

		JSONObject text = new JSONObject();
		try {
			text.put("audioId", audioId);
			text.put("length", durationSeconds);
			text.put("size", 0);
			text.put("label", label);
			text.put("groups", groups);
			text.put("id", id);
			text.put("type", "voice");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		json = text;
		return json.toString();
	}

	private void syncRecordingData() {

		// The annotation JSON is updated first, because the switch to preview reloads its fields
		// from it.
		updateDataFields();
		applyPreviewMode();
	}

	/**
	 * Writes the same fields as buildRecordingJson except "type".
	 */
	private void updateDataFields() {

		String label = editText.getText().toString();

		try {
			annotation.put("audioId", audioId);
			annotation.put("length", durationSeconds);
			annotation.put("size", 0);
			annotation.put("label", label);
			annotation.put("groups", groups);
			annotation.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onEditCancelled() {

		super.onEditCancelled();

		String label = editText.getText().toString().trim();

		// In edit, any change asks before discarding. In create, a non-empty label asks and an
		// empty one closes at once. An unchanged edit returns to preview.
		if (mode.equals("edit") && (!this.label.equals(label) || this.useTempFile || this.editing)) {
			showDiscardDialog();
		} else if (mode.equals("create")) {

			String data = editText.getText().toString().trim();

			if (!data.equals("")) {
				showDiscardDialog();
			} else {
				finishCancelled();
			}
		} else if (mode.equals("edit")) {
			revertToPreview();
		}
	}

	@Override
	public void revertToPreview() {
		// Cleared before super.revertToPreview so the closing preparePlayer loads the saved file,
		// not the deleted temp file.
		this.useTempFile = false;
		deleteObserverSafe();
		deleteTempFile();
		 
		super.revertToPreview();
		
		preparePlayer();
	}

	@Override
	public void onSave() {

		// This stops observing before saving. In edit, openGroupPicker reads the status afresh on
		// the way back to preview.
		deleteObserverSafe();

		try {
			if (mode.equals("edit")) {
				hideKeyboard();
				try {
					// The temp file is committed before the JSON is built, so a new take's audioId
					// goes into the update.
					commitTempFile();
					String json = buildRecordingJson();
					updateAnnotation("voice", new JSONObject(json));
					this.useTempFile = false;
				} catch (JSONException e) {
					e.printStackTrace();
				}
				syncRecordingData();

			} else {
				Intent data = new Intent();
				data.putExtra("actionType", "save");
				try {
					data.putExtra("data", buildRecordingJson());
				} catch (Exception e) {
					e.printStackTrace();
				}

				// createPreview decides whether the parent handles the result in place or the
				// activity finishes with it.
				if (createPreview) {
					handleSaveResult(data);
				} else {
					finishWithResult(data);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when a temp recording exists. The old saved file is deleted before the rename, and
	 * a new audioId is drawn so the saved JSON differs from the previous one.
	 */
	private void commitTempFile() {
		File sourceFile = new File(this.tempFilePath);

		// if modifying existing recording, delete old file and rename
		// new recording
		if (sourceFile.exists()) {
			File targetFile = new File(this.savedFilePath);
			if (targetFile.exists()) {
				targetFile.delete();
			}
			sourceFile.renameTo(new File(this.savedFilePath));
			this.audioId = UUID.randomUUID().toString();
		}
	}

	@Override
	public void requestDelete() {
		// Stops observing and drops any temp take before the parent's delete runs.
		this.deleteObserverSafe();
		deleteTempFile();
		super.requestDelete();
	}

	@Override
	public void onCancel() {
		super.onCancel();
	}

	private void deleteTempFile() {
		if (!this.tempFilePath.equals("")) {
			File deleteFile = new File(this.tempFilePath);
			if (deleteFile.exists()) {
				deleteFile.delete();
			}
		}
	}

	private void setupLayout() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.annotation_voice);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// Only user drags act, and setProgress below fires with fromUser false, so it does not
		// loop. The position rounds to the nearest second: 2600 gives 3000.
		if (mediaPlayer != null && fromUser) {
			// Round to nearest second for seek position.
			Double val = Double.valueOf(progress);
			val = (double) Math.round(val / 1000);
			int ms = val.intValue() * 1000;
			mediaPlayer.seekTo(ms);
			seekBar.setProgress(ms);
			playPosition = ms;

			// Idle playback, or playback that has reached the end, starts again at the new
			// position.
			if (this.state != STATE_PAUSED) { // keep the play button display
												// paused when seek after paused
				if (!mediaPlayer.isPlaying()) {
					mediaPlayer.start();
				}
			}

		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	protected void onDestroy() {

		// The timer and the recording's observer outlive the screen unless they are dropped here.
		stopTimer();
		if (mediator != null) {
			deleteObserverSafe();
		}

		// Releasing frees the native player and recorder.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}

		if (recorder != null) {
			recorder.release();
		}
		super.onDestroy();
	}

	/**
	 * Formats as mm:ss with minutes taken mod 60, so 185000 gives 03:05 and 3725000 gives 02:05,
	 * dropping the hour. RTL layouts use an English locale so the digits stay Western.
	 */
	private String formatTime(int time) {
		
		boolean rtl = AppUtils.getInstance().isRtlLayout(this);
		Locale locale = !rtl? Locale.getDefault() : new Locale("en");
		
		return String.format(locale, "%02d:%02d",
				TimeUnit.MILLISECONDS.toMinutes(time)
						- TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(time)),
				TimeUnit.MILLISECONDS.toSeconds(time)
						- TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
	}


	@Override
	protected void onModeChanged(String mode) {

		// Edit and create titles go to the edit view's title, the others to the preview title.
		// Read-only always shows the common voice annotation title.
		TextView text = (mode.equals("edit") || mode.equals("create")) ? this.titleEditText : this.titleText;

		String annotationTitle = "";
		if (mode.equals("edit")) {
			annotationTitle = getString(R.string.ANNOTATION_VOICE_EDIT);
		} else {
			annotationTitle = getString(R.string.COMMON_VOICE_ANNOTATION);
		}

		annotationTitle = readOnly ? getString(R.string.COMMON_VOICE_ANNOTATION) : annotationTitle;
		text.setText(annotationTitle);

	}

	@Override
	public void update(Observable observable, Object event) {

		// Only "downloadStatusChanged" events act, and their value must be an Integer. Observers
		// may be called off the UI thread, which updateDownloadUi handles by posting.
		DataEvent param = (DataEvent) event;

		if (param.name.equals("downloadStatusChanged")) {
			int status = (Integer) param.value;
			updateDownloadUi(status);
		}
	}

	/**
	 * Posts to the UI thread. Statuses 0 to 2 disable play, record and stop and show one download
	 * button for the mode. Status 3 builds a player if none exists, enables play and record, and
	 * hides all download buttons. Create mode changes no download buttons, and other values do
	 * nothing.
	 */
	private void updateDownloadUi(final Integer status) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (status) {
				case 0:
					downloadStatus = 0;

					disableView(playButton);
					disableView(editPlayButton);
					disableView(recordButton);
					disableView(stopButton);
					disableView(editStopButton);

					if (mode.equals("edit")) {
						editDownloadQueuedButton.setVisibility(View.GONE);
						editDownloadingButton.setVisibility(View.GONE);
						editDownloadButton.setVisibility(View.VISIBLE);
					} else if (mode.equals("preview") || mode.equals("readOnly")) {
						downloadQueuedButton.setVisibility(View.GONE);
						downloadingButton.setVisibility(View.GONE);
						downloadButton.setVisibility(View.VISIBLE);
					}

					break;
				case 1:
					disableView(playButton);
					disableView(editPlayButton);
					disableView(recordButton);
					disableView(stopButton);
					disableView(editStopButton);

					downloadStatus = 1;
					if (mode.equals("edit")) {
						editDownloadButton.setVisibility(View.GONE);
						editDownloadQueuedButton.setVisibility(View.VISIBLE);

					} else if (mode.equals("preview") || mode.equals("readOnly")) {
						downloadButton.setVisibility(View.GONE);
						downloadQueuedButton.setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					disableView(playButton);
					disableView(editPlayButton);
					disableView(recordButton);
					disableView(stopButton);
					disableView(editStopButton);

					downloadStatus = 2;
					if (mode.equals("edit")) {
						editDownloadButton.setVisibility(View.GONE);
						editDownloadQueuedButton.setVisibility(View.GONE);
						editDownloadingButton.setVisibility(View.VISIBLE);

					} else if (mode.equals("preview") || mode.equals("readOnly")) {
						downloadButton.setVisibility(View.GONE);
						downloadQueuedButton.setVisibility(View.GONE);
						downloadingButton.setVisibility(View.VISIBLE);
					}
					break;
				case 3:
					downloadStatus = 3;
					// The player is built here the first time the file becomes available.
					if (mediaPlayer == null) {
						preparePlayer();
					}
					enableView(playButton);
					enableView(editPlayButton);
					enableRecordButton();

					if (mode.equals("edit")) {
						editDownloadQueuedButton.setVisibility(View.GONE);
						editDownloadingButton.setVisibility(View.GONE);
						editDownloadButton.setVisibility(View.GONE);
					} else if (mode.equals("preview") || mode.equals("readOnly")) {
						downloadQueuedButton.setVisibility(View.GONE);
						downloadingButton.setVisibility(View.GONE);
						downloadButton.setVisibility(View.GONE);
					}

					break;
				}
			}
		});
	}

	TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// While recording, save stays disabled as set when recording began.
			if (state != STATE_RECORDING) {
				onViewReset();
			}
		}
	};

	@Override
	public void reloadAnnotation(final String id) {
		// Loading runs on the UI thread because it updates views.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				loadAnnotation(id);
			}
		});
	}

	public void loadAnnotation(final String id) {

		super.reloadAnnotation(id);
		// Clears the parent's editing flag, then reloads fields and download state from the
		// refreshed annotation.
		this.editing = false;
		openGroupPicker();
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 22:

                // On denial, two toasts explain the need for the microphone. Create closes, and
                // edit drops any temp take and returns to preview.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {
                    AppUtils.showToast(this,
                            getString(R.string.ANNOTATION_VOICE_MICROPHONE_PERMISSION_DENIED),
                            Toast.LENGTH_SHORT);

                    AppUtils.showToast(this,
                            getResources().getString(R.string.ANNOTATION_VOICE_MICROPHONE_SETTING_MSG),
                            Toast.LENGTH_SHORT);
                    // as mic-access permission is required return to current view or go back to on-page
                    if(mode.equals("create")) { // close the creation view
                        finishCancelled();
                    } else if (mode.equals("edit")) { // close the edit view
                        revertToPreview(); // To close the temporary file and delete observer
                        onDiscarded();
                    }
                }
                break;
            default: break;

        }
    }
	

}
