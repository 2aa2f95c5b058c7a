/*
 * Records 16-bit mono microphone PCM on its own thread and passes each 20 ms frame to the native
 * data source manager under the current source id, and to an optional listener. configure must run
 * before startCapture: it builds the AudioRecord, sets the frame size and, when asked, attaches an
 * acoustic echo canceler to the recorder's session. startCapture and stopCapture coordinate
 * through the atomic recording flag. stopCapture clears it, joins the thread and only then
 * releases the recorder and canceler, so each new start needs a new configure. A missing recorder,
 * a failed start and failed reads are reported by an intent broadcast.
 */
package vulture.module.audio;

import android.content.Context;
import android.content.Intent;
import android.log.L;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.SystemClock;
import android.utils.StringUtil;

import com.valvirex.sdk.otf.AudioDataListener;

import java.util.concurrent.atomic.AtomicBoolean;

import vulture.module.call.nativemedia.NativeDataSourceManager;

public class AudioCapture {

	private static final String TAG = "AudioCapture";

	private Context context;
	private AudioRecord audioRecord;
	private int sampleRate;
	private int bufferSize;
	private int logCount;
	/**
	 * Guards the capture thread: startCapture can flip it only from false to true, and the read
	 * loop runs while it stays true.
	 */
	private AtomicBoolean recording = new AtomicBoolean(false);
	/**
	 * Set by configure; together with muted it decides whether zeroed frames replace the
	 * microphone data.
	 */
	private boolean usingEmbedAec = false;
	/**
	 * Written from the control side and read on every frame by the capture thread, hence volatile;
	 * while it is null or empty, no frames reach the data source manager.
	 */
	private volatile String mSourceId;
	/**
	 * Set after every read by handleReadResult, and set false when recording fails to start.
	 */
	private volatile boolean sendEnabled = true;
	private Thread recordingThread;
	private AudioDataListener mDataListener;
	private volatile boolean muted = false;
	private AcousticEchoCanceler echoCanceler;

	public AudioCapture(Context context) {
		this.context = context;
	}

	/**
	 * Replaces the recorder and echo-canceler fields without releasing the old ones, so callers
	 * stop capture first. If creation fails, audioRecord stays null and isInitialized reports
	 * false.
	 */
	public void configure(int audioSource, int sampleRate, boolean usingAEC) {
		this.usingEmbedAec = usingAEC;
		this.sampleRate = sampleRate;

		L.i(TAG, "AudioCapture setConfig: audioSource=" + audioSource
				+ ", sampleRate=" + sampleRate + ", usingEmbedAEC=" + usingAEC);
		audioRecord = createAudioRecord(audioSource, sampleRate);
		if (audioRecord == null) {
			L.i(TAG, "AudioCapture getAudioRecord failed");
		} else if (usingEmbedAec) {
			// 获取回声消除Effect对象
			initEchoCanceler(audioRecord.getAudioSessionId());
		}
	}

	public boolean isInitialized() {
		return audioRecord != null;
	}

	public void setMute(boolean muted) {
		L.i(TAG, "AudioCapture.setMute from " + this.muted + " to " + muted);
		this.muted = muted;
	}

	/**
	 * A null recorder triggers the failure broadcast instead of starting a thread.
	 */
	public void startCapture() {
		if (audioRecord == null) {
			sendAudioBroadcast();
			L.w(TAG, "AudioCapture.startCapture failed: recorder is null");
			return;
		}

		L.i(TAG, "AudioCapture.startCapture: sourceId: " + mSourceId
				+ ", state: " + audioRecord.getState() + ", sampleRate: "
				+ audioRecord.getSampleRate() + ", audioSource: "
				+ audioRecord.getAudioSource());

		// A second call while the thread runs becomes a no-op, so no competing reader is started
		// on the same recorder.
		if (!recording.compareAndSet(false, true)) {
			L.w(TAG,
					"AudioCapture.startCapture: isRecording value is not expected");
			return;
		}

		recordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				L.i(TAG,
						"AudioCapture.startCapture: Recorder Thread Enter, id: "
								+ recordingThread.getId());
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				try {
					audioRecord.startRecording();
				} catch (Exception e) {
					L.w(TAG,
							"AudioCapture.startCapture: startRecording failed, message is "
									+ e.getMessage());
					// After a failed start the thread exits with the recording flag still true,
					// until stopCapture clears it.
					setSendEnabled(false);
					sendAudioBroadcast();
					return;
				}
				L.i(TAG, "AudioCapture.startCapture: recoder is started");

				// Both arrays are sized once from the bufferSize set by createAudioRecord, so each
				// read asks for exactly one 20 ms frame.
				byte[] data = new byte[bufferSize];
				// stays zeroed; sent instead of the mic data while muted with embedded AEC
				final byte[] dataCopy = new byte[bufferSize];
				L.i("AUDIO_SEND", "mSourceId: " + mSourceId + " data.length: "
						+ (muted && usingEmbedAec ? dataCopy : data).length + " sampleRate: " + bufferSize);

				while (recording.get()) {
					// This read overload blocks until bufferSize bytes arrive or an error code is
					// returned.
					int result = audioRecord.read(data, 0, bufferSize);
					// A non-positive count is an empty read or an AudioRecord error code.
					if (!handleReadResult(result)) {
						// on an empty read or any error code the data is not
						// put into the data source manager; wait 5 milli-second
						// to avoid a busy loop
						L.i(TAG,
								"AudioCapture.startCapture: Recording Thread read data error, ret="
										+ result);
						SystemClock.sleep(5);
					} else {
						// Frames are pushed only while a non-empty source id is set; the listener
						// below still receives every successful frame.
						if (StringUtil.isNotEmpty(mSourceId)) {
							logCount++;
							// Mute takes effect only with embedded AEC; without it the live frame
							// is sent even while muted.
							byte[] buffer = muted && usingEmbedAec ? dataCopy
									: data;

							// The timestamp is System.nanoTime() divided by 100, which gives
							// 100-nanosecond ticks.
							NativeDataSourceManager.putAudioData(mSourceId, buffer,
									bufferSize,	audioRecord.getSampleRate(),
									System.nanoTime() / 100, -1);

							// Logs every 50th frame up to 999, then every 100th; at 20 ms per
							// frame that is once a second, then once every two seconds.
							if (logCount % 50 == 0 && logCount < 1000) {
								L.i("AUDIO_SEND", "logCount: " + logCount
										+ " timestamp: " + System.nanoTime() / 100);
							} else if (logCount % 100 == 0) {
								L.i("AUDIO_SEND", "logCount: " + logCount
										+ " timestamp: " + System.nanoTime() / 100);
							}
						}
						// The listener always gets the live microphone frame, whether muted or
						// not.
						if(mDataListener != null){
							mDataListener.onMicDataReady(data, bufferSize,0,sampleRate,1,16);
						}
					}
				}
				// stop runs on the capture thread after the loop, so the join in stopCapture
				// returns only once the recorder has stopped.
				try {
					audioRecord.stop();
				} catch (Exception e) {
					L.w(TAG,
							"AudioCapture.startCapture: stop recoder failed");
				}
				L.i(TAG, "AudioCapture.startCapture: Recorder Thread Exit");
			}
		}, "Audio Recorder");
		recordingThread.start();
	}

	/**
	 * A positive byte count is valid. Zero or any negative error code disables sending and
	 * broadcasts, once for every failed read.
	 */
	private boolean handleReadResult(int result) {
		boolean valid = result > 0;
		setSendEnabled(valid);
		if (!valid) {
			// invalid audio read result
			sendAudioBroadcast();
		}
		return valid;
	}

	/**
	 * Broadcasts an intent with a fixed action and no extras through the context given at
	 * construction.
	 */
	private void sendAudioBroadcast() {
		Intent intent = new Intent("com.dragoon.android.broadcast.audio");
		context.sendBroadcast(intent);
	}

	/**
	 * Resets mute even when there is nothing to stop.
	 */
	public void stopCapture() {
		L.i(TAG, "AudioCapture.stopCapture enter");
		muted = false;
		if (audioRecord == null) {
			L.w(TAG, "AudioCapture.stopCapture failed: recorder is null");
			return;
		}
		// Order matters: clearing the flag ends the loop, the join waits for the thread's own stop
		// call, and only then is the recorder released, so the thread never reads from a released
		// recorder. An interrupted join still goes on to release.
		recording.set(false);
		if (recordingThread != null) {
			try {
				recordingThread.join();
			} catch (InterruptedException e) {
				L.w(TAG,
						"AudioCapture.stopCapture: recordingThread join failed, message is "
								+ e.getMessage());
			} finally {
				recordingThread = null;
			}
		}
		if (audioRecord != null) {
			try {
				audioRecord.release();
			} catch (Exception e) {
				L.w(TAG,
						"AudioCapture.startCapture: release recoder failed, message is "
								+ e.getMessage());
			} finally {
				audioRecord = null;
			}
		}
		// Released only after the recorder it was attached to is gone.
		releaseEchoCanceler();
		L.i(TAG, "AudioCapture.stopCapture exit");
	}

	/**
	 * Also writes the audioRecord and bufferSize fields as a side effect. Returns null on a rate
	 * the platform rejects, a recorder that fails to initialize, or any exception.
	 */
	private AudioRecord createAudioRecord(int audioSource, int sampleRate) {
		try {
			int channelConfig = AudioFormat.CHANNEL_IN_MONO;
			int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
			int min = AudioRecord.getMinBufferSize(sampleRate, channelConfig,
					audioFormat);
			if (min == AudioRecord.ERROR_BAD_VALUE) {
				L.w(TAG,
						"AudioRecord.getAudioRecord: getMinBufferSize failed, audioSource="
								+ audioSource + ", sampleRate = " + sampleRate);
				return null;
			}

			// 20 ms of 16-bit mono samples
			bufferSize = sampleRate * 2 * 20 / 1000;
			// Example at 16000 Hz: bufferSize is 16000*2*20/1000 = 640 bytes. A minimum of 1280
			// gives 2*1280 = 2560, and a minimum of 512 gives 640+512 = 1152, so for a positive
			// minimum the recorder buffer always exceeds both one frame and the minimum.
			if (bufferSize > min) {
				min = bufferSize + min;
			} else {
				min = 2 * min;
			}

			audioRecord = new AudioRecord(audioSource, sampleRate,
					channelConfig, audioFormat, min);
			// An unsupported source or rate gives an uninitialized recorder rather than an
			// exception; it is released here so its native resources are not kept.
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				L.w(TAG, "AudioRecord.getAudioRecord: try audioSource ("
						+ audioSource + "),  sampleRate (" + sampleRate
						+ ") failed.");
				audioRecord.release();
				audioRecord = null;
				return null;
			}
			L.i(TAG, "AudioCapture.getAudioRecord successful, sampleRate = "
					+ sampleRate + ", audioSource = " + audioSource
					+ ", bufferSize = " + min);
			return audioRecord;
		} catch (Exception e) {
			L.w(TAG, "AudioCapture.getAudioRecord failed, sampleRate = "
					+ sampleRate + ", audioSource = " + audioSource
					+ ", error: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Returns true only when a canceler was created for the session and reports itself enabled. A
	 * negative session, an unavailable effect, a null create result or an exception all return
	 * false and leave capture unaffected.
	 */
	private boolean initEchoCanceler(int audioSession) {
		// 检查回声消除Effect是否已正确初始化
		if (audioSession < 0) {
			L.w(TAG,
					"AudioCapture.initAEC: bad audioSession " + audioSession);
		} else if (!AcousticEchoCanceler.isAvailable()) {
			L.w(TAG,
					"AudioCapture.initAEC: AcousticEchoCanceler.isAvailable() false");
		} else {
			try {
				echoCanceler = AcousticEchoCanceler.create(audioSession);
				if (echoCanceler == null) {
					L.w(TAG,
							"AudioCapture.initAEC: canceler create fail");
					return false;
				}
			} catch (Exception e) {
				L.w(TAG,
						"AudioCapture.initAEC: create aec exception, "
								+ e.getMessage());
				return false;
			}

			echoCanceler.setEnabled(true);
			L.i(TAG,
					"AudioCapture.initAEC: canceler Enabled = "
							+ echoCanceler.getEnabled());
			return echoCanceler.getEnabled();
		}
		return false;
	}

	// 释放回声消除对象
	private boolean releaseEchoCanceler() {
		if (echoCanceler != null) {
			L.i(TAG, "AudioCapture.releaseAEC");
			echoCanceler.setEnabled(false);
			echoCanceler.release();
			echoCanceler = null;
			return true;
		}
		return false;
	}

	public void setSendEnabled(boolean sendEnabled) {
		this.sendEnabled = sendEnabled;
	}

	public void setSourceId(String sourceId) {
		this.mSourceId = sourceId;
	}

	public void setDataListener(AudioDataListener mDataListener) {
		this.mDataListener = mDataListener;
	}


}
