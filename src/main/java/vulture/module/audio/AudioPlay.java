/*
 * Plays 16-bit mono downlink audio on its own thread, one 20 ms frame per loop. Each frame is
 * pulled from the native data source manager for the people source, mixed with the content source
 * when one is present, and written to the AudioTrack; zero frames fill any gaps. When a loopback
 * id is set, the same frame is also pushed back, with a timestamp corrected for audio still queued
 * in the track. Source ids and mute are volatile, so setter calls take effect on the next frame.
 * configure must run before startPlay, and stopPlay releases the track.
 */
package vulture.module.audio;

import android.log.L;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import vulture.module.call.nativemedia.NativeDataSourceManager;

public class AudioPlay {

	private static final String TAG = "AudioPlay";
	private AudioTrack audioTrack;
	/**
	 * startPlay can flip it only from false, and the loop exits when stopPlay clears it.
	 */
	private AtomicBoolean playing = new AtomicBoolean(false);
	private volatile boolean muted = false;
	private volatile String peopleSourceId = null;
	private volatile String contentSourceId = null;
	private volatile String loopbackSourceId = null;
	private Thread playThread;

	public void configure(int strmType, int sampleRate) {
		L.i(TAG, "AudioPlay config input: streamType=" + strmType
				+ ", sampleRate=" + sampleRate);
		int minBufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		try {
			// A construction failure is only logged and leaves the field as it was; if it is null,
			// startPlay returns early.
			this.audioTrack = new com.elleno.talk.AudioTrack(strmType, sampleRate,
					AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
					minBufSize, AudioTrack.MODE_STREAM);
			L.i(TAG, "AudioPlay config success: minBufferSize = "
					+ minBufSize
					+ ", sampleRate = " + this.audioTrack.getSampleRate());
		} catch (Exception e) {
			L.w(TAG,
					"AudioPlay construct: create audio tracker failed, message is " + e.getMessage());
		}
	}

	public void startPlay() {
		if (this.audioTrack == null) {
			L.w(TAG, "startPlay: audioTracker is null");
			return;
		}
		L.i(TAG, "startPlay: sampleRate: " + this.audioTrack.getSampleRate());
		if (!playing.compareAndSet(false, true)) {
			L.w(TAG,
					"startPlay: isAudioTracking value is not expected");
			return;
		}

		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				android.os.Process
						.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
				L.i(TAG, "startPlay: tracking thread enter, id: "
						+ playThread.getId());
				try {
					audioTrack.play();
				} catch (Exception e) {
					L.w(TAG,
							"startPlay: audioTracker play failed, message is " + e.getMessage());
					// After a failed play, the thread exits with the playing flag still true,
					// until stopPlay clears it.
					return;
				}

				// 20 ms of 16-bit mono samples
				int bufferSize = audioTrack.getSampleRate() * 2 * 20 / 1000;
				// At 48000 Hz each buffer holds 48000*2*20/1000 = 1920 bytes.
				byte[] buffer = new byte[bufferSize];
				byte[] contentRemoteBuffer = new byte[bufferSize];
				// stays zeroed; played and looped back while muted
				byte[] loopbackBuffer = new byte[bufferSize];

				long totalCount = 0;
				while (playing.get()) {
					if (peopleSourceId != null) {
						// On a failed pull, the frame is zeroed and the loop pauses 5 ms, so
						// silence is played instead of stale data.
						if (!NativeDataSourceManager.getAudioData(peopleSourceId,
								0, buffer, buffer.length, audioTrack.getSampleRate())) {
							L.w(TAG,
									"DataSourceManager.getAudioData failed, sourceId: " + peopleSourceId);
							SystemClock.sleep(5);
							Arrays.fill(buffer, (byte) 0);
						}
					} else {
						Arrays.fill(buffer, (byte) 0);
					}

					if (contentSourceId != null) {
						// Content is mixed into the people frame only when a content frame was
						// obtained; a failed pull leaves the people frame unchanged.
						if (NativeDataSourceManager.getAudioData(contentSourceId, 2, contentRemoteBuffer, contentRemoteBuffer.length, audioTrack.getSampleRate())) {
							NativeDataSourceManager.mixAudioBuffer(buffer, contentRemoteBuffer, contentRemoteBuffer.length);
						}
					}

					if (loopbackSourceId != null) {
						int pos = audioTrack.getPlaybackHeadPosition();
						// totalCount is the number of bytes written, while the head position
						// counts frames of two bytes each for 16-bit mono, so the difference is
						// the number of bytes still queued. A negative value is clamped to zero
						// and totalCount is raised to match the bytes played.
						long remainData = totalCount - 2 * pos;

						if (remainData < 0) {
							L.w(TAG,
									"AudioPlay something wrong, sourceId: " + peopleSourceId + ", totalCount = " + totalCount + ", remainData = " + remainData);
							totalCount = totalCount - remainData;
							remainData = 0;
						}
						// Converts queued bytes to 100-ns ticks: at 16000 Hz, 3200 queued bytes
						// give 3200*10000000/32000 = 1000000 ticks, so 100 ms is added to the
						// current time.
						long remainderTimestamp = remainData * 10000 * 1000 / (audioTrack.getSampleRate() * 2);
						long baseTimestamp = System.nanoTime() / 100;
						// When muted, the all-zero buffer is looped back, matching what is
						// actually played.
						NativeDataSourceManager.putLoopbackData(loopbackSourceId,
								muted ? loopbackBuffer : buffer, buffer.length, audioTrack.getSampleRate(), baseTimestamp + remainderTimestamp);
					}

					// Write data into AudioTrack. It maybe blocked.
					int writeCount = audioTrack.write(muted ? loopbackBuffer : buffer, 0, bufferSize);
					// A short or failed write pauses 5 ms. Only non-negative counts are added to
					// totalCount, so error codes do not distort the queue estimate.
					if (writeCount != bufferSize) {
						L.i(TAG,
								"startPlay: Tracker Thread error with result=" + writeCount);
						SystemClock.sleep(5);
					}

					if (writeCount >= 0) {
						totalCount += writeCount;
					}
				}
				try {
					audioTrack.stop();
				} catch (Exception e) {
					L.w(TAG,
							"startPlay: audioTracker stop failed, message is " + e.getMessage());

				}
				L.i(TAG, "startPlay: audio tracking thread exit");
			}
		}, "Audio Tracker");
		playThread.start();
	}

	/**
	 * Same order as in capture: clear the flag, join the thread so it stops the track, then
	 * release. Mute is reset even when there is no track.
	 */
	public void stopPlay() {
		L.i(TAG, "stopPlay: stop play");
		muted = false;
		if (audioTrack == null) {
			L.i(TAG, "stopPlay: stop play failed, audioTracker is null");
			return;
		}
		playing.set(false);
		if (playThread != null) {
			try {
				playThread.join();
			} catch (InterruptedException e) {
				L.w(TAG,
						"stopPlay: audioTrackingThread join failed, message is " + e.getMessage());
			} finally {
				playThread = null;
			}
		}
		if (audioTrack != null) {
			try {
				audioTrack.release();
			} catch (Exception e) {
				L.w(TAG,
						"startPlay: audioTracker release failed, message is " + e.getMessage());
			} finally {
				audioTrack = null;
			}
		}
	}

	/**
	 * Must not be null: assigning the boxed value to the boolean field unboxes it, and unboxing
	 * null throws NullPointerException.
	 */
	public void setMute(Boolean mutedOutput) {
		L.i(TAG, "setMute: change mute from " + muted + " to " + mutedOutput);
		this.muted = mutedOutput;
	}

	public void setPeopleSourceId(String sourceId) {
		L.i(TAG, "setPeopleSourceId: source id from " + peopleSourceId + " to " + sourceId);
		this.peopleSourceId = sourceId;
	}

	public void setContentSourceId(String sourceId) {
		L.i(TAG, "setContentSourceId: source id from " + contentSourceId + " to " + sourceId);
		this.contentSourceId = sourceId;
	}

	public void setLoopbackSourceId(String sourceId) {
		L.i(TAG, "setLoopbackSourceId: source id from " + loopbackSourceId + " to " + sourceId);
		this.loopbackSourceId = sourceId;
	}

}
