/*
 * Runs a sing-along recording screen for one base music clip. It downloads a backing track and a
 * reference track in parallel, and once both are saved it starts a native audio engine that
 * records, replays, previews and exports. State lives in currentStatus, which only
 * setCurrentStatus writes; repeating timers read it to move the lyric view, time labels, seek bar
 * and volume meters. The native layer reports export progress, playback end and saved recordings
 * through static JNI callbacks. These find the live fragment through the static currentInstance
 * and hop to the UI thread, and the last of them navigates to the publish screen.
 */
package com.torlalix.voicemash.ui.record;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.torlalix.voicemash.NativeInterface;
import com.torlalix.voicemash.R;
import com.torlalix.voicemash.VoicemashApp;
import com.torlalix.voicemash.activity.RecordActivity;
import com.torlalix.voicemash.ui.LyricView;
import com.torlalix.voicemash.ui.RecordEffectPanelView;
import com.torlalix.voicemash.util.AudioPlayerManager;
import com.torlalix.voicemash.util.DateUtil;
import com.torlalix.voicemash.util.FileDownloadManager;
import com.torlalix.voicemash.util.MidiHelper;
import com.torlalix.voicemash.util.VMUtil;
import com.parse.GetFileCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import androidx.activity.OnBackPressedCallback;
import androidx.navigation.NavDirections;
import androidx.navigation.Navigation;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;

/**
 * @noinspection deprecation
 */
public class RecordFragment extends Fragment {

	/**
	 * Bundle keys written only by the two-string factory below.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	private static final String TAG = "RecordFragment";
	public MaterialButton publishButton;
	public TextView songTitleTextView;
	/**
	 * Per-clip work directory, built in onCreate as the app files dir plus works/<clip objectId>,
	 * and passed to the native engine as its output location.
	 */
	public String outputDirPath;
	/**
	 * Local paths of the downloaded backing and reference audio, set by the download save
	 * callbacks and copied into the hosting RecordActivity; both must be non-null before
	 * prepareFinished creates the engine.
	 */
	public String bzFilePath;
	public String preFilePath;
	/**
	 * Unpacked from the fragment arguments in onCreate; mBaseMusicClipObject is dereferenced
	 * almost everywhere, and a non-null follow-sing post replaces the clip's backing file.
	 */
	public ParseObject mFollowSingPost;
	public ParseObject mBaseMusicClipObject;
	public ParseObject mInviteObject;
	public ParseObject mLyricWorkObject;
	public ProgressBar loadingProgressBar;
	public ProgressBar progressBar;
	public ConstraintLayout progressBarWrapper;
	public TextView bouncingTextView;
	public TextView loadingHintTextView;
	public LyricView lyricView;
	public MaterialButton recordButton;
	public MaterialButton adjustEffectButton;
	public MaterialButton closeButton;
	public MaterialButton playButton;
	public SeekBar audioProgressIndicatorSeekBar;
	public TextView audioPostionTextView;
	public TextView audioDurationTextView;

	public RecordEffectPanelView recordEffectPanelView;
	public boolean mRecContentChanged;
	private String mParam1;
	private String mParam2;
	private Timer timer = new Timer();
	private TimerTask timerTask;
	/**
	 * Repeating timers: 200 ms for time-related UI, 30 ms for volume meters, 40 ms for the
	 * autotune note mask. cleanAllTimer pauses and nulls them so the next use builds new ones.
	 */
	private VMUtil.TimerHelper timerHelper;
	private VMUtil.TimerHelper timerHelperForUpdateVolumeMeter;
	private VMUtil.TimerHelper timerHelperForSetMaskForAutotune;
	private ParseObject recLogObj;
	/**
	 * Timer ticks do not run their view work directly; each tick posts it through this main-looper
	 * handler.
	 */
	private Handler mainThreadHandler = new Handler(Looper.getMainLooper());
	/**
	 * Static handle the JNI callbacks use to reach the fragment; the constructor, both factories
	 * and onCreate all overwrite it, so it points at the most recently created instance.
	 */
	private static RecordFragment currentInstance;
	private View.OnClickListener modeButtonClickListener;
	private View recordingDeviceSpinner;
	public FileDownloadManager instDownloadManager;
	public FileDownloadManager prevDownloadManager;

	/**
	 * Per-file download percentages; the shown value is the smaller of the two, so the loading bar
	 * reaches 100 only when both files do. This initializer runs once at construction and gives 0.
	 */
	public int downloadPreviewProgress = 0;
	public int downloadInstrumentProgress = 0;
	public int globalDownloadProgress = Math.min(downloadPreviewProgress, downloadInstrumentProgress);

	/**
	 * Each save callback sets its own flag and calls prepareFinished only if the other flag is
	 * already set, so the engine is started from whichever download saves second.
	 */
	public boolean downloadPreviewFinished = false;
	public boolean downloadInstrumentFinished = false;
	public ParseFile instrumentParseFile;
	public ParseFile previewParseFile;

	/**
	 * Mode codes handed unchanged to the native engine through setNativeRecordMode; each
	 * effect-panel mode button maps to one of them.
	 */
	public static final int Record_Mode_Default = 0;
	public static final int Record_Mode_Raw = 1;
	public static final int Record_Mode_Autotune = 2;
	public static final int Record_Mode_Youyuan = 3;
	public static final int Record_Mode_OldRecord = 4;
	public static final int Record_Mode_CloseToEar = 5;

	/**
	 * status
	 */
	public static final int STATUS_StandBy = 0;
	/**
	 * Values held in currentStatus. setCurrentStatus adjusts buttons only for StandBy, Recording,
	 * Replaying and Previewing; for the other codes it stores the value and starts or resumes the
	 * time-UI timer, and the back handler reads the stored value.
	 */
	public static final int STATUS_Recording = 1;
	public static final int STATUS_Replaying = 2;
	public static final int STATUS_Previewing = 3;
	public static final int STATUS_PreviewDidEnd = 4;
	public static final int STATUS_ReplayDidEnd = 5;
	public static final int STATUS_RecordDidEnd = 6;
	public static final int STATUS_PreventUIOp = 10;
	public static final int STATUS_Exporting = 20;

	/**
	 * Written only through setCurrentStatus; read by timer posts, click handlers and the back
	 * handler.
	 */
	private int currentStatus = STATUS_StandBy;

	/**
	 * Registered in onResume and unregistered in onPause, so the two calls must stay paired.
	 */
	private BroadcastReceiver mPluginReceiver = new PluginBroadcastReceiver();

	/**
	 * Reused buffer for ExoPlayer's Util.getStringForTime, which clears and refills the builder on
	 * each call, so the 200 ms label updates build no new formatter.
	 */
	private final StringBuilder formatBuilder = new StringBuilder();
	private final Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());
	/**
	 * True only between touch start and touch end on the progress seek bar, so the timer's own
	 * setProgress calls never trigger seeks.
	 */
	public boolean isManualDraggingPlayingSeekBar = false;

	/**
	 * Registering here also covers the framework re-creating the fragment through its no-arg
	 * constructor, not just the factories.
	 */
	public RecordFragment() {
		currentInstance = RecordFragment.this;
	}

	public static RecordFragment newInstance(String param1, String param2) {
		RecordFragment fragment = new RecordFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		currentInstance = fragment;
		return fragment;
	}
	/**
	 * Packs the four Parse objects as parcelables under the keys onCreate reads back. base must be
	 * non-null because onCreate and onCreateView dereference it; followSing may be null.
	 */
	public static RecordFragment newInstance(ParseObject base, ParseObject invite,ParseObject followSing, ParseObject lyricTask) {
		RecordFragment fragment = new RecordFragment();
		Bundle args = new Bundle();
		args.putParcelable("base",base);
		args.putParcelable("invite", invite);
		args.putParcelable("followsing", followSing);
		args.putParcelable("lyric", lyricTask);
		fragment.setArguments(args);
		currentInstance = fragment;
		return fragment;
	}

	private static RecordFragment getCurrentInstance() {
		return currentInstance;
	}

	/**
	 * The native encoder reports three fractions, and the overlay shows their mean. Status is set
	 * to Exporting so the back handler warns instead of leaving. For example 1.0, 0.5 and 0.0
	 * average to 0.5, labelled 50% and drawn at half the bar's max.
	 */
	@Keep
	public static void jniCallback_encodeMP3Progress(float vocalEncodeProgress, float masterEncodeProgress, float bouncingProgress) {
		// Native threads cannot touch views, so every callback here hops to the UI thread through
		// the current instance's activity before changing state.
		getCurrentInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RecordFragment.getCurrentInstance().setCurrentStatus(STATUS_Exporting);
				Log.d("TAG", "run: jniCallback_encodeMP3Progress " + vocalEncodeProgress + masterEncodeProgress + bouncingProgress);
				// The percentage is cast to int, which truncates: a mean of 0.666 shows 66%.
				getCurrentInstance().showProgressBar("合成中" + (int) ((vocalEncodeProgress + masterEncodeProgress + bouncingProgress) / 3 * 100) + "%", (vocalEncodeProgress + masterEncodeProgress + bouncingProgress) / 3);
			}
		});
	}

	/**
	 * At replay end all native playback stops and status returns to StandBy, which re-enables the
	 * record button that Replaying had disabled.
	 */
	@Keep
	public static void jniCallback_replayPlayerReachEnd() {
		getCurrentInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.INSTANCE.stopALL();
				RecordFragment.getCurrentInstance().hideProgressBar();
				RecordFragment.getCurrentInstance().setCurrentStatus(STATUS_StandBy);
			}
		});
	}

	/**
	 * When the backing track ends, everything stops and StandBy re-enables the publish button that
	 * Recording had disabled.
	 */
	@Keep
	public static void jniCallback_bzPlayerReachEnd() {
		getCurrentInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NativeInterface.INSTANCE.stopALL();
				RecordFragment.getCurrentInstance().setCurrentStatus(STATUS_StandBy);
			}
		});
	}

	/**
	 * Last step of an export: clears the overlay, returns to StandBy, re-enables publishing and
	 * moves to the publish destination.
	 */
	@Keep
	public static void jniCallback_recordingsSaved() {
		getCurrentInstance().getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RecordFragment.getCurrentInstance().hideProgressBar();
				RecordFragment.getCurrentInstance().setCurrentStatus(STATUS_StandBy);
				RecordFragment.getCurrentInstance().publishButton.setEnabled(true);
				NavDirections navDirections = RecordFragmentDirections.actionRecordFragmentToPublishFragment();
				// Any view inside the navigation host resolves the controller; the publish button
				// is used because it is always bound by onCreateView.
				Navigation.findNavController(getCurrentInstance().publishButton).navigate(navDirections);
			}
		});
	}

	private void setNativeRecordMode(int mode) {
		NativeInterface.INSTANCE.setRecordMode(mode);
	}

	/**
	 * Pauses and drops all three timers; after nulling, updateTimeRalatedUI and updateVolumeMeters
	 * build new helpers instead of resuming these.
	 */
	private void cleanAllTimer() {
		if (timerHelperForSetMaskForAutotune != null) {
			timerHelperForSetMaskForAutotune.pauseTimer();
			timerHelperForSetMaskForAutotune = null;
		}

		if (timerHelper != null) {
			timerHelper.pauseTimer();
			timerHelper = null;
		}
		if (timerHelperForUpdateVolumeMeter != null) {
			timerHelperForUpdateVolumeMeter.pauseTimer();
			timerHelperForUpdateVolumeMeter = null;
		}
	}
	/**
	 * requireActivity throws when the fragment is not attached, and the cast assumes the host is a
	 * RecordActivity.
	 */
	private RecordActivity getRecordActivity() {
		return (RecordActivity) requireActivity();
	}
	/**
	 * Hides the bar and label, makes the wrapper non-clickable again and turns its background
	 * fully transparent, undoing showProgressBar.
	 */
	private void hideProgressBar() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressBar.setVisibility(View.INVISIBLE);
				bouncingTextView.setVisibility(View.INVISIBLE);
				progressBarWrapper.setClickable(false);
				progressBarWrapper.setBackgroundColor(Color.parseColor("#00FFFFFF"));
			}
		});
	}

	/**
	 * With no progress value the bar goes indeterminate.
	 */
	private void showProgressBar(Float... progresses) {
		showProgressBar("", progresses);
	}

	/**
	 * Only the first value is used, as a fraction of the bar's max: 0.25 with max 100 gives 25.
	 * Empty text hides the label. The wrapper becomes clickable with a dim background, so it takes
	 * taps that land on it while shown.
	 */
	private void showProgressBar(String text, Float... progresses) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progresses.length > 0) {
					float theProgress = progresses[0];
					progressBar.setIndeterminate(false);
					progressBar.setProgress((int) (theProgress * progressBar.getMax()));
				} else {
					progressBar.setIndeterminate(true);
				}
				if (text.length() > 0) {
					bouncingTextView.setText(text);
					bouncingTextView.setVisibility(View.VISIBLE);
				} else {
					bouncingTextView.setVisibility(View.INVISIBLE);
				}
				progressBar.setVisibility(View.VISIBLE);
				progressBarWrapper.setClickable(true);
				progressBarWrapper.setBackgroundColor(Color.parseColor("#8C202020"));
			}
		});
	}

	/**
	 * Must run on the UI thread because it changes buttons. It always starts or resumes the
	 * time-UI timer, but only StandBy and Recording start or resume the volume-meter timer; once
	 * running, that timer keeps ticking under other statuses until cleanAllTimer.
	 */
	private void setCurrentStatus(int status) {
		currentStatus = status;
		updateTimeRalatedUI();
		if (status == STATUS_StandBy || status == STATUS_Recording) {
			updateVolumeMeters();
		}
		if (status == STATUS_Recording) {
			recordButton.setSelected(true);
			playButton.setSelected(true);
			publishButton.setEnabled(false);
			// The latency tune view is passed false while recording and true while replaying;
			// other statuses leave it as it was.
			recordEffectPanelView.adjustLatencyTuneView(false);
		} else if (status == STATUS_Replaying) {
			recordButton.setSelected(false);
			recordButton.setEnabled(false);
			playButton.setSelected(true);
			recordEffectPanelView.adjustLatencyTuneView(true);
		} else if (status == STATUS_StandBy) {
			recordButton.setSelected(false);
			recordButton.setEnabled(true);
			publishButton.setEnabled(true);
			playButton.setEnabled(true);
			// In StandBy the play button shows selected when nothing recorded is playable, and
			// unselected when a take can be replayed.
			if (!NativeInterface.INSTANCE.hasRecordedCanPlay()) {
				playButton.setSelected(true);
			} else {
				playButton.setSelected(false);
			}
		} else if (status == STATUS_Previewing) {
			recordButton.setSelected(false);
			recordButton.setEnabled(false);
			publishButton.setEnabled(false);
			playButton.setEnabled(false);
		}
	}
	private int getCurrentStatus() {
		return currentStatus;
	}
	/**
	 * Called when both downloads have saved. The loading UI always gives way and recording is
	 * enabled. The engine is created here only with microphone permission, no running engine and
	 * both paths set; otherwise the record button creates it on first tap.
	 */
	private void prepareFinished() {
		loadingProgressBar.setVisibility(View.GONE);
		loadingHintTextView.setVisibility(View.GONE);
		lyricView.setVisibility(View.VISIBLE);
		recordButton.setEnabled(true);

		if (getContext().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED && !NativeInterface.INSTANCE.isEngineRunning() && bzFilePath != null && preFilePath != null) {
			Log.d(TAG, "createAudioEngine: " + DateUtil.getSimpleDateStringWithMS(new Date()));
			// A clip whose name contains this fixed marker passes true as the engine's last flag.
			// The record button repeats the same rule, so both places must change together.
			if (mBaseMusicClipObject.getString("clipOriginalSongName").contains("清唱")) {
				NativeInterface.INSTANCE.createAudioEngine(bzFilePath, preFilePath, outputDirPath, true);
			} else {
				NativeInterface.INSTANCE.createAudioEngine(bzFilePath, preFilePath, outputDirPath, false);
			}
			Log.d(TAG, "createAudioEngine: " + DateUtil.getSimpleDateStringWithMS(new Date()));

			// StandBy here starts the time and volume-meter timers and sets the buttons for the
			// first take.
			setCurrentStatus(STATUS_StandBy);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	private void prepareAssetsAndUpdateUI() {
		// Flags left from an earlier start would let the first finisher start the engine alone.
		downloadPreviewFinished = false;
		downloadInstrumentFinished = false;
		instrumentParseFile = mBaseMusicClipObject.getParseFile("instrumentAudioFile");
		// For a follow-sing post the backing comes from the post: its edited file if present,
		// otherwise its medium file.
		if (mFollowSingPost != null) {
			ParseFile theMediumParseFile = mFollowSingPost.getParseFile("attachedAudioFileMedium");
			ParseFile theEditedParseFile = mFollowSingPost.getParseFile("attachedAudioFileEdited");
			if (theEditedParseFile != null) {
				instrumentParseFile = theEditedParseFile;
			} else {
				instrumentParseFile = theMediumParseFile;
			}
		}
		previewParseFile = mBaseMusicClipObject.getParseFile("originalAudioFile");
		String theInstUrl = instrumentParseFile.getUrl();

		// executeOnExecutor with the thread pool lets both downloads run at once; plain execute
		// would queue them one after the other on the serial executor.
		instDownloadManager = new FileDownloadManager(new FileDownloadManager.AsyncResponse() {
			@Override
			public void onDownloadProgress(int progress) {
				downloadInstrumentProgress = progress;
				// Example: backing at 80 and reference at 30 shows 30, so the bar tracks the
				// slower file.
				globalDownloadProgress = Math.min(downloadInstrumentProgress, downloadPreviewProgress);
				loadingProgressBar.setProgress(globalDownloadProgress);
				// At 100 the loading UI is hidden early, the same views that prepareFinished
				// hides.
				if (globalDownloadProgress == 100) {
					loadingProgressBar.setVisibility(View.GONE);
					loadingHintTextView.setVisibility(View.GONE);
					lyricView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onSaveFileFinish(String fileAbsolutePath) {
				downloadInstrumentFinished = true;
				bzFilePath = fileAbsolutePath;
				getRecordActivity().bzPath = bzFilePath;
				// Whichever save finishes second sees the other flag set and starts the engine.
				if (downloadPreviewFinished) {
					prepareFinished();
				}
			}

		});
		instDownloadManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, theInstUrl);

		prevDownloadManager = new FileDownloadManager(new FileDownloadManager.AsyncResponse() {
			@Override
			public void onDownloadProgress(int progress) {
				downloadPreviewProgress = progress;
				globalDownloadProgress = Math.min(downloadInstrumentProgress, downloadPreviewProgress);
				loadingProgressBar.setProgress(globalDownloadProgress);
				if (globalDownloadProgress == 100) {
					loadingProgressBar.setVisibility(View.GONE);
					loadingHintTextView.setVisibility(View.GONE);
					lyricView.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onSaveFileFinish(String fileAbsolutePath) {
				// Each save callback sets its path before checking the other flag, so both paths
				// are set by the time prepareFinished runs.
				preFilePath = fileAbsolutePath;
				getRecordActivity().prePath = preFilePath;
				downloadPreviewFinished = true;
				if (downloadInstrumentFinished) {
					prepareFinished();
				}
			}

		});
		String thePreviewUrl = previewParseFile.getUrl();
		prevDownloadManager.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thePreviewUrl);

		// Clears the previous lyrics before loading new ones, since this method runs again on
		// every start.
		lyricView.reset();
		String sampleLyric;
		if (mBaseMusicClipObject.getString("lyric") != null) {
			sampleLyric = mBaseMusicClipObject.getString("lyric");
		} else {
			// Fallback lyric is a single line at time zero, so the view always has something to
			// show.
			sampleLyric = "[00:00:00]没有歌词";
		}

		// inpos and bzLength are scaled by 1000 into the same unit the timers pass to
		// setCurrentTimeMillis; inpos 62 becomes 62000.
		lyricView.setLyricString(sampleLyric, mBaseMusicClipObject.getLong("inpos") * 1000, mBaseMusicClipObject.getLong("bzLength") * 1000);
	}

	/**
	 * One log object per fragment instance: onCreate creates it with a begin time, and onDestroy
	 * reuses it to add an end time, so both land on the same record. Each call also adds the
	 * current user to the clip's recUsers relation.
	 */
	private void syncRecHistoryIn(boolean isRecBegin) {
		if (recLogObj == null) {
			recLogObj = ParseObject.create("VM_RecLog");
		}
		recLogObj.put("user", ParseUser.getCurrentUser());
		if (isRecBegin) {
			recLogObj.put("beginAt", new Date());
		} else {
			recLogObj.put("endAt", new Date());
		}
		recLogObj.put("onBaseMusicClip", mBaseMusicClipObject);
		mBaseMusicClipObject.getRelation("recUsers").add(ParseUser.getCurrentUser());
		recLogObj.saveInBackground();
	}

	/**
	 * Used by the raw and autotune mode buttons. It fetches the clip's mel MIDI file in the
	 * background and parses it. It then starts a 40 ms timer that sends the native autotune a note
	 * mask for the notes at the backing track's position, adjusted by the current pitch shift.
	 * Nothing happens when the clip has no mel file.
	 */
	private void updateNoteMaskRealtime() {
		if (this.mBaseMusicClipObject.getParseFile("mel") != null) {
			this.mBaseMusicClipObject.getParseFile("mel").getFileInBackground(new GetFileCallback() {
				@Override
				public void done(File file, ParseException e) {
					try {
						Sequence theSeqFromStream = MidiSystem.getSequence(file);

						MidiHelper.getTempoFromSeq(theSeqFromStream);
						new Handler();
						MidiHelper.getNoteFromSeq(theSeqFromStream);
						// A timer from an earlier mode tap is stopped before this one replaces it.
						if (timerHelperForSetMaskForAutotune != null) {
							timerHelperForSetMaskForAutotune.pauseTimer();
						}
						timerHelperForSetMaskForAutotune = new VMUtil.TimerHelper(new Runnable() {
							@Override
							public void run() {
								mainThreadHandler.post(new Runnable() {
									@Override
									public void run() {
										// The backing position is scaled by 1000 and cast to long,
										// so 12.5 becomes 12500.
										List<MidiHelper.MidiNote> singleNoteList = MidiHelper.getNotesAtTime((long) (NativeInterface.INSTANCE.getBzCurrent() * 1000));
										// When no note sounds at this time no mask is sent, and
										// the native side keeps the last one.
										if (singleNoteList.size() > 0) {

											NativeInterface.INSTANCE.setRealTimeNoteMaskForAT(MidiHelper.getRealnotemaskfromATMSKString(MidiHelper.getNoteMaskFromMidiNotes(singleNoteList), (int) NativeInterface.INSTANCE.getCurrentPitchShift()));
										}
									}
								});
							}
						}, 0, 40);
						// A new helper starts only on resumeTimer, the same pattern used for the
						// other timers.
						timerHelperForSetMaskForAutotune.resumeTimer();
					} catch (Exception error) {

					}
				}
			});
		}
	}

	/**
	 * Resumes the existing helper, or builds a 200 ms one. Each tick picks a player by status,
	 * places the lyric view at inpos plus that player's position, and fills the time labels and
	 * seek bar. Exporting and the end statuses leave the UI as it is.
	 */
	private void updateTimeRalatedUI() {
		if (this.timerHelper != null) {
			this.timerHelper.resumeTimer();
		} else {
			this.timerHelper = new VMUtil.TimerHelper(new Runnable() {
				@Override
				public void run() {
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							if (getCurrentStatus() == STATUS_Replaying) {
								lyricView.setCurrentTimeMillis(mBaseMusicClipObject.getLong("inpos") * 1000 + (long) (NativeInterface.INSTANCE.getReplayCurrent() * 1000));
								audioDurationTextView.setText(Util.getStringForTime(formatBuilder, formatter, (long) (NativeInterface.INSTANCE.getReplayDuration() * 1000)));
								audioPostionTextView.setText(Util.getStringForTime(formatBuilder, formatter, (long) (NativeInterface.INSTANCE.getReplayCurrent() * 1000)));
								// Computed in double: max 1000, position 15 and duration 60 give
								// 250. A zero duration raises no exception, and setProgress clamps
								// out-of-range values to the bar's bounds.
								audioProgressIndicatorSeekBar.setProgress((int) ((audioProgressIndicatorSeekBar.getMax() * 1.0 * NativeInterface.INSTANCE.getReplayCurrent()) / NativeInterface.INSTANCE.getReplayDuration()));

							} else if (getCurrentStatus() == STATUS_Recording) {
								lyricView.setCurrentTimeMillis(mBaseMusicClipObject.getLong("inpos") * 1000 + (long) (NativeInterface.INSTANCE.getBzCurrent() * 1000));
								audioDurationTextView.setText(Util.getStringForTime(formatBuilder, formatter, (long) (NativeInterface.INSTANCE.getBzDuration() * 1000)));
								audioPostionTextView.setText(Util.getStringForTime(formatBuilder, formatter, (long) (NativeInterface.INSTANCE.getBzCurrent() * 1000)));
								audioProgressIndicatorSeekBar.setProgress((int) ((audioProgressIndicatorSeekBar.getMax() * 1.0 * NativeInterface.INSTANCE.getBzCurrent()) / NativeInterface.INSTANCE.getBzDuration()));

							} else if (getCurrentStatus() == STATUS_StandBy) {
								// StandBy puts the lyric view back at the clip start and clears
								// the seek bar and both meter bars.
								lyricView.setCurrentTimeMillis(mBaseMusicClipObject.getLong("inpos") * 1000);
								audioProgressIndicatorSeekBar.setProgress(0);
								recordEffectPanelView.bzVolumeSeekBar.setSecondaryProgress(0);
								recordEffectPanelView.micVolumeSeekBar.setSecondaryProgress(0);
							} else if (getCurrentStatus() == STATUS_Previewing) {
								lyricView.setCurrentTimeMillis(mBaseMusicClipObject.getLong("inpos") * 1000 + (long) (NativeInterface.INSTANCE.getPreCurrent() * 1000));
								audioDurationTextView.setText(Util.getStringForTime(formatBuilder, formatter, (long) (NativeInterface.INSTANCE.getPreDuration() * 1000)));
								audioPostionTextView.setText(Util.getStringForTime(formatBuilder, formatter, (long) (NativeInterface.INSTANCE.getPreCurrent() * 1000)));
								audioProgressIndicatorSeekBar.setProgress((int) ((audioProgressIndicatorSeekBar.getMax() * 1.0 * NativeInterface.INSTANCE.getPreCurrent()) / NativeInterface.INSTANCE.getPreDuration()));

							}
						}
					});
				}
			}, 0, 200);
			this.timerHelper.resumeTimer();
		}
	}

	/**
	 * Resumes or builds a 30 ms meter timer. Each tick scales the native levels to each volume
	 * bar's max as secondary progress: 0.4 with max 100 gives 40. In StandBy both are set back to
	 * 0 on the same tick, so the meters show no level then.
	 */
	private void updateVolumeMeters() {
		if (this.timerHelperForUpdateVolumeMeter != null) {
			this.timerHelperForUpdateVolumeMeter.resumeTimer();
		} else {
			this.timerHelperForUpdateVolumeMeter = new VMUtil.TimerHelper(new Runnable() {
				@Override
				public void run() {
					mainThreadHandler.post(new Runnable() {
						@Override
						public void run() {
							int currentVolumeProgress = (int) (NativeInterface.INSTANCE.getBZCurrentVolume() * recordEffectPanelView.bzVolumeSeekBar.getMax());
							recordEffectPanelView.bzVolumeSeekBar.setSecondaryProgress(currentVolumeProgress);

							currentVolumeProgress = (int) (NativeInterface.INSTANCE.getMicCurrentVolume() * recordEffectPanelView.micVolumeSeekBar.getMax());
							recordEffectPanelView.micVolumeSeekBar.setSecondaryProgress(currentVolumeProgress);
							if (currentStatus == STATUS_StandBy) {
								recordEffectPanelView.bzVolumeSeekBar.setSecondaryProgress(0);
								recordEffectPanelView.micVolumeSeekBar.setSecondaryProgress(0);
							}
						}
					});
				}
			}, 0, 30);
			this.timerHelperForUpdateVolumeMeter.resumeTimer();
		}
	}

	/**
	 * Registers the instance and stops playback on the app-wide ExoPlayer. It then unpacks the
	 * arguments, prepares the work directory, logs the session start and installs the back
	 * handler.
	 */
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		Log.d(TAG, "onCreate: " + DateUtil.getSimpleDateStringWithMS(new Date()));
		currentInstance = RecordFragment.this;
		super.onCreate(savedInstanceState);

		SimpleExoPlayer exoPlayer = AudioPlayerManager.sharedAudioPlayerManager().getGlobalExoPlayer();
		exoPlayer.setPlayWhenReady(false);
		if (getArguments() != null) {
			mBaseMusicClipObject = getArguments().getParcelable("base");
			mInviteObject = getArguments().getParcelable("invite");
			mFollowSingPost = getArguments().getParcelable("followsing");
			mLyricWorkObject = getArguments().getParcelable("lyric");
			// Yields <files dir>/works/<objectId>; one directory per base clip, shared by every
			// session on that clip.
			outputDirPath = VoicemashApp.applicationContext.getFilesDir().getAbsolutePath() + File.separator + "works" + File.separator + mBaseMusicClipObject.getObjectId();
			File outputdir = new File(outputDirPath);
			if (!outputdir.exists()) {
				outputdir.mkdirs();
			} else {
				// An existing directory has its direct entries deleted; delete on a non-empty
				// subdirectory returns false and leaves it in place.
				for (String s : outputdir.list()) {
					new File(outputdir.getPath(), s).delete();
				}
			}


		}
		// While exporting, back shows a snackbar whose action stops native work and then leaves.
		// While recording, the snackbar's action leaves straight away, and the engine is later
		// destroyed in onPause. In any other status back finishes the activity.
		OnBackPressedCallback callback = new OnBackPressedCallback(true) {

			@Override
			public void handleOnBackPressed() {
				if (currentStatus == STATUS_Exporting) {
					Snackbar snackbar = Snackbar.make(getView(), "导出中请稍后...", Snackbar.LENGTH_SHORT);
					snackbar.setAction("退出", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							NativeInterface.INSTANCE.stopALL();
							// popBackStack returns false when this is the graph's first
							// destination, and the whole activity is finished instead.
							if (!Navigation.findNavController(getView()).popBackStack()) {
								getActivity().finish();
							}
						}
					});
					snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimaryDark, null));
					snackbar.show();
				} else if (currentStatus == STATUS_Recording) {
					Snackbar snackbar = Snackbar.make(getView(), "录制中，要退出吗？", Snackbar.LENGTH_SHORT);
					snackbar.setAction("退出", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (!Navigation.findNavController(getView()).popBackStack()) {
								getActivity().finish();
							}
						}
					});
					snackbar.setActionTextColor(getResources().getColor(R.color.colorPrimaryDark, null));
					snackbar.show();
				} else {
					getActivity().finish();
				}
			}
		};
		syncRecHistoryIn(true);
		// Passing the fragment as lifecycle owner removes the callback when the fragment is
		// destroyed.
		requireActivity().getOnBackPressedDispatcher().addCallback(this, callback);
	}

	/**
	 * Binds every view field that the listeners, timers and JNI callbacks use. Recording and
	 * publishing start disabled until assets are ready and a take exists.
	 */
	@SuppressLint("SetTextI18n")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView: " + DateUtil.getSimpleDateStringWithMS(new Date()));
		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.fragment_record, container, false);

		songTitleTextView = root.findViewById(R.id.record_song_title);
		// The title reads the base clip, so the arguments must already have been unpacked in
		// onCreate.
		songTitleTextView.setText(mBaseMusicClipObject.getString("clipOriginalSongName") + "[片段]");

		publishButton = root.findViewById(R.id.record_publish_button);
		publishButton.setEnabled(false);

		adjustEffectButton = root.findViewById(R.id.record_effect_button);
		// Starts selected, so the first tap deselects it and hides the effect panel.
		adjustEffectButton.setSelected(true);

		recordButton = root.findViewById(R.id.record_record_button);
		recordButton.setEnabled(false);

		closeButton = root.findViewById(R.id.record_close_button);
		playButton = root.findViewById(R.id.record_stop_replay_button);
		loadingProgressBar = root.findViewById(R.id.record_song_loading_progressbar);
		loadingHintTextView = root.findViewById(R.id.record_song_loading_hint_text);

		lyricView = root.findViewById(R.id.record_lyricView);
		audioProgressIndicatorSeekBar = root.findViewById(R.id.record_seekbar);
		audioPostionTextView = root.findViewById(R.id.record_position_textview);
		audioDurationTextView = root.findViewById(R.id.record_duration_textview);

		recordEffectPanelView = root.findViewById(R.id.record_effect_panel);
		progressBar = root.findViewById(R.id.record_progress_bar);
		// The export overlay starts hidden and non-clickable, the same state hideProgressBar
		// leaves.
		progressBar.setVisibility(View.INVISIBLE);
		bouncingTextView = root.findViewById(R.id.bouncingTextView);
		bouncingTextView.setVisibility(View.INVISIBLE);
		progressBarWrapper = root.findViewById(R.id.progressWrapper);
		progressBarWrapper.setClickable(false);
		return root;
	}

	/**
	 * Cancels any unfinished download with interruption, stops timers and writes the session end.
	 * Both managers must already exist, which onStart's posted preparation provides.
	 */
	@Override
	public void onDestroy() {
		if (instDownloadManager.getStatus() != AsyncTask.Status.FINISHED) {
			instDownloadManager.cancel(true);
		}
		if (prevDownloadManager.getStatus() != AsyncTask.Status.FINISHED) {
			prevDownloadManager.cancel(true);
		}
		cleanAllTimer();
		syncRecHistoryIn(false);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Unregisters the receiver that onResume registered, stops the timers and destroys the
		// native engine. After a pause without a stop, onStart does not run again, so the engine
		// comes back only when the record button is tapped.
		getActivity().unregisterReceiver(mPluginReceiver);

		cleanAllTimer();
		NativeInterface.INSTANCE.destroyAudioEngine();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// Headset plug is a sticky broadcast, so the receiver gets the current state right after
		// registering, as well as later plug changes.
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
		getActivity().registerReceiver(mPluginReceiver, filter);
	}

	/**
	 * Asset preparation is posted to the main thread, because it also sets the lyric view; the
	 * downloads themselves run in the background. It is repeated on every start, so both downloads
	 * restart each time the fragment becomes visible again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		mainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				prepareAssetsAndUpdateUI();
			}
		});
	}

	/**
	 * Public entry that restarts both downloads and the lyric view on the calling thread; it
	 * touches views, so call it on the UI thread.
	 */
	public void reloadAssetAndUpdateUI() {
		prepareAssetsAndUpdateUI();
	}

	/**
	 * Wires all click and seek listeners to the views bound in onCreateView.
	 */
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		adjustEffectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Selection is flipped first and panel visibility then follows the new state.
				adjustEffectButton.setSelected(!adjustEffectButton.isSelected());

				if (adjustEffectButton.isSelected()) {
					recordEffectPanelView.setVisibility(View.VISIBLE);
				} else {
					recordEffectPanelView.setVisibility(View.GONE);
				}
			}
		});
		// Starting creates the engine if it is not running, using the same marker rule as
		// prepareFinished. It then centres the latency bar and begins recording. Tapping again
		// during recording stops everything and returns to StandBy.
		recordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getCurrentStatus() != STATUS_Recording) {
					if (!NativeInterface.INSTANCE.isEngineRunning()) {
						if (mBaseMusicClipObject.getString("clipOriginalSongName").contains("清唱")) {
							NativeInterface.INSTANCE.createAudioEngine(bzFilePath, preFilePath, outputDirPath, true);
						} else {
							NativeInterface.INSTANCE.createAudioEngine(bzFilePath, preFilePath, outputDirPath, false);
						}
					}
					// Centres the latency bar: a max of 200 gives 100.
					recordEffectPanelView.latencySeekBar.setProgress(recordEffectPanelView.latencySeekBar.getMax() / 2);
					NativeInterface.INSTANCE.beginRecording();
					setCurrentStatus(STATUS_Recording);
				} else {
					NativeInterface.INSTANCE.stopALL();
					setCurrentStatus(STATUS_StandBy);
				}


			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requireActivity().finish();
			}
		});
		// During recording this button stops the take. Otherwise it toggles replay of the recorded
		// master, and does nothing when no take is playable.
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentStatus == STATUS_Recording) {
					NativeInterface.INSTANCE.stopALL();
					setCurrentStatus(STATUS_StandBy);
				} else if (NativeInterface.INSTANCE.hasRecordedCanPlay()) {
					if (currentStatus != STATUS_Replaying) {
						NativeInterface.INSTANCE.replayMasterRecorded();
						setCurrentStatus(STATUS_Replaying);
					} else {
						NativeInterface.INSTANCE.stopALL();
						setCurrentStatus(STATUS_StandBy);
					}
				}
			}
		});

		// Only user drags seek, and only during replay or preview. The fraction of the bar times
		// the duration is cast to long: progress 500 of 1000 over a duration of 41 gives 20.
		audioProgressIndicatorSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (isManualDraggingPlayingSeekBar) {
					if (currentStatus == STATUS_Replaying) {
						NativeInterface.INSTANCE.replaySeekTo((long) (1.0f * progress / seekBar.getMax() * NativeInterface.INSTANCE.getReplayDuration()));
					} else if (currentStatus == STATUS_Previewing) {
						NativeInterface.INSTANCE.previewSeekTo((long) (1.0f * progress / seekBar.getMax() * NativeInterface.INSTANCE.getPreDuration()));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				// The equals check keeps the flag tied to this seek bar if the listener is ever
				// shared.
				if (seekBar.equals(audioProgressIndicatorSeekBar)) {
					isManualDraggingPlayingSeekBar = true;
				}
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar.equals(audioProgressIndicatorSeekBar)) {
					isManualDraggingPlayingSeekBar = false;
				}
			}
		});

		// Returns to StandBy first, then refuses with a snackbar when nothing playable was
		// recorded.
		publishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				setCurrentStatus(STATUS_StandBy);
				if (!NativeInterface.INSTANCE.hasRecordedCanPlay()) {
					VMUtil.showSnackBar(v, "录制太短，请录长一点", getContext());
					return;
				}

				// Export runs on its own thread so the UI thread stays free for the progress
				// callbacks; the finished result arrives through jniCallback_recordingsSaved.
				new Thread(new Runnable() {
					@Override
					public void run() {

						NativeInterface.INSTANCE.stopALL();
						getCurrentInstance().showProgressBar("合成中", 0f);
						// One fixed song name and one fixed clip id export without the backing
						// source as the reference; every other clip uses it.
						if (mBaseMusicClipObject.getString("clipOriginalSongName").equals("清唱4分钟") || mBaseMusicClipObject.getObjectId().equals("dri2KBrrZp")) {
							NativeInterface.INSTANCE.setUseBZSourceAsExportRef(false);
						} else {
							NativeInterface.INSTANCE.setUseBZSourceAsExportRef(true);
						}
						NativeInterface.INSTANCE.export();
					}
				}).start();


			}
		});

		// Keeps exactly one mode button selected and sends its code to the engine. Raw and
		// autotune also start the note-mask loading.
		modeButtonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v.equals(recordEffectPanelView.defaultModeButton)) {
					recordEffectPanelView.defaultModeButton.setSelected(true);
					recordEffectPanelView.rawModeButton.setSelected(false);
					recordEffectPanelView.autotuneModeButton.setSelected(false);
					recordEffectPanelView.youyuanModeButton.setSelected(false);
					recordEffectPanelView.oldrecordModeButton.setSelected(false);
					recordEffectPanelView.closetoearModeButton.setSelected(false);
					setNativeRecordMode(Record_Mode_Default);
				} else if (v.equals(recordEffectPanelView.rawModeButton)) {
					recordEffectPanelView.defaultModeButton.setSelected(false);
					recordEffectPanelView.rawModeButton.setSelected(true);
					recordEffectPanelView.autotuneModeButton.setSelected(false);
					recordEffectPanelView.youyuanModeButton.setSelected(false);
					recordEffectPanelView.oldrecordModeButton.setSelected(false);
					recordEffectPanelView.closetoearModeButton.setSelected(false);
					setNativeRecordMode(Record_Mode_Raw);
					updateNoteMaskRealtime();
				} else if (v.equals(recordEffectPanelView.autotuneModeButton)) {
					recordEffectPanelView.defaultModeButton.setSelected(false);
					recordEffectPanelView.rawModeButton.setSelected(false);
					recordEffectPanelView.autotuneModeButton.setSelected(true);
					recordEffectPanelView.youyuanModeButton.setSelected(false);
					recordEffectPanelView.oldrecordModeButton.setSelected(false);
					recordEffectPanelView.closetoearModeButton.setSelected(false);
					setNativeRecordMode(Record_Mode_Autotune);
					updateNoteMaskRealtime();
				} else if (v.equals(recordEffectPanelView.youyuanModeButton)) {
					recordEffectPanelView.defaultModeButton.setSelected(false);
					recordEffectPanelView.rawModeButton.setSelected(false);
					recordEffectPanelView.autotuneModeButton.setSelected(false);
					recordEffectPanelView.youyuanModeButton.setSelected(true);
					recordEffectPanelView.oldrecordModeButton.setSelected(false);
					recordEffectPanelView.closetoearModeButton.setSelected(false);
					setNativeRecordMode(Record_Mode_Youyuan);
				} else if (v.equals(recordEffectPanelView.oldrecordModeButton)) {
					recordEffectPanelView.defaultModeButton.setSelected(false);
					recordEffectPanelView.rawModeButton.setSelected(false);
					recordEffectPanelView.autotuneModeButton.setSelected(false);
					recordEffectPanelView.youyuanModeButton.setSelected(false);
					recordEffectPanelView.oldrecordModeButton.setSelected(true);
					recordEffectPanelView.closetoearModeButton.setSelected(false);
					setNativeRecordMode(Record_Mode_OldRecord);
				} else if (v.equals(recordEffectPanelView.closetoearModeButton)) {
					recordEffectPanelView.defaultModeButton.setSelected(false);
					recordEffectPanelView.rawModeButton.setSelected(false);
					recordEffectPanelView.autotuneModeButton.setSelected(false);
					recordEffectPanelView.youyuanModeButton.setSelected(false);
					recordEffectPanelView.oldrecordModeButton.setSelected(false);
					recordEffectPanelView.closetoearModeButton.setSelected(true);
					setNativeRecordMode(Record_Mode_CloseToEar);
				}
			}
		};
		// Every touchable view in the wrapper gets this listener; one that matches none of the
		// mode buttons falls through every branch and does nothing.
		for (View v : recordEffectPanelView.modeButtonWrapper.getTouchables()) {
			v.setOnClickListener(modeButtonClickListener);
		}

		// Raises pitch by one up to the panel's maximum, then sends it to the engine and the
		// activity. The label shows a prefix and the value when positive, fixed text at zero, and
		// a prefix with the absolute value when negative. The int cast drops any fraction.
		recordEffectPanelView.pitchUpBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recordEffectPanelView.pitchValue >= recordEffectPanelView.PITCHMAXVALUE) {
					return;
				}
				recordEffectPanelView.pitchValue++;
				NativeInterface.INSTANCE.setBzPitch(recordEffectPanelView.pitchValue);
				RecordActivity activity = (RecordActivity) getActivity();
				activity.setCurrentPitch(recordEffectPanelView.pitchValue);
				recordEffectPanelView.pitchTextView.setText(recordEffectPanelView.pitchValue > 0 ? ("升" + (int) recordEffectPanelView.pitchValue) : (recordEffectPanelView.pitchValue == 0 ? ("变调") : ("降" + (int) Math.abs(recordEffectPanelView.pitchValue))));
			}
		});

		// Mirror of pitch up, bounded below by the panel's minimum; at -2 the label shows its
		// negative prefix followed by 2.
		recordEffectPanelView.pitchDownBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recordEffectPanelView.pitchValue <= recordEffectPanelView.PITCHMINVALUE) {
					return;
				}

				recordEffectPanelView.pitchValue--;
				NativeInterface.INSTANCE.setBzPitch(recordEffectPanelView.pitchValue);
				RecordActivity activity = (RecordActivity) getActivity();
				activity.setCurrentPitch(recordEffectPanelView.pitchValue);
				recordEffectPanelView.pitchTextView.setText(recordEffectPanelView.pitchValue > 0 ? ("升" + (int) recordEffectPanelView.pitchValue) : (recordEffectPanelView.pitchValue == 0 ? ("变调") : ("降" + (int) Math.abs(recordEffectPanelView.pitchValue))));
			}
		});

		// Preview starts only from StandBy with a running engine, and stops only from Previewing;
		// in any other status the tap is ignored. The button's selection flips only when one of
		// these actually happens.
		recordEffectPanelView.previewButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentStatus == STATUS_StandBy) {
					if (NativeInterface.INSTANCE.isEngineRunning()) {
						NativeInterface.INSTANCE.beginPreviewing();
						setCurrentStatus(STATUS_Previewing);
						recordEffectPanelView.previewButton.setSelected(!recordEffectPanelView.previewButton.isSelected());
					}

				} else if (currentStatus == STATUS_Previewing) {
					NativeInterface.INSTANCE.stopALL();
					setCurrentStatus(STATUS_StandBy);
					recordEffectPanelView.previewButton.setSelected(!recordEffectPanelView.previewButton.isSelected());
				}
			}
		});
		// The superclass call comes after wiring, and every listener above already has its views.
		super.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Only logs the plug event, hopping to the UI thread through the fragment's activity.
	 */
	public class PluginBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.d("TAG", "Intent.HEADSET_PLUG #");
				}
			});
		}
	}
}
