/*
 * The mode fixed at construction steers every public call. In AMR mode each call forwards to
 * MediaRecorder. In WAV mode the object owns a RandomAccessFile; prepare writes an empty header
 * and stop rewrites it from payloadSize. Between start and stop, audio is pulled by read, which
 * start calls once and the position listener calls every FRAME_PERIOD frames. read and stop do
 * nothing to the file once it is null.
 */
package com.telririo.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 录音：未压缩时用 AudioRecord 录 8kHz 16位单声道 PCM，每 120ms 的周期通知里读出一段写进 WAV 文件
 * （stop 时补上头部的长度）；
 * 压缩时用 MediaRecorder 录 AMR。用法：getInstanse → setOutputFile → prepare → start … stop → release。
 */
public class ExtAudioRecorder {
	private static final String TAG = "ExtAudioRecorder";
	private static final int SAMPLE_RATE = 8000;
	private static final short CHANNELS = 1;
	private static final short BITS = 16;
	/**
	 * 8000 * 120 / 1000 gives 960 frames, so buffer is 960 * 1 * 16 / 8 = 1920 bytes, one
	 * notification period.
	 */
	private static final int FRAME_PERIOD = SAMPLE_RATE * 120 / 1000; // 每次通知的帧数

	private boolean uncompressed;
	private AudioRecord audioRecorder = null;
	private MediaRecorder mediaRecorder = null;
	private String filePath = null;
	private RandomAccessFile randomAccessWriter = null;
	private int payloadSize = 0;
	private byte[] buffer = new byte[FRAME_PERIOD * CHANNELS * BITS / 8];

	/**
	 * The flag is inverted here: getInstanse(false) returns the uncompressed WAV recorder.
	 */
	public static ExtAudioRecorder getInstanse(boolean recordingCompressed) {
		return new ExtAudioRecorder(!recordingCompressed);
	}

	private ExtAudioRecorder(boolean uncompressed) {
		this.uncompressed = uncompressed;
		if (uncompressed) {
			// AudioRecord's own buffer holds at least two periods, 3840 bytes, or the platform
			// minimum if that is larger.
			int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), buffer.length * 2);
			audioRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			audioRecorder.setRecordPositionUpdateListener(updateListener);
			audioRecorder.setPositionNotificationPeriod(FRAME_PERIOD);
		} else {
			mediaRecorder = new MediaRecorder();
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		}
	}

	public void setOutputFile(String argPath) {
		filePath = argPath;
		if (!uncompressed) {
			mediaRecorder.setOutputFile(argPath);
		}
	}

	/** 未压缩时建好文件并写入长度为 0 的 WAV 头 */
	public void prepare() {
		try {
			if (uncompressed) {
				// Truncating an existing file keeps leftover bytes from an earlier recording from
				// trailing the new data.
				randomAccessWriter = new RandomAccessFile(filePath, "rw");
				randomAccessWriter.setLength(0);
				writeHeader();
			} else {
				mediaRecorder.prepare();
			}
		} catch (IOException e) {
			// If opening the file fails, randomAccessWriter stays null, so in WAV mode start and
			// read return without recording.
			Log.e(TAG, "prepare: " + e.getMessage());
		}
	}

	public void start() {
		if (!uncompressed) {
			mediaRecorder.start();
			return;
		}
		if (randomAccessWriter == null) {
			return;
		}
		audioRecorder.startRecording();
		read(); // 先读一次, 周期通知随之开始
	}

	private AudioRecord.OnRecordPositionUpdateListener updateListener = new AudioRecord.OnRecordPositionUpdateListener() {
		public void onPeriodicNotification(AudioRecord recorder) {
			read();
		}

		public void onMarkerReached(AudioRecord recorder) {
		}
	};

	/** 把录到的一段写进文件 */
	private void read() {
		if (randomAccessWriter == null) {
			return;
		}
		// read returns the number of bytes copied, up to 1920. Zero or a negative error code
		// writes nothing and leaves payloadSize unchanged.
		int n = audioRecorder.read(buffer, 0, buffer.length);
		if (n > 0) {
			try {
				randomAccessWriter.write(buffer, 0, n);
				payloadSize += n;
			} catch (IOException e) {
				Log.e(TAG, "write: " + e.getMessage());
			}
		}
	}

	/** 停止录音，把数据长度写回 WAV 头并关闭文件 */
	public void stop() {
		if (!uncompressed) {
			mediaRecorder.stop();
			return;
		}
		try {
			// Stopping is skipped when recording never began, for example when start returned
			// early because no file was open.
			if (audioRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				audioRecorder.stop();
			}
			if (randomAccessWriter != null) {
				// The header is rewritten with the final length. Ten seconds of audio is 8000 * 2
				// * 10 = 160000 data bytes, so the RIFF size is 160036.
				writeHeader();
				randomAccessWriter.close();
				randomAccessWriter = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "stop: " + e.getMessage());
		}
	}

	/**
	 * Only the recorder objects are freed here, not the file, so stop has to run first for the WAV
	 * header to be completed.
	 */
	public void release() {
		if (audioRecorder != null) {
			audioRecorder.release();
		}
		if (mediaRecorder != null) {
			mediaRecorder.release();
		}
	}

	/** 44 字节的 RIFF/WAVE 头，长度取当前已写的数据量（小端） */
	private void writeHeader() throws IOException {
		randomAccessWriter.seek(0);
		randomAccessWriter.writeBytes("RIFF");
		// The RIFF size counts everything after the first 8 bytes: 36 header bytes plus the
		// payload. reverseBytes turns RandomAccessFile's big-endian writes into WAV's
		// little-endian order.
		randomAccessWriter.writeInt(Integer.reverseBytes(36 + payloadSize));
		randomAccessWriter.writeBytes("WAVEfmt ");
		randomAccessWriter.writeInt(Integer.reverseBytes(16));
		randomAccessWriter.writeShort(Short.reverseBytes((short) 1)); // PCM
		randomAccessWriter.writeShort(Short.reverseBytes(CHANNELS));
		randomAccessWriter.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		// Byte rate is 8000 * 1 * 16 / 8 = 16000 per second, and the block align that follows is 2
		// bytes per frame.
		randomAccessWriter.writeInt(Integer.reverseBytes(SAMPLE_RATE * CHANNELS * BITS / 8));
		randomAccessWriter.writeShort(Short.reverseBytes((short) (CHANNELS * BITS / 8)));
		randomAccessWriter.writeShort(Short.reverseBytes(BITS));
		randomAccessWriter.writeBytes("data");
		randomAccessWriter.writeInt(Integer.reverseBytes(payloadSize));
		// Seeking back to the end makes later read calls append after the data instead of
		// overwriting the header.
		randomAccessWriter.seek(randomAccessWriter.length());
	}
}
