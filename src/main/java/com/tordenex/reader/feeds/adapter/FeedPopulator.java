/*
 * Binds annotation feed rows (notes, web links, hyperlinks, highlights and voice recordings) into
 * view holders and plays voice recordings through one shared MediaPlayer. inflateItemLayout picks
 * a layout by type string, bindViews finds the row's child views, and a populate method fills
 * them. For voice rows, a tap goes through togglePlayback into createPlayer or playOrPause, and a
 * Timer then sends a "playingStatusChanged" event through the loaded AudioTrack once a second.
 * ViewHolder observes its annotation and updates the play icon, seek bar and time label from those
 * events. mediaPlayer, playingPath, voiceAnnotation, holder and progressTimer together describe
 * the one track that is loaded; getInstance returns null until create has run.
 */
package com.tordenex.reader.feeds.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ascendlearning.ati.opereader.R;
import com.taldatra.event.DataEvent;
import com.taldatra.customviews.ExpandableTextView;
import com.taldatra.customviews.ProgressButton;
import com.taldatra.util.AppUtils;
import com.tordenex.bookshelf.model.Group;
import com.tordenex.main.AppState;
import com.tordenex.reader.annotation.model.AnnotationRecord;
import com.tordenex.reader.annotation.model.AudioTrack;
import com.tordenex.reader.annotation.model.HighlightAnnotation;
import com.tordenex.reader.annotation.model.HyperlinkAnnotation;
import com.tordenex.reader.annotation.model.LinkItem;
import com.tordenex.reader.annotation.model.NoteAnnotation;
import com.tordenex.tracking.Constants;
import com.tordenex.tracking.StoragePaths;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The type Feed populator.
 */
public class FeedPopulator implements SeekBar.OnSeekBarChangeListener {
    /**
     * Single player shared by every voice row. It is null until the first play, replaced in
     * createPlayer, and set back to null by releasePlayer or by a failed createPlayer.
     */
    protected MediaPlayer mediaPlayer;
    private String bookId;
    /**
     * Static so the static nested ViewHolder can use it for runOnUiThread and locale checks. Each
     * constructor call overwrites it for all instances.
     */
    private static Activity activity;
    private static FeedPopulator instance;
    /**
     * At most one timer exists. Null means no progress ticks are being sent, and
     * startProgressTimer only creates a timer while this is null.
     */
    private Timer progressTimer = null;
    /**
     * Row of the loaded track, set in createPlayer. A non-null value means a track has been loaded
     * at least once, which pauseAndSavePosition and onPlaybackChanged rely on before they touch
     * voiceAnnotation.
     */
    private ViewHolder holder;
    /**
     * Track currently loaded in mediaPlayer. It receives the paused position and every playback
     * event.
     */
    private AudioTrack voiceAnnotation;
    /**
     * Full file path of the loaded track, or empty when none is loaded. playOrPause and
     * populateVoice compare it with a row's path to tell whether that row is the loaded one.
     */
    private String playingPath = "";
    /**
     * Groups that resolveAccess scans for one owned by the current book.
     */
    private ArrayList<Group> feedItems;

    /**
     * Instantiates a new Feed populator.
     *
     * @param activity the activity
     * @param groups   the groups
     * @param bookId   the book id
     */
    public FeedPopulator(final Activity activity, ArrayList<Group> groups, String bookId) {
        // Assigns the static field, so the newest populator's activity is the one every holder
        // uses.
        this.activity = activity;
        this.feedItems = groups;
        this.bookId = bookId;
    }

    /**
     * Create.
     *
     * @param activity the activity
     * @param groups   the groups
     * @param bookId   the book id
     */
    public static void create(final Activity activity, ArrayList<Group> groups, String bookId) {
        // Each call replaces the instance returned by getInstance with a fresh populator that has
        // no player and an empty playingPath.
        instance = new FeedPopulator(activity, groups, bookId) {

        };

    }


    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static FeedPopulator getInstance() {
        return instance;
    }

    /**
     * Apply avatar layout.
     *
     * @param holder     the holder
     * @param annotation the annotation
     */
    protected void applyAvatarLayout(ViewHolder holder, final AnnotationRecord annotation) {
        // getRole only returns "teacher" or "student", so the else branch covers every non-teacher
        // case.
        String role = getRole(annotation);

        if (role.equals("teacher")) {
            showTeacherIcon(holder);
        } else { // student
            showStudentIcon(holder);
        }
    }

    /**
     * Get role string.
     *
     * @param annotation the annotation
     * @return the string
     */
    protected String getRole(AnnotationRecord annotation) {
        String role = "";
        if (isOwnAnnotation(annotation)) {
            // Own annotations are "teacher" when AppState.accessToken equals "2" and "student"
            // otherwise. Annotations by anyone else are always shown as "teacher".
            role = (AppState.accessToken.equals("2")) ? "teacher" : "student";
        } else {
            role = "teacher";
        }
        return role;
    }

    /**
     * Is own annotation boolean.
     *
     * @param annotation the annotation
     * @return the boolean
     */
    protected boolean isOwnAnnotation(AnnotationRecord annotation) {
        boolean result = false;
        // The owner is compared with AppState.lastBookId; equals is called on the owner, so
        // getOwner must not return null.
        String ownerBookId = annotation.getOwner();
        if (ownerBookId.equals(AppState.lastBookId)) {
            result = true;
        }
        return result;
    }

    /**
     * Show teacher icon.
     *
     * @param holder the holder
     */
    protected void showTeacherIcon(ViewHolder holder) {
        // Some row layouts have no type icon, so a null icon is skipped rather than dereferenced.
        if(holder.typeIcon != null) {
            holder.typeIcon.setImageResource(R.drawable.ic_teacher);
        }
    }

    /**
     * Show student icon.
     *
     * @param holder the holder
     */
    protected void showStudentIcon(ViewHolder holder) {
        if(holder.typeIcon != null) {
            holder.typeIcon.setImageResource(R.drawable.ic_student);
        }
    }

    /**
     * Sets leading icon.
     *
     * @param holder the holder
     * @param type   the type
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    protected void setLeadingIcon(ViewHolder holder, String type) {
        // getFeedIcon maps the type to a drawable id, placed in the end slot of the date label.
        // The relative setter needs API 17, hence the TargetApi annotation.
        int imageResource = AppUtils.getInstance().getFeedIcon(type);
            // show the type icon at the end of the date label
            holder.dateLabel.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, imageResource, 0);

    }

    /**
     * Enable view.
     *
     * @param view the view
     */
    protected void enableView(View view) {
        // Full alpha pairs with disableView's 0.5 so the enabled state is also visible.
        view.setEnabled(true);
        view.setAlpha(1.0f);
    }

    /**
     * Disable view.
     *
     * @param view the view
     */
    protected void disableView(View view) {
        view.setEnabled(false);
        view.setAlpha(0.5f);
    }

    /**
     * Inflate item layout.
     *
     * @param holder the holder
     * @param type   the type
     */
    protected void inflateItemLayout(final ViewHolder holder, String type, AnnotationRecord annotation) {
        // Because attachToRoot is true, inflate returns holder.container itself, so bindViews
        // searches the whole container for the child views.
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view;
        if (type.equals("note")) {
            // Clearing first keeps a recycled holder from stacking the new layout under the
            // previous row's content.
            holder.container.removeAllViews();
            view = inflater.inflate(R.layout.feeds_note_container, holder.container, true);
        }else if (type.equals("weblink")) {
            holder.container.removeAllViews();
            view = inflater.inflate(R.layout.feeds_weblink_container, holder.container, true);
        }else if (type.equals("hyperlink")) {
            holder.container.removeAllViews();
            view = inflater.inflate(R.layout.feeds_hyperlink_container, holder.container, true);
        }else if (type.equals("voice")) {
            holder.container.removeAllViews();
            view = inflater.inflate(R.layout.feeds_voicenote_container, holder.container, true);
        }else if (type.equals("highlight")) {
            holder.container.removeAllViews();
            view = inflater.inflate(R.layout.feeds_highlight_container, holder.container, true);
        } else if (type.equals("file")) {
            holder.container.removeAllViews();
            // "file" reuses the note layout, but bindViews has no branch for it, so no views are
            // bound or filled.
            view = inflater.inflate(R.layout.feeds_note_container, holder.container, true);
            //Not handling File type Now
        } else {
            // Unknown types get the note layout without the container being cleared, and bindViews
            // binds nothing for them.
            view = inflater.inflate(R.layout.feeds_note_container, holder.container, true);
        }
        // The annotation must be of the subclass matching type, since bindViews casts it directly.
        bindViews(holder, view, type, annotation);
    }

    /**
     * Bind views.
     *
     * @param holder the holder
     * @param view   the view
     * @param type   the type
     */
    @SuppressWarnings("ConstantConditions")
    protected void bindViews(final ViewHolder holder, View view, String type, AnnotationRecord annotation) {
        // Each branch stores the found views on the holder and then fills them. A type with no
        // branch leaves the holder's fields from an earlier bind unchanged.
        if (type.equals("hyperlink")) {
            holder.chapterTitle = (TextView) view.findViewById(R.id.hyperlink_chapter_title);
            holder.hyperlinkLabel = (TextView) view.findViewById(R.id.hyperlink_label);
            holder.bookTitle = (TextView) view.findViewById(R.id.hyperlink_book_title);
            holder.itemImage = (ImageView) view.findViewById(R.id.item_image);

            populateHyperlink(holder, (HyperlinkAnnotation) annotation);
        } else if (type.equals("weblink")) {
            holder.weblinkLabel = (TextView) view.findViewById(R.id.weblink_label);
            holder.weblinkUrl = (TextView) view.findViewById(R.id.weblink_url);
            populateWeblink(holder, (LinkItem) annotation);
        } else if (type.equals("note")) {
            NoteAnnotation note = (NoteAnnotation) annotation;
            holder.noteContent = (ExpandableTextView) view.findViewById(R.id.txt_content);
            populateNote(holder , note);
        } else if (type.equals("highlight")) {
            HighlightAnnotation highlight = (HighlightAnnotation) annotation;
            holder.highlightText = (TextView) view.findViewById(R.id.txt_content);
            populateHighlight(holder, highlight);
        } else if (type.equals("voice")) {
            final AudioTrack voiceAnnotation = (AudioTrack) annotation;
            holder.voiceSeekBar = (SeekBar) view.findViewById(R.id.seekbar_voice_annotation);
            holder.sliderInfo = (TextView) view.findViewById(R.id.sliderInfo);
            holder.voiceAnnotationText = (TextView) view.findViewById(R.id.voiceAnnotationText);
            holder.downloadIcon = (ImageView) view.findViewById(R.id.img_voice_download);
            holder.playIcon = (ImageView) view.findViewById(R.id.voice_note_play_icon);
            holder.progressLayout = (RelativeLayout) view.findViewById(R.id.progressBarLayout);
            holder.downloadProgressButton = (ProgressButton) view.findViewById(R.id.progressBarListView);
            // Tags the progress layout with the track id of the row being bound.
            holder.progressLayout.setTag(voiceAnnotation.getId());
            Log.d("JSLogs", "populate Voice Annotation");
            populateVoice(holder, voiceAnnotation);

        }
    }
    // hyperlink
    protected void populateHyperlink(ViewHolder holder, HyperlinkAnnotation annotation) {
        // loadCover returns null on any failure, in which case setImageDrawable(null) leaves the
        // image empty.
        holder.hyperlinkLabel.setText(annotation.getLabel());
        holder.bookTitle.setText(annotation.getLinkedBookTitle());
        holder.itemImage.setImageDrawable(loadCover(annotation.getLinkedBookId()));
        if (holder.chapterTitle != null) {
            // OR-ing in the underline flag keeps the paint flags already set on the view.
            holder.chapterTitle.setPaintFlags(holder.chapterTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            holder.chapterTitle.setText(annotation.getLinkedChapterTitle());
        }
    }

    // weblink
    protected void populateWeblink(ViewHolder holder, LinkItem annotation) {
        holder.weblinkLabel.setText(annotation.getLabel());
        holder.weblinkUrl.setText(annotation.getUrl());
    }
    // highlight
    protected void populateHighlight(ViewHolder holder, HighlightAnnotation annotation) {
        // A null or unrecognised cssClass falls through to yellow. Only the three exact class
        // names pick blue, green or pink.
        holder.highlightText.setText(annotation.getAnnotationTag());
        int gradientColor;
        String cssClass = annotation.getCssClass();
        if (cssClass != null && cssClass.equals("op_highlightBlue")) {
            gradientColor = activity.getResources().getColor(R.color.highlight_blue);
        } else if (cssClass != null && cssClass.equals("op_highlightGreen")) {
            gradientColor = activity.getResources().getColor(R.color.highlight_green);
        } else if (cssClass != null && cssClass.equals("op_highlightPink")) {
            gradientColor = activity.getResources().getColor(R.color.highlight_pink);
        } else {
            gradientColor = activity.getResources().getColor(R.color.highlight_yellow);
        }
        holder.highlightColorView.setBackgroundColor(gradientColor);
    }

    // voice
    protected void populateVoice(final ViewHolder holder, final AudioTrack voiceModel) {
        Log.d("reader", "populatevoiceannotation");
        // handleDownloadStatus sets the icons for the status, and the branches below add the
        // duration and playback state.
        final int downloadStatus = voiceModel.getDownloadStatus();
        holder.handleDownloadStatus(downloadStatus);
        holder.voiceAnnotationText.setText(voiceModel.getLabel());
        holder.voiceSeekBar.setEnabled(false);
        // For a downloaded file, a temporary player is prepared only to read the duration and is
        // released at once.
        if (downloadStatus == 3) {
            MediaPlayer player = null;
            try {
                player = new MediaPlayer();
                // Path is <folder for deviceId>/recordings/<id><mp4Extension>. playOrPause,
                // createPlayer and onAssetDownloaded build it the same way, and the playingPath
                // comparisons depend on that.
                String mediaFilePath = StoragePaths.getInstance().getFolderPath(AppState.deviceId) + "/" + "recordings/";
                String audioRecordingPath = mediaFilePath + voiceModel.getId() + Constants.mp4Extension;
                player.setDataSource(audioRecordingPath);
                player.prepare();
                int durationMilliseconds = player.getDuration();
                double durationSeconds = durationMilliseconds / 1000.0;
                // Duration is rounded to whole seconds: 61499 ms becomes 61.499 s, then 61, then
                // the label "01:01".
                final int roundedSeconds = (int) Math.round(durationSeconds);
                // The seek bar max is whole seconds in milliseconds, e.g. 61499 ms gives a max of
                // 61000.
                holder.voiceSeekBar.setMax(msToSeconds(player.getDuration()) * 1000);
                player.release();
                player = null;
                holder.downloadIcon.setVisibility(View.GONE);
                holder.downloadProgressButton.setVisibility(View.GONE);
                holder.progressLayout.setVisibility(View.GONE);
                // A selected track has a saved pause position in playCount, in milliseconds. 12600
                // rounds to 13000, shown as "00:13" and set as the progress.
                if (voiceModel.getSelected()) {//if audioTrack isSelected
                    Log.d("reader","populateVoiceAnnotation, voiceModel isPaused");
                    final int position = msToSeconds(voiceModel.getPlayCount()) * 1000;//seekPosition
                    showTimeLabel(formatTime(position) + "/" + formatTime(roundedSeconds * 1000), holder);//show seekPostion and duration
                    holder.voiceSeekBar.setProgress(position);
                }

                // A recycled row rebound while its track is playing is synced with the live
                // player, so it shows the pause icon and current position instead of a reset
                // state.
                if (mediaPlayer != null && mediaPlayer.isPlaying()    //If mediaPlayer isPlaying, update the selected voiceModel
                        && audioRecordingPath.equals(playingPath)) {
                    Log.d("reader","populateVoiceAnnotation, mPlayer isPlaying");
                    int currentPosition = msToSeconds(mediaPlayer.getCurrentPosition()) * 1000;
                    int totalDuration = msToSeconds(mediaPlayer.getDuration()) * 1000;
                    showTimeLabel(formatTime(currentPosition) + "/" + formatTime(totalDuration), holder);
                    holder.voiceSeekBar.setMax(totalDuration);
                    holder.voiceSeekBar.setProgress(currentPosition);
                    holder.voiceSeekBar.setEnabled(true);
                    holder.playIcon.setImageResource(R.drawable.ic_feed_voice_pause_active);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (player != null) {
                    player.release();
                }
            }
        } else if (downloadStatus == 2) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    holder.showDownloadInProgress();
                }
            });
        } else if (downloadStatus == 1) {
            holder.showDownloadPending();
        } else {
            // Any other status, including 0, shows "00:00/00:00".
            showTimeLabel(formatTime(0) + "/" + formatTime(0), holder);
        }

        // The listener is attached for every status, but handleDownloadStatus disables the play
        // icon for statuses 0, 1 and 2.
        holder.playIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback(holder, voiceModel);
            }
        });
    }

    /**
     * Three cases. With no player, createPlayer loads and starts the tapped track. While playing,
     * the timer stops first and playOrPause either pauses the same track or switches to the tapped
     * one. While not playing, playOrPause restarts the timer or switches tracks, and start then
     * resumes the player.
     */
    private void togglePlayback(final ViewHolder holder, final AudioTrack voiceMoodel) {
        if (mediaPlayer != null) {
            holder.voiceSeekBar.setEnabled(true);
            if (mediaPlayer.isPlaying()) {
                holder.voiceSeekBar.setEnabled(true);
                cancelTimer();
                playOrPause(holder,voiceMoodel);
            } else {
                holder.playIcon.setImageResource(R.drawable.ic_feed_voice_pause_active);
                playOrPause(holder,voiceMoodel);
                // Checked again because playOrPause can reach createPlayer, which sets mediaPlayer
                // to null when loading fails.
                if (mediaPlayer != null) mediaPlayer.start();
            }
        } else {
            Log.d("reader", "mPlayer is null");
            // createPlayer leaves mediaPlayer null on failure, so the controls are enabled only
            // after it succeeded.
            createPlayer(holder, voiceMoodel);
            if (mediaPlayer != null) {
                holder.voiceSeekBar.setEnabled(true);
                holder.playIcon.setImageResource(R.drawable.ic_feed_voice_pause_active);
            }
        }
    }

    /**
     * If path is same and media is not playing
     *      - reset the stored position and restart the progress timer
     * If path is same and media is playing
     *      - pause and store playCount/seek position in voiceModel
     * If path is not same
     *      - pause current Track and create a new player
     *
     * @param holder     the holder of the tapped item
     * @param voiceModel the tapped voice annotation
     */
    private void playOrPause(ViewHolder holder, AudioTrack voiceModel) {
        String mediaFilePath = StoragePaths.getInstance().getFolderPath(AppState.deviceId) + "/" + "recordings/";
        String audioRecordingPath = mediaFilePath + voiceModel.getId() + Constants.mp4Extension;
        Log.d("reader", (audioRecordingPath.equals(playingPath)) +"createPlayer:path"+ mediaPlayer.isPlaying());
        // With matching paths, voiceAnnotation is the tapped track. Setting selected with the
        // current position lets createPlayer and populateVoice resume from it later.
        if (audioRecordingPath.equals(playingPath) && mediaPlayer.isPlaying()){
            Log.d("reader", mediaPlayer.getCurrentPosition()+"pause status saved");
            voiceAnnotation.setSelected(true);
            voiceAnnotation.setPlayCount(mediaPlayer.getCurrentPosition());
            // this.holder is the loaded track's row, which is the one whose seek bar must stop
            // accepting drags.
            this.holder.voiceSeekBar.setEnabled(false);
            mediaPlayer.pause();
            voiceAnnotation.notifyChange("pausePlayback", "");
            Log.d("reader", "player paused");
        }else if (audioRecordingPath.equals(playingPath)) {
            Log.d("reader", "if player is not playing");
            voiceAnnotation.setSelected(false);
            // Clearing selected and playCount means createPlayer will not seek. The caller's start
            // continues from wherever the player was paused, and the timer restarts with the
            // duration rounded to whole seconds.
            voiceAnnotation.setPlayCount(0);
            startProgressTimer(msToSeconds(mediaPlayer.getDuration()) * 1000);
        }else if (!audioRecordingPath.equals(playingPath)){
            Log.d("reader", "if path doesnot match ");
            // The previous track keeps its position and is marked selected before createPlayer
            // reassigns voiceAnnotation to the tapped track.
            voiceAnnotation.setSelected(true);
            Log.d("JSLogs", "Media Player:"+mediaPlayer.getCurrentPosition());
            if(mediaPlayer != null){

                voiceAnnotation.setPlayCount(mediaPlayer.getCurrentPosition());}
            voiceAnnotation.notifyChange("pausePlayback", "");
            createPlayer(holder, voiceModel);
        }
    }

    /**
     * Shared state is set before preparing so the startPlayback event and later ticks reach the
     * new track. Any earlier player is released, and a new one is prepared synchronously, has its
     * timer started, seeks to a saved position if the track is selected, and is started.
     */
    private void createPlayer(final ViewHolder holder, final AudioTrack voiceModel) {
        try {
            String mediaFilePath = StoragePaths.getInstance().getFolderPath(AppState.deviceId) + "/" + "recordings/";
            String audioRecordingPath = mediaFilePath + voiceModel.getId() + Constants.mp4Extension;
            Log.d("reader", "createPlayer:path" + audioRecordingPath);
            Log.d("reader", "createPlayer:previous" + playingPath);

            voiceAnnotation = voiceModel;
            // Set before prepare; the catch block resets it to empty so a failed file is never
            // treated as loaded.
            playingPath = audioRecordingPath;
            this.holder = holder;
            voiceAnnotation.notifyChange("startPlayback", "");
            // Makes this class receive drags on the new row's seek bar, which onProgressChanged
            // turns into seeks on the shared player.
            holder.voiceSeekBar.setOnSeekBarChangeListener(this);
            if (mediaPlayer != null){
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(audioRecordingPath);
            mediaPlayer.setLooping(false);
            // prepare blocks the calling thread and throws for a missing or unreadable file, which
            // sends control to the catch block.
            mediaPlayer.prepare();
            int durationMilliseconds = mediaPlayer.getDuration();
            double durationSeconds = durationMilliseconds / 1000.0;
            final int roundedSeconds = (int) Math.round(durationSeconds);
            // startProgressTimer does nothing while a timer exists, so the duration label it
            // captures comes from the first call after cancelTimer.
            startProgressTimer(roundedSeconds * 1000);
            if (voiceModel.getSelected()) {
                // A saved position of 12600 ms rounds to 13 s and seeks to 13000. playCount is
                // then replaced by the actual position and selected is cleared so the seek happens
                // only once.
                mediaPlayer.seekTo(msToSeconds(voiceModel.getPlayCount()) * 1000);
                voiceModel.setSelected(false);
                voiceModel.setPlayCount(mediaPlayer.getCurrentPosition());
                Log.d("reader", "createPlayer:seekTo");
            }
            // Completion resets the track through onPlaybackCompleted instead of leaving the pause
            // icon and ticks running.
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    onPlaybackCompleted();
                }
            });
            mediaPlayer.start();

        } catch (Exception e) {
            e.printStackTrace();
            cancelTimer();
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            playingPath = "";
            voiceModel.notifyChange("stopPlayback", formatTime(0));
        }

    }

    /**
     * Ticks start immediately and repeat one second after each run, on the Timer's own thread
     * rather than the UI thread.
     */
    private void startProgressTimer(int totalDurationMs) {
        if (progressTimer == null) { // avoid multiple timer
            progressTimer = new Timer();
            // The duration label is formatted once and reused by every tick of this timer.
            final String formattedDuration = formatTime(totalDurationMs);
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    int progress = 0;
                    // Reading the field once means the null check and the calls below use the same
                    // player even if the field changes meanwhile.
                    MediaPlayer player = mediaPlayer;
                    try {
                        if (player != null && player.isPlaying()) {
                            int seconds = msToSeconds(player.getCurrentPosition());
                            // Progress is sent in whole seconds, e.g. 4600 ms rounds to 5000. With
                            // no player, or a player that is not playing, 0 is sent.
                            progress = seconds * 1000;
                        }
                    } catch (IllegalStateException e) {
                        return;
                    }
                    JSONObject event = new JSONObject();
                    try {
                        event.put("progress", progress);
                        event.put("totalDuration", formattedDuration);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Both callers of startProgressTimer run only after createPlayer has set
                    // voiceAnnotation, so it is non-null here.
                    voiceAnnotation.notifyChange("playingStatusChanged", event);
                }
            }, 0, 1000);
        }
    }



    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek. Programmatic setProgress calls, including the one below and the
        // timer's updates, pass fromUser false and cause no seek.
        if(mediaPlayer != null &&  fromUser) {
            Log.d("JSLogs", "onProgressChanged");
             final double doubleProgress = (double) progress;
             // Drag positions snap to whole seconds with half-up rounding: 7499 goes to 7000 and
             // 7500 goes to 8000.
             final int progressSeconds = (int) Math.round(doubleProgress / 1000);
            final int progressMilliseconds = progressSeconds * 1000;
            mediaPlayer.seekTo(progressMilliseconds);
            seekBar.setProgress((int) progressMilliseconds);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {


    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {


    }

    /**
     * Gives minutes within the hour and seconds within the minute as "mm:ss", so hours are
     * dropped: 3725000 ms (1 h 2 min 5 s) gives "02:05".
     */
    private String formatTime(int milliseconds) {
        final AppUtils appUtils =  AppUtils.getInstance();
        Locale currentLocale = Locale.getDefault();

        // In right-to-left layouts the English locale is used, so the digits are formatted for
        // English rather than the device locale.
        if (appUtils.isRtlLayout(activity))
            currentLocale = new Locale("en");

        return String.format(currentLocale, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes( TimeUnit.MILLISECONDS.toHours(milliseconds)),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    /**
     * Posted to the UI thread because the timer thread and event paths reach this method.
     */
    private void showTimeLabel(final String s, final ViewHolder holder) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                holder.sliderInfo.setVisibility(View.VISIBLE);
                holder.sliderInfo.setText(s);
            }
        });
    }


    /**
     * The track is reset to unselected at position 0, and its row gets "stopPlayback" with the
     * full duration for the label. The player is rewound but kept, so a later tap on the same
     * track goes through playOrPause's matching-path branch.
     */
    private void onPlaybackCompleted() {
        voiceAnnotation.setSelected(false);
        voiceAnnotation.setPlayCount(0);
        final String formattedDuration = formatTime(msToSeconds(mediaPlayer.getDuration()) * 1000);
        voiceAnnotation.notifyChange("stopPlayback", formattedDuration);
        cancelTimer();
        mediaPlayer.seekTo(0);
    }


    /**
     * Half-up rounding to whole seconds: 1499 gives 1 and 1500 gives 2.
     */
    private int msToSeconds(int milliseconds) {
        final double doubleMs = (double) milliseconds;
        final int intSeconds = (int) Math.round(doubleMs / 1000);
        return intSeconds;
    }


    /**
     * Cancel timer.
     */
    public void cancelTimer() {
        // A cancelled Timer cannot schedule again, so the field is nulled to let
        // startProgressTimer create a new one.
        if(progressTimer!=null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }


    /**
     * Load cover bitmap drawable.
     *
     * @param ownerId the owner id
     * @return the bitmap drawable
     */
    protected BitmapDrawable loadCover(String ownerId) {
        // Returns null when anything in loading fails, because the exception is swallowed and
        // drawable keeps its initial value.
        String coverPath = null;
        Bitmap bitmap = null;
        BitmapDrawable drawable = null;
        try {
            StoragePaths path = StoragePaths.getInstance();
            coverPath = path.getCoverPath(ownerId);

            // The cover is scaled to the list-image dimensions from resources, with no_cover
            // passed in as the fallback drawable.
            int requiredWidth = (int) activity.getResources().getDimensionPixelSize(R.dimen.width_image_listview);
            int requiredHeight = (int) activity.getResources().getDimensionPixelSize(R.dimen.height_image_listview);
            bitmap = AppUtils.getInstance().loadScaledBitmap(coverPath, activity, R.drawable.no_cover,
                    requiredWidth, requiredHeight);

            drawable = new BitmapDrawable(activity.getResources(), bitmap);
        } catch (Exception e) {

        }

        return drawable;
    }


    /**
     * Populate note.
     *
     * @param holder the holder
     * @param note   the note
     */
    protected void populateNote(ViewHolder holder, NoteAnnotation note) {
        if (holder.noteContent != null) {
            // Each tab, newline and carriage return becomes one space, so "a\r\nb" becomes "a  b".
            // getNoteText must not be null.
            final String convertedString = note.getNoteText().replaceAll("[\\t\\n\\r]", " ");

            holder.noteContent.setText(convertedString);
        }
    }

    /**
     * Build feed html string.
     *
     * @param name       the name
     * @param annotation the annotation
     * @return the string
     */
    protected Spanned buildFeedHtml(String name, String annotation) {
        // The name is HTML-escaped so markup in it shows as text; the colour values and resource
        // strings are inserted without escaping.
        String created = activity.getResources().getString(R.string.FEEDS_CREATED_A);
        int darkGrey = activity.getResources().getColor(R.color.dark_grey);
        int blackGrey = activity.getResources().getColor(R.color.black_grey);

        String type = getTypeLabel(annotation);
        if (annotation.equals("hyperlink")) {
            type = activity.getResources().getString(R.string.FEEDS_HYPERLINK);
        }

        return Html.fromHtml("<b><font COLOR=" + blackGrey + ">" + TextUtils.htmlEncode(name) + " " + "</font>"
                + "</b>" + "<font COLOR=" + darkGrey + ">"
                + created + " " + type + "</font>");
    }

    /**
     * Gets type label.
     *
     * @param annotation the annotation
     * @return the type label
     */
    private String getTypeLabel(String annotation) {
        // Types with no branch give an empty label, so the header ends with just the "created"
        // text.
        String type = "";

        if (annotation.equals("voice")) {
            type = activity.getResources().getString(R.string.FEEDS_VOICE_ANNOTATION);
        } else if (annotation.equals("note")) {
            type = activity.getResources().getString(R.string.FEEDS_NOTE);
        } else if (annotation.equals("hyperlink")) {
            type = activity.getResources().getString(R.string.FEEDS_HYPERLINK);
        } else if (annotation.equals("weblink")) {
            type = activity.getResources().getString(R.string.FEEDS_WEBLINK);
        } else if (annotation.equals("highlight")) {
            type = activity.getResources().getString(R.string.FEEDS_HIGHLIGHT);
        }

        return type;
    }




    /**
     * Is unlisted boolean.
     *
     * @param annotation the annotation
     * @return the boolean
     */
    protected boolean isUnlisted(AnnotationRecord annotation) {
        // Own annotations are listed without calling resolveAccess, because || short-circuits, so
        // their pinned value is not computed here.
        boolean unlisted = true;

        String ownerBookId = annotation.getOwner();

        if (ownerBookId.equals(AppState.lastBookId) || resolveAccess(annotation.getGroups(),annotation)) {
            unlisted = false;
        }
        return unlisted;
    }

    /**
     * Resolve access boolean.
     *
     * @param groups     the group ids
     * @param annotation the annotation
     * @return the boolean
     */
    protected Boolean resolveAccess(JSONArray groups, AnnotationRecord annotation) {
        // A non-null isPinned is returned as the cached answer. Otherwise access is true if the
        // annotation's groups hold bookId. Failing that, it is taken from the first feed group
        // owned by lastBookId, or false when none is owned, and cached through setPinned.
        Boolean access = null;
        if (annotation.isPinned() != null) {
            access = annotation.isPinned();
        } else {
            access = false;
            //Iterating over feeditems and comparing
            access = containsId(groups, bookId);
            if (access){
                // This true result is returned without setPinned, so it is recomputed on the next
                // call.
                return access;
            }
            for (int i = 0; i < feedItems.size(); i++) {
                Group group = feedItems.get(i);
                JSONArray groupsOwners = group.getOwners();
                for (int k = 0; k < groupsOwners.length(); k++) {
                    try {
                        // A malformed owner entry is logged and skipped, and the scan continues
                        // with the next owner.
                        if (groupsOwners.getJSONObject(k).getString("id").equals(AppState.lastBookId)) {
                            // Only the first group owned by the current book decides the answer;
                            // later groups are not checked.
                            access = containsId(groups, group.getId());
                            annotation.setPinned(access);
                            return access;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            annotation.setPinned(access);
        }
        return access;
    }

    /**
     * Linear scan that returns true at the first element equal to id. An empty array or a null id
     * gives false.
     */
    protected Boolean containsId(JSONArray groups, String id) {
        String groupId = "";
        Boolean access = false;
        for (int i = 0; i < groups.length(); i++) {
            try {
                groupId = groups.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(groupId.equals(id)){
                return true;
            }
        }
        return false;
    }


    /**
     * One per feed row. It is static, so it reaches the UI only through the static activity, and
     * it observes its annotation to mirror playback and download events.
     */
    protected static class ViewHolder implements Observer {
        protected ImageView avatarImage;
        protected TextView authorLabel;
        protected TextView noteLabel;
        protected TextView pageLabel;
        protected TextView typeLabel;
        protected ImageView typeIcon;
        protected ImageView deleteIcon;
        protected ImageView shareIcon;
        protected RelativeLayout actionLayout;
        protected RelativeLayout headerLayout;
        protected View divider;
        protected TextView hyperlinkLabel;
        protected TextView chapterTitle;
        protected TextView bookTitle;
        protected ImageView itemImage;
        protected TextView sourceLabel;
        protected TextView dateLabel;
        protected LinearLayout container;
        protected TextView planTitle;
        protected ImageView menuIcon;
        protected RelativeLayout footerLayout;
        protected ExpandableTextView noteContent;
        protected TextView highlightText;
        protected ImageView highlightColorView;
        protected SeekBar voiceSeekBar;
        protected TextView sliderInfo;
        protected TextView voiceAnnotationText;
        protected ImageView playIcon;
        protected TextView weblinkLabel;
        protected TextView weblinkUrl;
        protected ImageView downloadIcon;
        protected RelativeLayout progressLayout;
        protected ProgressButton downloadProgressButton;
        protected AnnotationRecord annotation;


        /**
         * Detaching from the previous annotation keeps a recycled holder from reacting to events
         * of the row it used to show.
         */
        public void setAnnotation(AnnotationRecord annotation){
            //Remove existing listener
            if (this.annotation != null){
                this.annotation.deleteObserver(this);
            }
            this.annotation = annotation;
            //observe the new annotation
            this.annotation.addObserver(this);
        }

        @Override
        public void update(Observable subject , Object value) {
            // Every notification must carry a DataEvent; other payloads fail the cast.
            final DataEvent eventModel = (DataEvent) value;
            String eventName = eventModel.eventName;

            Log.i("eventName feeds", eventName);

            if (eventName.equals("stopPlayback")) {
                // For "stopPlayback" the data is the already formatted total duration.
                final String totalDuration = eventModel.data.toString();

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playIcon.setImageResource(R.drawable.ic_feed_voice_active);
                    }
                });
                voiceSeekBar.setProgress(0);

                showTime(formatTime(0) + "/" + totalDuration);
                voiceSeekBar.setEnabled(false);

            } else if (eventName.equals("playingStatusChanged")) {
                final int MILLIS_TO_SECONDS = 1000;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        playIcon.setImageResource(R.drawable.ic_feed_voice_pause_active);
                    }
                });
                String totalDuration = "";
                JSONObject event = (JSONObject) eventModel.data;
                int progress = 0;
                try {
                    progress = event.getInt("progress");
                    totalDuration = event.getString("totalDuration");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                int maximumValue = voiceSeekBar.getMax();

                // Progress above the current max is ignored, so neither the bar nor the label goes
                // past the track length.
                if (progress <= maximumValue) {
                    voiceSeekBar.setProgress(progress);
                    final double doubleProgress = (double) progress;
                    // Timer progress is already whole seconds, so ceil usually leaves it
                    // unchanged: 5000 gives 5, then 5000 again.
                    final int progressSeconds = (int) Math.ceil((doubleProgress / MILLIS_TO_SECONDS));
                    final int progressMilliseconds = progressSeconds * MILLIS_TO_SECONDS;

                    showTime(formatTime(progressMilliseconds) + "/" + totalDuration);
                }

            } else if (eventName.equals("pausePlayback")) {
                playIcon.setImageResource(R.drawable.ic_feed_voice_active);
                voiceSeekBar.setEnabled(false);

            } else if (eventName.equals("startPlayback")) {
                playIcon.setImageResource(R.drawable.ic_feed_voice_pause_active);
                voiceSeekBar.setEnabled(true);

            } else if (eventName.equals("downloadStatusChanged")) {
                // The data is the same integer status that populateVoice reads from
                // getDownloadStatus.
                Integer downloadStatus = (Integer) eventModel.data;
                handleDownloadStatus(downloadStatus);


            } else if (eventName.equals("assetDownloadProgressChanged")) {
                updateDownloadProgress((Integer) eventModel.data);
            } else if (eventName.equals("assetDownloadProgressChanged")) {
                updateDownloadProgress((Integer) eventModel.data);
            }

        }

        protected void handleDownloadStatus(Integer downloadStatus) {
            // Values outside 0 to 3 change nothing, and 3 also reads the recording's duration.
            switch (downloadStatus) {
                case 2:
                    showDownloadInProgress();
                    break;

                case 1:
                    showDownloadPending();
                    break;

                case 0:
                    // Status 0 shows the download icon, hides the progress views, resets progress
                    // to 0 and disables both play and seek.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            downloadIcon.setVisibility(View.VISIBLE);
                            progressLayout.setVisibility(View.GONE);
                            downloadProgressButton.setVisibility(View.GONE);
                            downloadProgressButton.setProgress(0);
                            playIcon.setEnabled(false);
                            voiceSeekBar.setEnabled(false);
                            playIcon.setImageResource(R.drawable.ic_feed_voice_inactive);
                        }
                    });

                    break;

                case 3:
                    Log.d("JSLogs", "ASSET_DOWNLOADED");
                    onAssetDownloaded();
                    break;
            }
        }

        private void showDownloadInProgress() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playIcon.setEnabled(false);
                    playIcon.setImageResource(R.drawable.ic_feed_voice_inactive);
                    Log.d("JSLogs", "ASSET_IN_PROGRESS");
                    voiceSeekBar.setEnabled(false);
                    downloadIcon.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    downloadProgressButton.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Shows the same views as showDownloadInProgress: play and seek disabled, progress views
         * visible, download icon hidden.
         */
        private void showDownloadPending() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playIcon.setEnabled(false);
                    playIcon.setEnabled(false);
                    voiceSeekBar.setEnabled(false);
                    playIcon.setImageResource(R.drawable.ic_feed_voice_inactive);
                    downloadIcon.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.VISIBLE);
                    downloadProgressButton.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * The UI changes are posted first. The file is then prepared synchronously on the calling
         * thread to set the duration label and seek bar max.
         */
        private void onAssetDownloaded() {
            /** Asset no longer in progress **/
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playIcon.setEnabled(true);
                    downloadIcon.setVisibility(View.GONE);
                    downloadProgressButton.setVisibility(View.GONE);
                    progressLayout.setVisibility(View.GONE);
                    downloadProgressButton.setProgress(0);
                    playIcon.setImageResource(R.drawable.ic_feed_voice_active);
                }
            });

            /** Prepare the recording to read its duration **/
            MediaPlayer player = new MediaPlayer();
            String mediaFilePath = StoragePaths.getInstance().getFolderPath(AppState.deviceId) + "/" + "recordings/";
            String audioRecordingPath = mediaFilePath + annotation.getId() + Constants.mp4Extension;
            try {
                player.setDataSource(audioRecordingPath);
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                player.release();
                return;
            }
            int durationMilliseconds = player.getDuration();
            double durationSeconds = durationMilliseconds / 1000.0;
            final int roundedSeconds = (int) Math.round(durationSeconds);
            showTime(formatTime(0) + "/" + formatTime(roundedSeconds * 1000));
            // Same whole-second rounding as msToSeconds, e.g. 61499 ms gives a max of 61000.
            voiceSeekBar.setMax(toSeconds(player.getDuration()) * 1000);
            player.release();
        }

        /**
         * Same half-up rounding as the outer msToSeconds, which a static nested class cannot call.
         */
        private int toSeconds(int milliseconds) {
            final double doubleMs = (double) milliseconds;
            final int intSeconds = (int) Math.round(doubleMs / 1000);
            return intSeconds;
        }

        private void updateDownloadProgress(final Integer progress) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Progress is applied only while the button is showing and only when it is
                    // above 0, so 0 or negative values leave the bar as it is.
                    if (downloadProgressButton.getVisibility() == View.VISIBLE) {
                        Log.d("JSLogs", "updateProgress:" + String.valueOf(progress));
                        if (progress > 0) {
                            downloadProgressButton.setProgress(progress);
                        }
                    }
                }
            });
        }


        /**
         * Same "mm:ss" formatting as the outer formatTime, repeated because this static class
         * cannot call that instance method.
         */
        private String formatTime(int milliseconds) {
            final AppUtils appUtils =  AppUtils.getInstance();
            Locale currentLocale = Locale.getDefault();

            if (appUtils.isRtlLayout(activity))
                currentLocale = new Locale("en");

            return String.format(currentLocale, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milliseconds) - TimeUnit.HOURS.toMinutes( TimeUnit.MILLISECONDS.toHours(milliseconds)),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
        }

        private void showTime(final String s) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sliderInfo.setVisibility(View.VISIBLE);
                    sliderInfo.setText(s);
                }
            });
        }

    }

    /**
     * Release player.
     */
    public void releasePlayer(){
        // Runs on the UI thread. The position is saved first, then the player is reset, stopped
        // and released. The null afterwards makes the next tap build a new player in createPlayer.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pauseAndSavePosition();
                if (mediaPlayer != null){
                    mediaPlayer.reset();
                    mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });

    }

    /**
     * Pause and save position.
     */
    public void pauseAndSavePosition(){
        // holder is set in createPlayer together with voiceAnnotation, so a non-null holder means
        // voiceAnnotation can be used. Exceptions from a player in a bad state are logged, and the
        // timer is cancelled in every case.
        if(holder != null){
            voiceAnnotation.setSelected(true);
            if (mediaPlayer != null) {
                try {
                    voiceAnnotation.setPlayCount(mediaPlayer.getCurrentPosition());
                    mediaPlayer.pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
        cancelTimer();
    }

    /**
     * Pauses or releases the player when the playing voice annotation changes.
     *
     * @param annotationModel the changed annotation
     * @param selected        whether the annotation is still selected
     */
    public void onPlaybackChanged(AnnotationRecord annotationModel, boolean selected) {
        // Acts only for voice annotations whose id matches the loaded track. A selected track is
        // paused; one that is no longer selected has its player released.
        if(holder != null && annotationModel.getType().equals("voice")){
            if(voiceAnnotation.getId().equals(annotationModel.getId()) && selected) {
                pausePlaybackNow();
            } else if(voiceAnnotation.getId().equals(annotationModel.getId()) && !selected ){
                cancelTimer();
                releasePlayer();
            }
        }

    }

    /**
     * Pause playback now.
     */
    public void pausePlaybackNow() {
        // Marks the track selected and sends "pausePlayback" before pausing, so its row shows the
        // play icon. The saved position lets createPlayer or populateVoice resume from it.
        if(voiceAnnotation!=null) {
            // pause playback
            voiceAnnotation.setSelected(true);
            voiceAnnotation.notifyChange("pausePlayback", "");
            if (mediaPlayer != null) {
                try {
                    voiceAnnotation.setPlayCount(mediaPlayer.getCurrentPosition());
                    mediaPlayer.pause();
                    cancelTimer();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
