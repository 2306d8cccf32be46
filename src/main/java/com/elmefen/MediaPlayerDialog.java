/*
 * Shows a full-screen dialog that plays one media path in a VideoView. The upper area takes the
 * remaining height and holds the video, a close button, a loading spinner and an optional logo. A
 * 90 dp bottom bar holds the seek bar, the play/pause button, the elapsed time and an optional bar
 * image. A caller sets the path through setMediaPath (or its video and audio aliases), and
 * startPlay starts playback plus a 500 ms Handler loop that copies the position to the seek bar
 * and time text. The prepared callback reveals and wires the controls, completion or the close
 * button dismisses the dialog, and onStop ends the loop.
 */
package com.elmefen;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * MediaPlayer Dialog 負責播放影音
 */

public class MediaPlayerDialog extends CustomDialog {
	/**
	 * Static, so one flag is shared by all instances of this class.
	 */
	public static AtomicBoolean isShown = new AtomicBoolean(false);
	private VideoView mVideoView;
	private SeekBar mSeekBar;
	private ImageButton mCloseButton;
	private ImageButton mControlButton;
	private LinearLayout mlinearLayout;
	private FrameLayout mLayoutBottom;
	private FrameLayout mLayoutTop;
	private ProgressBar mProgressBar;
	private TextView mTimeText;
	private ImageView imageLogo;
	private ImageView imageBar;
	private boolean isMoveingSeekBar = false;
	/**
	 * The no-argument Handler binds to the constructing thread's looper, so updatePositionRunnable
	 * runs on that thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Read later by the error and prepared callbacks, which check its prefix and its extension.
	 */
	private String mediaPath = "";
	private static int FILL_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
	private static int WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT;

	/**
	 * Points at the most recently constructed instance; each constructor call overwrites it and
	 * this class never clears it.
	 */
	public static Dialog mediaDialog = null;

	public MediaPlayerDialog(Context context, AdControl.OnDialogCreateListener onDialogCreateListener) {
		super(context, onDialogCreateListener);
		mediaDialog = this;
		// init runs inside the constructor, so every view and listener exists before a caller can
		// set a path.
		init(context);
	}

	/**
	 * 初始化物件
	 */
	private void init(final Context context) {

		// The back key and touches outside the window both dismiss the dialog, which also leads to
		// onStop.
		setCancelable(true);
		setCanceledOnTouchOutside(true);

		mVideoView = new VideoView(context);
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// retry a pre-cached local file by opening it directly
				if (mediaPath.startsWith("file://")) {
					File f = new File(mediaPath.replace("file://", ""));
					try {
						Config.LogDebug("MediaPlayerDialog", "Load Pre Cached Media");
						FileInputStream fi = new FileInputStream(f);
						mp.reset();
						// Resets the failed player and gives it the open descriptor from offset 0
						// with length available(), then prepares synchronously and starts, outside
						// VideoView's own path handling.
						mp.setDataSource(fi.getFD(), 0, fi.available());
						fi.close(); // the player keeps its own copy of the descriptor
						mp.prepare();
						mp.start();
						// Returning true marks the error as handled, so VideoView skips its own
						// error handling.
						return true;
					} catch (Exception e) {
						e.printStackTrace();
						return false;
					}
				}
				return false;
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Reaching the end closes the dialog instead of leaving it on the last frame.
				MediaPlayerDialog.this.dismiss();
			}
		});
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@SuppressLint("NewApi")
			@Override
			public void onPrepared(MediaPlayer mp) {

				// Replaces the indeterminate spinner with the seek bar and time text once the
				// source is ready.
				mProgressBar.setVisibility(View.GONE);
				mSeekBar.setVisibility(View.VISIBLE);
				mTimeText.setVisibility(View.VISIBLE);

				mVideoView.setVisibility(View.VISIBLE);
				// imageBar and imageLogo are only created on SDK 8 and later, so each use is
				// guarded by the same check to avoid touching a null field.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					imageBar.setVisibility(View.VISIBLE);
				}
				// The extension test is case-sensitive. .mp4 and .3gp get a transparent video
				// background and white time text; anything else, such as .mp3 or .MP4, gets light
				// backgrounds and the logo.
				if (mediaPath.endsWith(".mp4") || mediaPath.endsWith(".3gp")) {
					mVideoView.setBackgroundColor(Color.TRANSPARENT);
					mTimeText.setTextColor(Color.WHITE);
					// getAlpha() exists from SDK 11 on, hence this check and the NewApi
					// suppression on this method.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						Config.LogDebug("AA", mVideoView.getAlpha() + "," + mLayoutBottom.getAlpha());
					}
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
						imageLogo.setVisibility(View.VISIBLE);
					}
					mVideoView.setBackgroundResource(android.R.color.background_light);
					mlinearLayout.setBackgroundResource(android.R.color.background_light);
				}

				mSeekBar.setProgress(0);
				// The max is the duration in milliseconds, so the progress from updatePosition and
				// the value passed to seekTo share one unit.
				mSeekBar.setMax(mVideoView.getDuration());

				// Shown only now because its click listener is attached just below.
				mControlButton.setVisibility(View.VISIBLE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					mControlButton.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "icon_stop")));
				} else {
					mControlButton.setImageResource(android.R.drawable.ic_media_pause);
				}

				// Toggles between pause and start and swaps the icon to show what the next press
				// will do. Icons come through Base64Images on SDK 8 and later and from platform
				// drawables otherwise.
				mControlButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mVideoView.isPlaying()) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
								mControlButton.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "icon_play")));
							} else {
								mControlButton.setImageResource(android.R.drawable.ic_media_play);
							}
							mVideoView.pause();
						} else {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
								mControlButton.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "icon_stop")));
							} else {
								mControlButton.setImageResource(android.R.drawable.ic_media_pause);
							}
							mVideoView.start();
						}
					}
				});

				// Attached to the MediaPlayer itself because VideoView has no buffering or
				// seek-complete listener setter. It is attached again on every prepare.
				mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						// the seek bar max is the duration in ms, so scale the buffered percentage
						mSeekBar.setSecondaryProgress((int) ((long) percent * mSeekBar.getMax() / 100));
					}

				});

				mp.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						// After a seek that leaves playback paused, this calls the dialog's
						// onStart() hook.
						if (!mp.isPlaying()) {
							onStart();
						}
					}
				});

				// Keeps the screen awake only while the player is actually playing.
				mp.setScreenOnWhilePlaying(true);

			}
		});

		// create and add layout
		mlinearLayout = new LinearLayout(context);
		mLayoutTop = new FrameLayout(context);
		mLayoutBottom = new FrameLayout(context);
		mlinearLayout.setOrientation(LinearLayout.VERTICAL);

		// add video view
		FrameLayout.LayoutParams videViewLPs = new FrameLayout.LayoutParams(FILL_PARENT, FILL_PARENT);
		videViewLPs.gravity = Gravity.CENTER;
		mLayoutTop.addView(mVideoView, videViewLPs);

		// add seek bar
		mSeekBar = new SeekBar(context);
		// Hidden until onPrepared, when the duration for its max is known.
		mSeekBar.setVisibility(View.INVISIBLE);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			public void onStopTrackingTouch(SeekBar seekBar) {
				isMoveingSeekBar = false;
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
				isMoveingSeekBar = true;
			}

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags seek. The setProgress calls in updatePosition report fromUser as
				// false, so they do not feed back into seekTo.
				if (fromUser) {
					mVideoView.seekTo(progress);
				}
			}
		});

		FrameLayout.LayoutParams seekBarLPs = new FrameLayout.LayoutParams(FILL_PARENT, WRAP_CONTENT);
		seekBarLPs.gravity = Gravity.BOTTOM;
		// Margins are dp values converted to pixels. At density 2.0, 10 dp is 20 px and the 35 dp
		// bottom margin is 70 px, which lifts the seek bar above the time text and control button.
		seekBarLPs.rightMargin = (int) (10 * context.getResources().getDisplayMetrics().density);
		seekBarLPs.leftMargin = (int) (10 * context.getResources().getDisplayMetrics().density);
		seekBarLPs.bottomMargin = (int) (35 * context.getResources().getDisplayMetrics().density);
		mLayoutBottom.addView(mSeekBar, seekBarLPs);

		// add close button
		mCloseButton = new ImageButton(context);
		mCloseButton.setBackgroundDrawable(null);
		mCloseButton.setPadding(0, 0, 0, 0);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mCloseButton.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "closeButton")));
		} else {
			mCloseButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		}

		mCloseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MediaPlayerDialog.this.dismiss();
			}
		});

		FrameLayout.LayoutParams closeButtonLPs = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		closeButtonLPs.gravity = Gravity.RIGHT | Gravity.TOP;
		mLayoutTop.addView(mCloseButton, closeButtonLPs);

		// add control button
		mControlButton = new ImageButton(context);
		// Invisible until onPrepared gives it an icon and a click listener.
		mControlButton.setVisibility(View.INVISIBLE);
		mControlButton.setBackgroundDrawable(null);
		mControlButton.setPadding(0, 0, 0, 0);

		FrameLayout.LayoutParams controlButtonLPs = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		controlButtonLPs.gravity = Gravity.RIGHT | Gravity.BOTTOM;
		controlButtonLPs.rightMargin = (int) (10 * context.getResources().getDisplayMetrics().density);
		controlButtonLPs.bottomMargin = (int) (5 * context.getResources().getDisplayMetrics().density);
		mLayoutBottom.addView(mControlButton, controlButtonLPs);

		// add progress bar
		mProgressBar = new ProgressBar(context);
		// The spinner sits centred over the video area while the source prepares.
		mProgressBar.setIndeterminate(true);

		FrameLayout.LayoutParams progressBarLPs = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		progressBarLPs.gravity = Gravity.CENTER;
		mLayoutTop.addView(mProgressBar, progressBarLPs);

		// add text
		mTimeText = new TextView(context);
		// Hidden until onPrepared, which also switches it to white for .mp4 and .3gp.
		mTimeText.setVisibility(View.INVISIBLE);
		mTimeText.setTextColor(0xFF424142);
		FrameLayout.LayoutParams timeTextLPs = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		timeTextLPs.gravity = Gravity.LEFT | Gravity.BOTTOM;
		timeTextLPs.leftMargin = (int) (10 * context.getResources().getDisplayMetrics().density);
		timeTextLPs.bottomMargin = (int) (5 * context.getResources().getDisplayMetrics().density);
		mLayoutBottom.addView(mTimeText, timeTextLPs);

		// The logo and bar images exist only on SDK 8 and later; on older versions both fields
		// stay null.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// add ImageView
			imageLogo = new ImageView(context);
			imageLogo.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "pixel_logo")));
			imageLogo.setVisibility(View.INVISIBLE);
			FrameLayout.LayoutParams imageLogoLPs = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			imageLogoLPs.gravity = Gravity.CENTER;
			mLayoutTop.addView(imageLogo, imageLogoLPs);

			imageBar = new ImageView(context);
			imageBar.setImageBitmap(Commons.getImageBitmap(Base64Images.getBase64Image(context, "pixel_bar")));
			imageBar.setVisibility(View.INVISIBLE);
			FrameLayout.LayoutParams imageBarLPs = new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
			imageBarLPs.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			imageBarLPs.rightMargin = (int) (10 * context.getResources().getDisplayMetrics().density);
			// 70 dp up from the bottom places the bar image above the seek bar's 35 dp margin.
			imageBarLPs.bottomMargin = (int) (70 * context.getResources().getDisplayMetrics().density);
			mLayoutBottom.addView(imageBar, imageBarLPs);
		}

		// set screen and video background color
		mlinearLayout.setBackgroundResource(android.R.color.background_dark);
		mVideoView.setBackgroundResource(android.R.color.background_dark);
		// Height 0 with weight 1 lets the top area take whatever the fixed bottom bar leaves. In a
		// 1920 px tall layout at density 3.0, the bottom gets 270 px and the top gets 1650 px.
		LinearLayout.LayoutParams flp1 = new LinearLayout.LayoutParams(FILL_PARENT, 0);
		flp1.weight = 1;
		LinearLayout.LayoutParams flp2 = new LinearLayout.LayoutParams(FILL_PARENT, FILL_PARENT);
		// The FILL_PARENT height from the constructor is replaced by a fixed 90 dp.
		flp2.height = (int) (90 * context.getResources().getDisplayMetrics().density);
		mlinearLayout.addView(mLayoutTop, flp1);
		mlinearLayout.addView(mLayoutBottom, flp2);
		setContentView(mlinearLayout);

		// Called after setContentView so the dialog window spans the whole screen instead of
		// wrapping its content.
		getWindow().setLayout(FILL_PARENT, FILL_PARENT);
	}

	/**
	 * 回傳 text 顯示影片已撥放之時間 h:m:s
	 */
	public String getTimeString(int millis) {
		int hh = 0;
		int mm = 0;
		int ss = 0;

		// Integer division drops the leftover milliseconds. 3,725,400 ms gives 3725 s, then 62 min
		// 5 s, then 1 h 2 min, returned as 01:02:05.
		ss = millis / 1000; // 取得秒數

		mm = ss / 60; // 取得分鐘
		ss = ss % 60; // 取得剩下秒數

		hh = mm / 60; // 取得小時
		mm = mm % 60; // 取得剩下分鐘

		// Hours wrap at 24, so 90,000,000 ms (25 hours) shows as 01:00:00.
		hh = hh % 24;

		// Single digits get a leading zero; thanks to the wrap, hours never exceed two digits.
		return "" + ((hh > 9) ? hh : ("0" + hh)) + ":" + ((mm > 9) ? mm : ("0" + mm)) + ":" + ((ss > 9) ? ss : ("0" + ss));
	}

	/**
	 * 更新 SeekBar 撥放位置
	 */
	private void updatePosition() {
		// Drops any pending post first so that repeated calls, including from startPlay, leave
		// only one update queued.
		handler.removeCallbacks(updatePositionRunnable);
		mSeekBar.setProgress(mVideoView.getCurrentPosition());
		mTimeText.setText(getTimeString(mVideoView.getCurrentPosition()));
		// Reposts itself every 500 ms through updatePositionRunnable until onStop removes the
		// callback.
		handler.postDelayed(updatePositionRunnable, 500);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Without this removal the loop would keep polling the VideoView after the dialog closes.
		handler.removeCallbacks(updatePositionRunnable); // the dialog is dismissed
	}

	/**
	 * 供給 Handler 呼叫 更新 SeekBar 撥放時間 點
	 */
	private final Runnable updatePositionRunnable = new Runnable() {
		// Field initializers run before the constructor body, so this runnable already exists when
		// init and any updatePosition call run.
		@Override
		public void run() {
			updatePosition();
		}
	};

	/**
	 * 開始播放影片 並更新SeekBar 撥放時間 點
	 */
	public void startPlay() {
		// Resets the seek bar to 0 with the current duration as max, then restarts the VideoView;
		// any exception is only logged.
		try {
			mSeekBar.setProgress(0);
			mSeekBar.setMax(mVideoView.getDuration());
			mVideoView.stopPlayback();
			mVideoView.start();
		} catch (Exception e) {
			Config.LogDebug("MediaPlayerDialog", "startPlay Error");
		}
		// Placed outside the try, so the position loop starts even if starting playback threw.
		updatePosition();
	}

	/**
	 * 設定影音路徑
	 * 
	 * @param tPath
	 */
	public void setMediaPath(String tPath) {
		try {
			// Stored before setVideoPath so that the prepared and error callbacks, which fire
			// later, read this path.
			mediaPath = tPath;
			// Starts asynchronous preparation; onPrepared in init runs when it finishes.
			mVideoView.setVideoPath(mediaPath);

		} catch (Exception e) {
			Config.LogDebug("MediaPlayerDialog", "setMediaPath Error");
			e.printStackTrace();
		}

	}

	/**
	 * check Video Player isPlaying
	 */

	public boolean isPlaying() {
		// Mirrors the VideoView, so it is false before preparation and while paused.
		return mVideoView.isPlaying();
	}

	/**
	 * Both aliases go through setMediaPath; audio and video differ only by the extension check in
	 * onPrepared.
	 */
	public void setVideoPath(String tPath) {
		setMediaPath(tPath);
	}

	public void setAudioPath(String tPath) {
		setMediaPath(tPath);
	}

}
