/*
 * Records from a surface video source into an MPEG-4 file with H.264 video, stopping on its own
 * after ten seconds. start builds and prepares a new MediaRecorder and registers this object as
 * its info listener. When the maximum duration is reached, onInfo calls stop, which releases the
 * recorder and clears the field.
 */
package kr.velrovio.tools;

import android.media.MediaRecorder;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class BKRecorder implements MediaRecorder.OnInfoListener {
	static final String TAG = BKRecorder.class.getSimpleName();

	MediaRecorder mMediaRecorder = null;

	public BKRecorder(){

	}

	/**
	 * stop() can throw if nothing was recorded. The exception is swallowed, and the recorder is
	 * released and the reference cleared either way.
	 */
	public void stop(){
		if(mMediaRecorder == null)
			return;
		Log.d(TAG, "stop record...[try]");
		try {
			mMediaRecorder.stop();
			mMediaRecorder.reset();

			Log.d(TAG, "stop record...[stopped]");
		}catch (Exception ex){
		}
		mMediaRecorder.release();
		mMediaRecorder = null;
	}

	public void start(Surface surface, String strVideoFilenameTemp) throws IOException {

		Log.d(TAG, "start record...");
		mMediaRecorder = new MediaRecorder();

		mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
		mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mMediaRecorder.setAudioChannels(2);
		mMediaRecorder.setAudioSamplingRate(48000);
		// 1024*256 = 262,144 bits per second.
		mMediaRecorder.setAudioEncodingBitRate(1024*256);

		mMediaRecorder.setOutputFile(strVideoFilenameTemp);
		// 100,000,000 bits per second.
		mMediaRecorder.setVideoEncodingBitRate(100000000);
		mMediaRecorder.setVideoFrameRate(30);

		mMediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);

		// 1000 * 10 * 1 = 10,000 ms, so the recorder reports max duration after 10 seconds.
		mMediaRecorder.setMaxDuration(1000 * 10 * 1);

		mMediaRecorder.setOnInfoListener(this);

		try {
			// If prepare fails, stop releases the recorder (its own stop error is swallowed) and
			// the IOException is rethrown to the caller.
			mMediaRecorder.prepare();
		} catch (IOException ex) {
			stop();
			throw ex;
		}
		mMediaRecorder.start();

		Log.d(TAG, "start record...[started]");
	}

	@Override
	public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
		// After stop has cleared the field, late callbacks are ignored.
		if(mMediaRecorder == null)
			return;
		if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
			Log.d(TAG, "reached max duration ..");
			stop();
		}
	}
}
