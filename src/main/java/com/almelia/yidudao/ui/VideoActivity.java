/*
 * Plays one video address, taken from the launching intent, full screen on a SurfaceView with
 * play/pause, hold-to-rewind, hold-to-forward and a draggable seek bar. When the surface is
 * created, PlayMovieThread resets the player and prepares it off the UI thread, and
 * MyPreparedListener then shows the length, enables the buttons, seeks to the saved position and
 * starts playback. While playFlag holds, UpdateSeekBar reposts itself every second through
 * mHandler to refresh the bar and elapsed time. Held seek buttons start threads that post target
 * positions to pHandler. postSize, bufferedFlag and userStop carry state across surface destroy
 * and create, which decides whether playback resumes or the stream is prepared again.
 */
package com.almelia.yidudao.ui;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.almelia.yidudao.R;

public class VideoActivity extends Activity {
	
	private UpdateSeekBar update;
	private MediaPlayer mediaPlayer;
	private SurfaceView sfView;
	private SurfaceHolder sfHolder;
	// 声明一个自定义播放进程对象
	private PlayMovieThread playThread;
	/**
	 * Position in milliseconds, saved on pause or surface loss; it is the start point handed to
	 * PlayMovieThread or restored in surfaceCreated.
	 */
	private int postSize;// 记录播放位置
	/**
	 * Set only once a stream prepared with a video track; together with postSize > 0 it lets a
	 * recreated surface resume instead of preparing again.
	 */
	private boolean bufferedFlag = false;
	/**
	 * Gates secondary (buffer) progress on the seek bar; cleared when the surface goes away and
	 * set again after a seek.
	 */
	private boolean bufferingFlag = false;
	private SeekBar seekbar;
	private TextView duraTextView;// 记录影片时间
	private Button playForward;// 快进
	private Button playBt;
	private Button playBack;// 快退
	private TextView playedTextView;
	private ProgressBar progBar;// 进度条
	/**
	 * While true, UpdateSeekBar keeps rescheduling itself; mHandler rewrites it from isPlaying on
	 * every tick.
	 */
	private boolean playFlag = false;
	private boolean userStop = false;// 记录用户是否手动点击‘暂停’
	private String url;// 视频地址
	private boolean display = true;
	private RelativeLayout relativelay;
	/**
	 * Shared between the touch listeners on the UI thread and the seek threads; ACTION_UP clears
	 * it, which ends the running loop.
	 */
	private boolean fastFlag = false;
	/**
	 * True for the two seconds after the first Back press; extHandler clears it.
	 */
	private boolean isExit = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 　全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 保持屏幕常亮
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 从上一个页面获取视频地址
		url = getIntent().getStringExtra("url");
		// 初始化控件
		init();
		// 设置监听器
		setListener();
	}

	/**
	 * setContentView must come before every findViewById, and onCreate calls this before
	 * setListener because the listeners are attached to the player and views made here.
	 */
	private void init() {
		mediaPlayer = new MediaPlayer();
		update = new UpdateSeekBar();
		setContentView(R.layout.video_activity);
		seekbar = (SeekBar) findViewById(R.id.seekbar);
		playBt = (Button) findViewById(R.id.play);
		playBack = (Button) findViewById(R.id.playBack);
		playForward = (Button) findViewById(R.id.playForward);
		sfView = (SurfaceView) findViewById(R.id.mSurfaceView);
		sfHolder = sfView.getHolder();
		// 播放类型，这是必要的参数
		sfHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		sfHolder.setKeepScreenOn(true);
		// 设置CallBack接口
		sfHolder.addCallback(new SurFaceViewCallBack());

		relativelay = (RelativeLayout) findViewById(R.id.vRelativelLay);
		relativelay.setVisibility(View.VISIBLE);
		progBar = (ProgressBar) findViewById(R.id.vProgressBar);
		duraTextView = (TextView) findViewById(R.id.duration);
		playedTextView = (TextView) findViewById(R.id.has_played);
	}

	// 播放视频
	private void playVideo() {
		mediaPlayer.start();
		playFlag = true;
		playBt.setBackgroundResource(R.drawable.stop_bt_seletor);//播放按钮转变成暂停
		new Thread(update).start();
	}

	// 设置监听器
	private void setListener() {
		// 更新视频播放缓冲
		mediaPlayer
				.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						if (bufferingFlag) {
							Log.i("MediaPlay", "CurrentBuffering:" + percent
									+ "% buffer");
							// Scales the buffered percent to the bar's range, e.g. 40% of a max of
							// 1000 gives 400.
							seekbar.setSecondaryProgress(percent
									* seekbar.getMax() / 100);
						}
					}
				});
		// 视频播放过程中的动作监听
		mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				Log.i("MediaPlay", "OnInfo");
				if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
					progBar.setVisibility(ProgressBar.VISIBLE);
				} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
					progBar.setVisibility(ProgressBar.GONE);
				}
				return false;
			}
		});

		// 设置视频播放完时触发事件
		mediaPlayer
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						Log.i("MediaPlay", "Completion");
						playFlag = false;
						// The end state is painted only if the bar had advanced; otherwise the
						// display stays as it was.
						if (seekbar.getProgress() > 0) {
							playedTextView.setText(duraTextView.getText());
							seekbar.setProgress(seekbar.getMax());// 将播放进度调到最大
							playBt.setBackgroundResource(R.drawable.play_bt_seletor);
						}
					}
				});

		// 设置视频加载完成时触发事件
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
			}
		});

		// 设置播放按钮监听
		playBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 设置播放按钮属性
				if (playFlag && mediaPlayer.isPlaying()) {
					playFlag = false;
					userStop = true;
					playBt.setBackgroundResource(R.drawable.play_bt_seletor);
					mediaPlayer.pause();
					postSize = mediaPlayer.getCurrentPosition();
				} else if (!playFlag) {
					playFlag = true;
					userStop = false;
					mediaPlayer.start();
					new Thread(update).start();
					playBt.setBackgroundResource(R.drawable.stop_bt_seletor);
					playBt.setVisibility(View.VISIBLE);
				}
			}
		});
		// 监听快退按钮 长按
		playBack.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("test", "playBack button ---> ACTION_DOWN");
					
					// Steps back 500 ms every 100 ms until the finger lifts or position 0, each
					// target posted to pHandler 100 ms later. From 3200: 2700, 2200, … 200, then
					// -300 is clamped to 0 and the loop exits.
					new Thread() {
						public void run() {
							fastFlag = true;
							int value = mediaPlayer.getCurrentPosition();
							while(fastFlag && value > 0){
								value -= 500;
                                if(value <= 0){
                                	value = 0;
                                }
                                Message msg = pHandler.obtainMessage();
                                msg.what = value;
                                pHandler.sendMessageDelayed(msg, 100);
                                try{
                                	sleep(100);
                                }catch(InterruptedException e){
                                	e.printStackTrace();
                                }
							}
						};
					}.start();
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					Log.d("test", "playBack button ---> ACTION_UP");
					fastFlag = false;
				}
				// Returning false leaves the touch unconsumed, so the button's normal press
				// handling still runs.
				return false;
			}
		});

		// 监听快进按钮 长按
		playForward.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					Log.d("test", "playBack button ---> ACTION_DOWN");
					
					// Mirror of the rewind loop: steps forward 500 ms per 100 ms, clamped to the
					// duration read once at press time.
					new Thread() {
						public void run() {
							fastFlag = true;
							int value = mediaPlayer.getCurrentPosition();
							int duration = mediaPlayer.getDuration();
							while(fastFlag && value<duration){
								value = value+500;
								if(value >= duration){
									value = duration;
								}
								Message msg = pHandler.obtainMessage();
                                msg.what = value;
                                pHandler.sendMessageDelayed(msg, 100);
                                try{
                                	sleep(100);
                                }catch(InterruptedException e){
                                	e.printStackTrace();
                                }
							}
						};
					}.start();
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					Log.d("test", "playBack button ---> ACTION_UP");
					fastFlag = false;
				}
				return false;
			}
		});
		// 声明Seekbar的拖动监听类
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}

			public void onStopTrackingTouch(SeekBar seekBar) {
				// 根据拖动的进度改变视频播放进度
				int value = seekbar.getProgress()
						* mediaPlayer.getDuration() / seekbar.getMax();
				mediaPlayer.seekTo(value);
			}
		});
		// 视频画面点击监听
		sfView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the picture toggles the controls; the shown branch also resets the
				// surface to fill its parent.
				if (display) {
					playBt.setVisibility(View.GONE);
					relativelay.setVisibility(View.GONE);
					display = false;
				} else {
					relativelay.setVisibility(View.VISIBLE);
					playBt.setVisibility(View.VISIBLE);
					sfView.setVisibility(View.VISIBLE);
					ViewGroup.LayoutParams lp = sfView.getLayoutParams();
					lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
					lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
					sfView.setLayoutParams(lp);
					display = true;
				}
			}
		});
	}

	// 监听Android系统的返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 判断用户是否点击了“返回键”
			if (!isExit) {
				isExit = true;
				Toast.makeText(getApplicationContext(), "再按一次退出视频",
						Toast.LENGTH_SHORT).show();
				// 利用handler延迟发送更改状态信息
				extHandler.sendEmptyMessageDelayed(0, 2000);
			} else {
				// A player that is not playing, e.g. paused, is released too, without a stop.
				if (mediaPlayer != null) {
					if (mediaPlayer.isPlaying())
						mediaPlayer.stop();
					mediaPlayer.release();
				}
				mediaPlayer = null;

				// Interrupting the prepare thread before finish; playThread is cleared here.
				if (playThread != null && playThread.isAlive()) {
					playThread.interrupt();
					playThread = null;
				}
				finish();
			}
			return false;
		} else if (keyCode == KeyEvent.KEYCODE_HOME) {
			userStop = true;
			Log.i("keyCode userStop", "" + userStop);
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Seeks to the position carried in msg.what (milliseconds), then reads the real position back
	 * to refresh the bar and elapsed time. The null check drops messages still queued after the
	 * player was released.
	 */
	final Handler pHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(mediaPlayer == null)return;
			Log.d("test", "what ---> " + msg.what);
			
			mediaPlayer.seekTo(msg.what);
			int position = mediaPlayer.getCurrentPosition(); // 获得当前的播放位置
			int mMax = mediaPlayer.getDuration();
			int sMax = seekbar.getMax();
			seekbar.setProgress(position * sMax / mMax);
			// Splits milliseconds into h:m:s; 3725000 ms gives 3725 s, 62 min → hour 1, minute 2,
			// second 5, shown as "01:02:05"; under an hour only "mm:ss".
			int sumsec = position / 1000;
			int minute = sumsec / 60;
			int hour = minute / 60;
			int second= sumsec % 60;
			minute %= 60;
			if(hour > 0){
				playedTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
			}else{
				playedTextView.setText(String.format("%02d:%02d", minute, second));
			}
		}
	};

	/**
	 * Called once per second by UpdateSeekBar. It syncs playFlag with isPlaying, so the chain ends
	 * by itself when playback stops. what 2 comes from PlayMovieThread when the stream cannot be
	 * opened or prepared.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 2) {
				progBar.setVisibility(ProgressBar.GONE);
				Toast.makeText(getApplicationContext(), "视频加载失败", Toast.LENGTH_SHORT).show();
			} else if (mediaPlayer == null) {
				playFlag = false;
			} else if (mediaPlayer.isPlaying()) {
				playFlag = true;
				int position = mediaPlayer.getCurrentPosition(); // 获得当前的播放位置
				int mMax = mediaPlayer.getDuration();
				int sMax = seekbar.getMax();
				seekbar.setProgress(position * sMax / mMax);
				int sumsec = position / 1000;
				int minute = sumsec / 60;
				int hour = minute / 60;
				int second= sumsec % 60;
				minute %= 60;
				if(hour > 0){
					playedTextView.setText(String.format("%02d:%02d:%02d", hour, minute, second));
				}else{
					playedTextView.setText(String.format("%02d:%02d", minute, second));
				}
			} else {
				playFlag = false;
			}
		}
	};

	/**
	 * One tick: sends an empty message to mHandler, then reposts itself a second later while
	 * playFlag is true. The first run comes from a new thread, later runs from mHandler.
	 */
	class UpdateSeekBar implements Runnable {

		public void run() {
			mHandler.sendMessage(Message.obtain());
			if (playFlag) {
				mHandler.postDelayed(update, 1000);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Checked for null because the Back-exit path may already have released the player; as
		// there, only a playing player is stopped, since one that never prepared cannot be.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (playThread != null && playThread.isAlive()) {
			playThread.interrupt();
		}
		// Runs after the player is released and the prepare thread interrupted.
		System.gc();
	}

	/**
	 * Prepares the stream synchronously off the UI thread; post is the millisecond position to
	 * start from once prepared.
	 */
	class PlayMovieThread extends Thread {
		int post = 0;

		public PlayMovieThread(int post) {
			this.post = post;
		}

		@Override
		public void run() {
			Message message = Message.obtain();
			try {
				Log.i("MediaPlay", "thread run: " + url);
				mediaPlayer.reset();
				mediaPlayer.setDataSource(VideoActivity.this.url);

				// Attached before prepare so that the start-position listener, and not the empty
				// one from setListener, receives the prepared event.
				mediaPlayer.setOnPreparedListener(new MyPreparedListener(post));

				mediaPlayer.prepare();
			} catch (Exception e) {
				// Any failure in reset, setDataSource or prepare becomes message what 2, which
				// hides the spinner and shows a load-failure toast.
				message.what = 2;
				e.printStackTrace();
				mHandler.sendMessage(message);
			}
			super.run();
		}
	}

	private class SurFaceViewCallBack implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			Log.i("surface", "surfaceChanged");
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			Log.i("surface", "surfaceCreated");
			mediaPlayer.setDisplay(holder);
			// Resume path: the stream is already prepared and a position was saved, so only seek
			// and, unless the user had paused, play. Otherwise the spinner shows, the buttons are
			// disabled and the stream is prepared again from postSize.
			if (postSize > 0 && bufferedFlag) {
				mediaPlayer.seekTo(postSize);
				bufferingFlag = true;
				if (!userStop) {
					playVideo();
				}
			} else {
				progBar.setVisibility(ProgressBar.VISIBLE);
				setPlayButtonEnabled(false);
				playFlag = false;
				playThread = new PlayMovieThread(postSize);
				playThread.start();
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			Log.i("surface", "surfaceDestroyed");
			bufferingFlag = false;
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				postSize = mediaPlayer.getCurrentPosition();
				mediaPlayer.pause();
				playFlag = false;
				userStop = true;
				playBt.setBackgroundResource(R.drawable.play_bt_seletor);
			} else {
				userStop = true;
			}
		}
	}

	/**
	 * Handles the prepared event for one stream; post is the position to seek to before autoplay.
	 */
	class MyPreparedListener implements MediaPlayer.OnPreparedListener {
		int post;

		public MyPreparedListener(int post) {
			this.post = post;
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			Log.i("MediaPlay", "onPrepared post " + post);
			// Zero width and height is treated as an unsupported format: buttons stay disabled and
			// bufferedFlag stays false.
			if (mp.getVideoWidth() == 0 && mp.getVideoHeight() == 0) {
				Toast.makeText(getApplicationContext(), "不支持的视频格式", Toast.LENGTH_SHORT).show();
			} else {
				bufferedFlag = true;
				int duration = mp.getDuration();
				Log.d("MediaPlay", "Prepared Duration:" + duration);
				// Same h:m:s split as pHandler, applied to the total length; 95000 ms gives
				// "01:35".
				duration /= 1000;
				int minute = duration / 60;
				int hour = minute / 60;
				int second = duration % 60;
				minute %= 60;
				if(hour > 0){
					duraTextView.setText(String.format("%02d:%02d:%02d",hour,minute,second));
				}else{
					duraTextView.setText(String.format("%02d:%02d",minute,second));
				}
				setPlayButtonEnabled(true);
				progBar.setVisibility(ProgressBar.GONE);
				mediaPlayer.seekTo(post);
				bufferingFlag = true;
				playBt.setBackgroundResource(R.drawable.play_bt_seletor);
				playVideo();
			}
		}
	}

	/**
	 * Disarms the double-Back exit when the 2000 ms delay from onKeyDown expires.
	 */
	Handler extHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	/**
	 * The three transport controls are always enabled or disabled together.
	 */
	private void setPlayButtonEnabled(boolean status) {
		playBt.setEnabled(status);
		playBack.setEnabled(status);
		playForward.setEnabled(status);
	}

	/**
	 * True while the active network is connected or connecting; false when there is no active
	 * network.
	 */
	public boolean isNetworkConnected() {
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();

		return ni != null && ni.isConnectedOrConnecting();
	}
}
