/*
 * Runs one video-plus-music mix at a time through a single shared instance. startMixing stores the
 * output path and the keep flag, then prepareVideo either passes the video on or converts an .avi
 * file to an .mp4 under recordDir and calls startMixing again with the new file. A video that
 * passes triggers status 0 and, after five seconds, a MixTask, which ends in mixAudio. Each stage
 * posts 0, 1 or 2 through sendStatus, and handleMessage turns these codes into listener calls,
 * toasts and cleanup. musicPath, convertedPath and outputPath live in fields shared across these
 * steps, so a second startMixing before the first one finishes overwrites them.
 */
package com.lanvaria.gpskai.util.mix;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lanvaria.gpskai.R;
import com.lanvaria.gpskai.bean.Song;
import com.lanvaria.gpskai.util.FileShareUtil;
import com.lanvaria.gpskai.util.Logger;
import com.lanvaria.gpskai.util.StoragePaths;

import io.microshow.rxffmpeg.EpEditor;
import io.microshow.rxffmpeg.c_2;

import java.io.File;

/**
 *  循环播放，匹配视频长度
 */
public class MusicMixer implements Handler.Callback {

	Context context;
	String musicPath;  //输入的mp3音频
	String tempPath = "";
	/**
	 * Holds the video that was actually mixed: mixAudio sets it to its input, and a finished
	 * conversion sets it to the .mp4. onSuccess2 receives it as the input path.
	 */
	String convertedPath;
	String outputPath; //最终输出路径
	/**
	 * 保留原始文件
	 */
	private boolean keepInput = false;
	private MixHandler handler = new MixHandler(this);
	private AlertDialog progressDialog;
	private boolean skipNext = false;
	private String recordDir;
	MixListener listener;

	static MusicMixer sInstance;

	/**
	 * recordDir is fixed once here, from external storage plus StoragePaths.RECORD_DIR;
	 * prepareVideo writes converted .mp4 files there.
	 */
	private MusicMixer(Context context, MixListener listener) {
		this.context = context;
		this.listener = listener;
		initRecordDir();
	}

	/**
	 * These package-level entries let MixTask and ConcatCallback reach the private mixAudio and
	 * sendStatus.
	 */
	void mixAudioAccess(String videoPath) {
		mixAudio(videoPath);
	}

	void sendStatusAccess(int what, String obj) {
		sendStatus(what, obj);
	}


	/**
	 *
	 * MESSAGE for Handler
	 */
	@Override
	public boolean handleMessage(Message msg) {
		// The codes are the ones sendStatus sets: 0 start, 1 success, 2 failure. Any other value
		// is ignored.
		switch (msg.what) {
			// Start only notifies the listener.
			case 0: {
				listener.onStart2();
				if (!skipNext) {
					if (!keepInput) {
					}
				}
				break;
			}
			case 1: {
				//mixing completed.
				Toast.makeText(context.getApplicationContext(), R.string.save_success, Toast.LENGTH_SHORT).show();
				listener.onSuccess2(convertedPath, outputPath);

				if (skipNext) {
					skipNext = false;
				} else {
					// Outside a skipped round, any progress dialog is closed, and tempPath is
					// deleted when the input is not kept and the file exists.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}
					if (!keepInput && tempPath != null && new File(tempPath).exists()) {
						FileShareUtil.deleteFile(tempPath);
					}
				}
				break;
			}
			// On failure, a toast shows "Failed:" plus the message. Because sendStatus leaves obj
			// unset for an empty message, sendStatus(2, "") shows "Failed:null".
			case 2: {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				StringBuilder errorMsg = new StringBuilder();
				errorMsg.append("Failed");

				if (!TextUtils.isEmpty(errorMsg)) {
					errorMsg.append(":" + msg.obj);
				}

				Toast.makeText(context.getApplicationContext(),
						errorMsg.toString(),
						Toast.LENGTH_SHORT).show();


				listener.onFailure();
				errorMsg.deleteCharAt(errorMsg.length() - 1);
				skipNext = false;
				break;
			}
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}

	private void setListener(MixListener listener) {
		this.listener = listener;
	}

	private void initRecordDir() {
		recordDir = Environment.getExternalStorageDirectory().getPath() +
				StoragePaths.RECORD_DIR;
	}


	public interface MixListener {
		void onStart2();
		void onSuccess2(String inputVideoPath, String outputVideoPath);
		void onFailure();
	}

	/**
	 * 1.取单利 ，监听混合成功
	 */
	public static synchronized MusicMixer getInstance(Context context, MixListener listener) {
		// Only the first call's Context is kept; later calls replace just the listener and drop
		// their context argument.
		if (sInstance == null) {
			sInstance = new MusicMixer(context, listener);
		} else {
			sInstance.setListener(listener);
		}
		return sInstance;
	}

	/**
	 *
	 * 2. 视频转码 ，成功后开始混合音频
	 */
	public void startMixing(final Song song, String videoPath, final String mergedPath, boolean keepInput) {
		// These are stored before the check because prepareVideo's .avi branch calls startMixing
		// again with these same fields.
		outputPath = mergedPath;
		this.keepInput = keepInput;
		// prepareVideo gives false for a null path and for .avi input, whose conversion calls back
		// in later with the .mp4, so status 0 is sent twice for .avi. The song's path must also be
		// non-null.
		if (prepareVideo(song, videoPath) && videoPath != null && song.path != null) {
			// Status 0 goes out now, and MixTask runs on the handler 5000 ms later.
			sendStatus(0, null);
			//5秒后开始混合
			handler.postDelayed(new MixTask(this, song, videoPath), 5000);
		}
	}



	/**
	 * 混合音频
	 */
	private void mixAudio(String videoPath) {
		// An IllegalArgumentException while starting the call becomes status 2 with "ERROR";
		// otherwise the callback reports status 1 or 2.
		try {
			convertedPath = videoPath;
			//此处才是执行混合音频.
			EpEditor.a().a(videoPath, musicPath, outputPath, 0.01f, 2f, new c_2() {
				@Override
				public void onSuccess() {
					sendStatus(1, null);
				}

				@Override
				public void a(String message) {
					sendStatus(2, message);
				}
			});
		} catch (IllegalArgumentException e) {
			sendStatus(2, "ERROR");
		}
	}

	/**
	 * 视频转码
	 */
	public boolean prepareVideo(final Song song, final String videoPath) {
		// A null path sends no status at all.
		if (videoPath == null) {
			return false;
		}
		// Only these two exact-case endings match, so "clip.Avi" goes on unconverted.
		if (videoPath.endsWith(".avi") || videoPath.endsWith(".AVI")) {
			//如果原始视频是avi 则需要转码
			sendStatus(0, null);
			final String outPath = recordDir + "/" + "REC_" + System.currentTimeMillis()+ ".mp4";
			EpEditor.a().a(videoPath, new EpEditor.b(outPath), new c_2() {
				@Override
				public void onSuccess() {
					//转码成功后
					Logger.debug("rxffmpeg", "PLAY_SUCCESS 视频转码："+  convertedPath);
					convertedPath = outPath;
					// The original .avi is deleted before the second round, whatever keepInput
					// says.
					FileShareUtil.deleteFile(videoPath);  //删除视频1
					Logger.debug("rxffmpeg", "PLAY_SUCCESS 视频删除1："+  videoPath);
					startMixing(song, convertedPath, outputPath, keepInput);
				}

				@Override
				public void a(String message) {
					sendStatus(2, message);
				}
			});

			// False stops startMixing here, and the conversion's callback carries on instead.
			return false;
		}
		return true;
	}

	/**
	 * 发送handler消息
	 * @param i "0" 开始 "1"成功 "2"失败
	 */
	private void sendStatus(int i, String str) {
		Message message = handler.obtainMessage();
		message.what = i;
		// A null or empty str leaves obj unset, so handleMessage sees null.
		if (!TextUtils.isEmpty(str)) {
			message.obj = str;
		}
		handler.sendMessage(message);
	}
}
