/*
 * Wraps a native media player behind a MediaPlayer-style Java API. Most public calls forward to
 * native_* methods, while the Java side keeps the output surface, wake lock, listeners and the
 * audio and video output objects. Events passed to postEventFromNative become Messages on an
 * EventHandler bound to a Looper thread, which hands each one to whichever listener is set when
 * the message is handled. Audio plays through one AudioTrack that initAudioTrack creates and the
 * static AudioTrack* methods drive. Video is decoded by a MediaCodec set up by initVideoCodec and
 * started by VideoCodecStart, then fed and drained by the queue and dequeue methods and shown
 * frame by frame by VideoCodecReleaseOutputBuffer. Each frame queued with data gets a FrameInfo in
 * mVideoFrameInfo, linking its sequence number, playback timestamp and decoded output buffer until
 * the frame is released.
 */
package tv.cysazo.smartplayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance holds at most one AudioTrack and one MediaCodec at a time, because creating either
 * one first releases the one it replaces.
 */
public class SmartMediaPlayer {

	public final static boolean METADATA_UPDATE_ONLY = true;

	public final static boolean METADATA_ALL = false;

	public final static boolean APPLY_METADATA_FILTER = true;

	public final static boolean BYPASS_METADATA_FILTER = false;

	private static final String TAG = "SmartMediaPlayerJava";

	private static final String IMEDIA_PLAYER = "tv.cysazo.smartplayer";

	/**
	 * handleMessage drops every message while this is 0, so listeners receive nothing until it
	 * holds a nonzero value.
	 */
	private int mNativeCtx = 0;

	/**
	 * setDisplay sets this and clears mSurface, and setSurface does the reverse, so at most one of
	 * the two is non-null when a codec is configured.
	 */
	private SurfaceHolder mSurfaceHolder = null;

	private Surface mSurface = null;

	/**
	 * Null when neither the creating thread nor the process had a Looper, or after resetVal;
	 * postEventFromNative then drops events.
	 */
	private EventHandler mEventHandler = null;

	/**
	 * Created by setWakeMode; while it is null, stayAwake only updates the keep-screen-on state.
	 */
	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * The screen is kept on only while this and mStayAwake are both true, and only through a
	 * SurfaceHolder.
	 */
	private boolean mScreenOnWhilePlaying = false;

	private boolean mStayAwake = false;

	/**
	 * Replaced by each initVideoCodecVideoInfo call, which stops and releases the previous codec,
	 * and released and nulled by VideoCodecRelease.
	 */
	private MediaCodec mVideoCodec = null;

	/**
	 * Once set, the start, dequeue, queue, minimum-timestamp and release-output methods return -1
	 * and VideoCodecGetBufferSize returns 0 without touching the codec, while VideoCodecIsEnd and
	 * CanResetVideoCodec report true; only initVideoCodecVideoInfo and VideoCodecRelease clear it.
	 */
	private boolean mVideoCodecErrorFlag = false;

	/**
	 * Filled from the codec right after start; queue indexes are checked against this array's
	 * length.
	 */
	private ByteBuffer[] mVideoInputBuffer = null;

	/**
	 * Refreshed on INFO_OUTPUT_BUFFERS_CHANGED; decoded buffer indexes are checked against its
	 * length before use.
	 */
	private ByteBuffer[] mVideoOutputBuffer = null;

	/**
	 * Created only by initAudioTrack, which releases the previous track first.
	 */
	private AudioTrack mAudioTrack = null;

	/**
	 * Read only when initAudioTrack builds a track, so a change takes effect on the next track.
	 */
	private int mAudioStreamType = AudioManager.STREAM_MUSIC;

	/**
	 * Set when an end-of-stream flag is queued and cleared by codec setup and VideoCodecFlush;
	 * while set, later end-of-stream flags are not passed on, and a flush rebuilds the codec
	 * instead of flushing it.
	 */
	private boolean mHasRecvVideoEndFlag = false;

	/**
	 * -1 means never set; setVolume stores values here so initAudioTrack can replay them on a new
	 * track.
	 */
	private float mLeftVolume = -1;
	private float mRightVolume = -1;

	/**
	 * -1 means never set; initAudioTrack reattaches the effect and send level only when they are
	 * above zero.
	 */
	private int mAudioEffect = -1;
	private float mAuxEffectSendLevel = -1;

	/**
	 * Passed to each new AudioTrack; AUDIO_SESSION_ID_GENERATE lets the track get a new session.
	 */
	private int mAudioSessionId = AudioManager.AUDIO_SESSION_ID_GENERATE;

	/**
	 * Frames queued with data but not yet released, in the order they were queued; null before
	 * VideoCodecStart and after VideoCodecStop or VideoCodecRelease.
	 */
	private List<FrameInfo> mVideoFrameInfo = null;

	/**
	 * Returns the Java fields to their construction-time defaults, including every listener except
	 * mOnStartPlayBackMp4Url; mNativeCtx, mVideoInfo and mVideoCodecErrorFlag are left as they
	 * are. The codec and track references are only nulled. Clearing mEventHandler means events
	 * posted afterwards are discarded.
	 */
	private void resetVal()
	{
		mSurfaceHolder = null;
		mSurface = null;
		mEventHandler = null;
		mWakeLock = null;
		mScreenOnWhilePlaying = false;
		mStayAwake = false;
		mVideoCodec = null;
		mVideoInputBuffer = null;
		mVideoOutputBuffer = null;
		mAudioTrack = null;
		mAudioStreamType = AudioManager.STREAM_MUSIC;
		mHasRecvVideoEndFlag = false;
		mLeftVolume = -1;
		mRightVolume = -1;
		mAudioEffect = -1;
		mAuxEffectSendLevel = -1;
		mAudioSessionId = AudioManager.AUDIO_SESSION_ID_GENERATE;
		mVideoFrameInfo = null;
		mOnPreparedListener = null;
		mOnCompletionListener = null;
		mOnBufferingUpdateListener = null;
		mOnSeekCompleteListener = null;
		mOnVideoSizeChangedListener = null;
		mOnInfoListener = null;
		mOnErrorListener = null;
		mVideoScalingMode = VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
	}

	/**
	 * Events are delivered on the constructing thread's Looper if it has one, otherwise on the
	 * main Looper. native_setup receives a WeakReference rather than the player, so holding it
	 * does not keep the player reachable; each static callback below resolves it and returns early
	 * once get() yields null.
	 */
	public SmartMediaPlayer()
	{
		Looper looper;
		if ((looper = Looper.myLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else if ((looper = Looper.getMainLooper()) != null) {
			mEventHandler = new EventHandler(this, looper);
		} else {
			mEventHandler = null;
		}

		native_setup(new WeakReference<SmartMediaPlayer>(this));
	}


	private native final void native_setup(Object mediaplayer_this);

	/**
	 * Run from the static initializer after all libraries are loaded.
	 */
	private static final native void native_init();

	/**
	 * Switching to a holder drops any bare Surface, and updateSurfaceScreenOn pushes the current
	 * keep-screen-on state to the new holder. The decoder uses the new target only when
	 * initVideoCodecVideoInfo next configures a codec.
	 */
	public void setDisplay(SurfaceHolder sh) {
		Log.i(TAG, "call SmartMediaPlayer setDisplay!");
		mSurfaceHolder = sh;
		mSurface = null;
		updateSurfaceScreenOn();
	}

	/**
	 * A bare Surface has no keep-screen-on control, hence the warning; clearing the holder makes
	 * later updateSurfaceScreenOn calls do nothing.
	 */
	public void setSurface(Surface surface)
	{
		Log.i(TAG, "call SmartMediaPlayer setSurface!");
		if(mScreenOnWhilePlaying && surface != null) {
			Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective for Surface");
		}
		mSurfaceHolder = null;
		mSurface = surface;
		updateSurfaceScreenOn();
	}

	/**
	 * These equal MediaCodec's scaling-mode constants, because the value is passed unchanged to
	 * MediaCodec.setVideoScalingMode.
	 */
	public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
	public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

	private boolean isVideoScalingModeSupported(int mode) {
		return (mode == VIDEO_SCALING_MODE_SCALE_TO_FIT ||
				mode == VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
	}
	/**
	 * Kept so that initVideoCodecVideoInfo applies it to every codec it creates, not only the
	 * current one.
	 */
	private int mVideoScalingMode = VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;

	/**
	 * An unsupported mode throws before any state changes; a supported one is stored and, if a
	 * codec exists, applied at once.
	 */
	public void setVideoScalingMode(int mode) {
		Log.i(TAG, "call SmartMediaPlayer setVideoScalingMode mode = " + mode);
		if (!isVideoScalingModeSupported(mode)) {
			throw new IllegalArgumentException("Scaling mode " + mode + " is not supported");
		}
		mVideoScalingMode = mode;
		if (mVideoCodec != null) {
			mVideoCodec.setVideoScalingMode(mode);
		}
	}

	/**
	 * A plain path is passed with null header arrays.
	 */
	public void setDataSource(String path)
			throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
	{
		Log.i(TAG, "call SmartMediaPlayer setDataSource path = " + path);
		native_setDataSource(path, null, null);
	}

	/**
	 * A null array throws NullPointerException at the log line, before any native call.
	 */
	public void setDataSource(String[] path)
			throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
	{
		Log.i(TAG, "call SmartMediaPlayer setDataSource path.length = " + path.length);
		native_setDataSourceArray(path);
	}

	/**
	 * Headers are flattened into two parallel arrays where keys[i] pairs with values[i], in the
	 * map's iteration order. A null map passes null arrays, and an empty map passes zero-length
	 * arrays.
	 */
	public void setDataSource(String path, Map<String, String> headers)
			throws IllegalArgumentException, SecurityException, IllegalStateException, IOException
	{
		Log.i(TAG, "call SmartMediaPlayer setDataSource path = " + path + " headers = " + headers);
		String[] keys = null;
		String[] values = null;

		if (headers != null) {
			keys = new String[headers.size()];
			values = new String[headers.size()];

			int i = 0;
			for (Map.Entry<String, String> entry: headers.entrySet()) {
				keys[i] = entry.getKey();
				values[i] = entry.getValue();
				++i;
			}
		}
		native_setDataSource(path, keys, values);
	}

	private native void native_setDataSource(String path, String[] keys, String[] values)
			throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

	private native void native_setDataSourceArray(String[] paths)
				throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

	public void prepare() throws IllegalStateException, IOException
	{
		Log.i(TAG, "call SmartMediaPlayer perpare");
		native_prepare();
	}

	private native void native_prepare() throws IOException, IllegalStateException;

	public void prepareAsync() {
		Log.i(TAG, "call SmartMediaPlayer prepareAsync!");
		native_prepareAsync();
	}

	private native void native_prepareAsync() throws IllegalStateException;

	/**
	 * The wake lock and keep-screen-on are taken before native playback starts, so they are held
	 * even if native_start throws.
	 */
	public void start() {
		Log.i(TAG, "call SmartMediaPlayer start!");
		stayAwake(true);
		native_start();
	}

	private native void native_start() throws IllegalStateException;


	/**
	 * Locks are let go before native_stop runs, so they are released even when it throws.
	 */
	public void stop() {
		Log.i(TAG, "call SmartMediaPlayer stop");
		stayAwake(false);
		native_stop();
	}

	private native void native_stop() throws IllegalStateException;

	public void pause() throws IllegalStateException {
		Log.i(TAG, "call SmartMediaPlayer pause!");
		stayAwake(false);
		native_pause();
	}

	private native void native_pause() throws IllegalStateException;

	/**
	 * A lock held at call time is released and the new one acquired, so the held state carries
	 * over to the new mode. ON_AFTER_RELEASE is always added to the given flags, and context must
	 * not be null.
	 */
	public void setWakeMode(Context context, int mode) {
		Log.i(TAG, "call SmartMediaPlayer setWakeMode mode = " + mode);
		boolean washeld = false;
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				washeld = true;
				mWakeLock.release();
			}
			mWakeLock = null;
		}

		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(mode|PowerManager.ON_AFTER_RELEASE, SmartMediaPlayer.class.getName());
		if (washeld) {
			mWakeLock.acquire();
		}
	}

	/**
	 * Repeated calls with the same value do nothing; a change is applied to the holder at once.
	 */
	public void setScreenOnWhilePlaying(boolean screenOn)
	{
		Log.i(TAG, "call SmartMediaPlayer setScreenOnWhilePlaying screenOn = " + screenOn);
		if (mScreenOnWhilePlaying != screenOn) {
			if (screenOn && mSurfaceHolder == null) {
				Log.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
			}
			mScreenOnWhilePlaying = screenOn;
			updateSurfaceScreenOn();
		}
	}

	/**
	 * The isHeld checks keep acquire and release paired, which matters because a PowerManager wake
	 * lock counts references by default, so two acquires would need two releases. mStayAwake is
	 * updated even without a lock, so keep-screen-on still follows playback.
	 */
	private void stayAwake(boolean awake) {
		if (mWakeLock != null) {
			if (awake && !mWakeLock.isHeld()) {
				mWakeLock.acquire();
			} else if (!awake && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
		mStayAwake = awake;
		updateSurfaceScreenOn();
	}

	/**
	 * Example: with screen-on requested and playback started this passes true; after pause
	 * mStayAwake is false, so the holder lets the screen turn off.
	 */
	private void updateSurfaceScreenOn() {
		if (mSurfaceHolder != null) {
			mSurfaceHolder.setKeepScreenOn(mScreenOnWhilePlaying && mStayAwake);
		}
	}

	public int getVideoWidth()
	{
		Log.i(TAG, "call SmartMediaPlayer getVideoWidth");
		return native_getVideoWidth();
	}

	private native int native_getVideoWidth();


	public int getVideoHeight()
	{
		Log.i(TAG, "call SmartMediaPlayer getVideoHeight");
		return native_getVideoHeight();
	}

	private native int native_getVideoHeight();

	public boolean isPlaying()
	{
		Log.i(TAG, "call SmartMediaPlayer isPlaying");
		return native_isPlaying();
	}

	private native boolean native_isPlaying();

	public void seekTo(int seekPos) throws IllegalStateException
	{
		Log.i(TAG, "call SmartMediaPlayer seekTo, seekPos = " + seekPos);
		native_seekTo(seekPos);
	}

	private native void native_seekTo(int seekPos) throws IllegalStateException;

	public int getCurrentPosition()
	{
		Log.i(TAG, "call SmartMediaPlayer getCurrentPosition");
		return native_getCurrentPosition();
	}

	private native int native_getCurrentPosition();

	public int getDuration()
	{
		Log.i(TAG, "call SmartMediaPlayer getDuration");
		return native_getDuration();
	}

	private native int native_getDuration();

	public int setMetadataFilter(Set<Integer> allow, Set<Integer> block)
	{ return -1; }

	public void release()
	{
		Log.i(TAG, "call SmartMediaPlayer release");
		// The wake lock and keep-screen-on are let go before resetVal drops the lock and holder.
		stayAwake(false);
		native_release();
		// Runs after native_release; clearing mEventHandler here means events posted later are
		// dropped.
		resetVal();
	}

	private native void native_release();

	/**
	 * Only the native player is reset; listeners, surface, wake settings and the audio and video
	 * objects held here are kept.
	 */
	public void reset()
	{
		Log.i(TAG, "call SmartMediaPlayer reset");
		native_reset();
	}

	private native void native_reset();

	/**
	 * Stored only; the current AudioTrack keeps its stream type until initAudioTrack makes a new
	 * one.
	 */
	public void setAudioStreamType(int streamtype)
	{
		Log.i(TAG, "call SmartMediaPlayer setAudioStreamType streamtype = " + streamtype);
		mAudioStreamType = streamtype;
	}

	private native void native_setLooping(boolean looping);

	public void setLooping(boolean looping)
	{
		native_setLooping(looping);
	}

	private native boolean native_isLooping();

	public boolean isLooping()
	{
		return native_isLooping();
	}

	/**
	 * Stored so the levels survive track recreation; with no track yet, initAudioTrack applies
	 * them.
	 */
	public void setVolume(float leftVolume, float rightVolume)
	{
		Log.i(TAG, "call SmartMediaPlayer setVolume, left = " + leftVolume + " right = " + rightVolume);
		mLeftVolume = leftVolume;
		mRightVolume = rightVolume;
		if(mAudioTrack != null)
			mAudioTrack.setStereoVolume(leftVolume, rightVolume);
	}

	public Bitmap getFrameAt(int seekPos) throws IllegalStateException
	{ return null; }

	public void setAudioSessionId(int SessionId) throws IllegalArgumentException, IllegalStateException
	{
		// The id is stored so initAudioTrack creates its track on it.
		mAudioSessionId = SessionId;
	}

	/**
	 * A live track reports its actual session, which differs from the stored value while that is
	 * still AUDIO_SESSION_ID_GENERATE.
	 */
	public int getAudioSessionId()
	{
		if(mAudioTrack != null)
			return mAudioTrack.getAudioSessionId();
		return mAudioSessionId;
	}

	/**
	 * Stored for replay on new tracks; initAudioTrack reattaches it only when effectId is above
	 * zero.
	 */
	public void attachAuxEffect(int effectId)
	{
		mAudioEffect = effectId;
		if(mAudioTrack != null)
			mAudioTrack.attachAuxEffect(effectId);
	}

	public boolean setParameter(int key, android.os.Parcel request)
	{ return false; }

	public boolean setParameter(int key, String value)
	{ return false; }

	public boolean setParameter(int key, int value)
	{ return false; }

	public void getParameter(int key, android.os.Parcel reply)
	{  }

	public android.os.Parcel getParcelParameter(int key)
	{ return null; }

	public String getStringParameter(int key)
	{ return null; }

	public int getIntParameter(int key)
	{ return -1; }

	/**
	 * Replayed by initAudioTrack only when level is above zero, so a level of 0 set before the
	 * track exists is not applied.
	 */
	public void setAuxEffectSendLevel(float level)
	{
		mAuxEffectSendLevel = level;
		if(mAudioTrack != null)
			mAudioTrack.setAuxEffectSendLevel(level);
	}

	/**
	 * Runs on the finalizer thread when the player is collected; native_finalize goes first, then
	 * resetVal clears the Java references.
	 */
	@Override
	protected void finalize()
	{
		Log.i(TAG, "call SmartMediaPlayer finalize");
		native_finalize();
		resetVal();
	}

	private native void native_finalize();

	/**
	 * As an inner class it reads the enclosing player's listener fields when each message is
	 * handled, so a listener set or cleared after an event was posted still decides who receives
	 * it; mMediaPlayer is that same player, passed by the constructor.
	 */
	private class EventHandler extends Handler
	{
		private SmartMediaPlayer mMediaPlayer;

		public EventHandler(SmartMediaPlayer mp, Looper looper) {
			super(looper);
			mMediaPlayer = mp;
		}

		/**
		 * msg.what selects the listener. arg1 and arg2 carry percent for buffering, width and
		 * height for size changes, and what and extra for errors and info, while obj carries the
		 * URL string. Codes not listed are ignored, as is any event whose listener is null.
		 */
		@Override
		public void handleMessage(Message msg) {
			if(mMediaPlayer.mNativeCtx == 0)
				return;
			Log.i(TAG, "enter handle message msg.what = " + msg.what
					+ " msg.arg1 = " + msg.arg1 + " msg.arg2 = " + msg.arg2 + " msg.obj = " + msg.obj);
			switch(msg.what) {
				case MEDIA_PREPARED:
					if (mOnPreparedListener != null)
						mOnPreparedListener.onPrepared(mMediaPlayer);
					break;

				case MEDIA_PLAYBACK_COMPLETE:
					if (mOnCompletionListener != null)
						mOnCompletionListener.onCompletion(mMediaPlayer);
					break;

				case MEDIA_BUFFERING_UPDATE:
					if (mOnBufferingUpdateListener != null)
						mOnBufferingUpdateListener.onBufferingUpdate(mMediaPlayer, msg.arg1);
					break;

				case MEDIA_SEEK_COMPLETE:
					Log.i(TAG, "recv onSeekComplete!");
					if(mOnSeekCompleteListener != null) {
						Log.i(TAG, "send onSeekComplete message!");
						mOnSeekCompleteListener.onSeekComplete(mMediaPlayer);
					}
					break;

				case MEDIA_SET_VIDEO_SIZE:
					if (mOnVideoSizeChangedListener != null)
						mOnVideoSizeChangedListener.onVideoSizeChanged(mMediaPlayer, msg.arg1, msg.arg2);
					break;

				case MEDIA_ERROR:
					if (mOnErrorListener != null)
						mOnErrorListener.onError(mMediaPlayer, msg.arg1, msg.arg2);
					break;
				case MEDIA_INFO:
					if (mOnInfoListener != null)
						mOnInfoListener.onInfo(mMediaPlayer, msg.arg1, msg.arg2);
					break;
				// The cast holds because postEventFromNative only ever puts a String into obj.
				case MEDIA_PLAYBACK_MP4URL:
					if (mOnStartPlayBackMp4Url != null){
						mOnStartPlayBackMp4Url.onStartPlay(mMediaPlayer, (String)msg.obj);
					}
					break;
				case MEDIA_NOP: // interface test message - ignore
					break;
			}
		}
	}

	//-------------------------------------------------------------------------------
	public interface OnPreparedListener
	{
		void onPrepared(SmartMediaPlayer mp);
	}

	public interface OnCompletionListener
	{
		void onCompletion(SmartMediaPlayer mp);
	}

	public interface OnBufferingUpdateListener
	{
		void onBufferingUpdate(SmartMediaPlayer mp, int percent);
	}

	public interface OnSeekCompleteListener
	{
		void onSeekComplete(SmartMediaPlayer mp);
	}

	public interface OnVideoSizeChangedListener
	{
		void onVideoSizeChanged(SmartMediaPlayer mp, int width, int height);
	}

	public interface OnErrorListener
	{
		boolean onError(SmartMediaPlayer mp, int what, int extra);
	}

	public interface OnInfoListener
	{
		boolean onInfo(SmartMediaPlayer mp, int what, int extra);
	}

	public interface OnStartPlayBackMp4Url
	{
		void onStartPlay(SmartMediaPlayer mp, String mp4Url);
	}

	// Called from native code to deliver player events on the handler's thread
	private static void postEventFromNative(Object mediaplayer_ref, int what, int arg1, int arg2, String obj)
	{
		// get() returns null once the player has been collected, and the event is then dropped.
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null)
			return;

		// Null when no Looper was found or after resetVal, in which case the event is dropped as
		// well.
		if (mp.mEventHandler != null) {
			// sendMessage only queues the message, so listeners run later on the handler's Looper
			// thread, not on the thread that posted the event.
			Message m = mp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
			mp.mEventHandler.sendMessage(m);
		}
	}

	/**
	 * Each setter keeps a single listener and replaces the previous one; null stops that event
	 * from being delivered.
	 */
	public void setOnPreparedListener(OnPreparedListener listener)
	{
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(OnCompletionListener listener)
	{
		mOnCompletionListener = listener;
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener)
	{
		mOnBufferingUpdateListener = listener;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener)
	{
		mOnSeekCompleteListener = listener;
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener)
	{
		mOnVideoSizeChangedListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener)
	{
		mOnErrorListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener)
	{
		mOnInfoListener = listener;
	}

	/**
	 * Read by EventHandler at dispatch time and cleared by resetVal, except
	 * mOnStartPlayBackMp4Url.
	 */
	private OnPreparedListener mOnPreparedListener = null;
	private OnCompletionListener mOnCompletionListener = null;
	private OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	private OnSeekCompleteListener mOnSeekCompleteListener = null;
	private OnVideoSizeChangedListener mOnVideoSizeChangedListener = null;
	private OnInfoListener mOnInfoListener = null;
	private OnErrorListener mOnErrorListener = null;
	private OnStartPlayBackMp4Url mOnStartPlayBackMp4Url = null;

	public void setOnStartPlayBackMp4Url(OnStartPlayBackMp4Url listener)
	{
		mOnStartPlayBackMp4Url = listener;
	}


	/**
	 * handleMessage switches msg.what against these codes; any other value is ignored.
	 */
	private static final int MEDIA_NOP = 0; // interface test message

	// msg.what
	private static final int MEDIA_PREPARED = 1;
	private static final int MEDIA_PLAYBACK_COMPLETE = 2;
	private static final int MEDIA_BUFFERING_UPDATE = 3;
	private static final int MEDIA_SEEK_COMPLETE = 4;
	private static final int MEDIA_SET_VIDEO_SIZE = 5;
	private static final int MEDIA_ERROR = 100;
	private static final int MEDIA_INFO = 200;

	/**
	 * Its obj carries a URL string that handleMessage passes to OnStartPlayBackMp4Url.
	 */
	private static final int MEDIA_PLAYBACK_MP4URL = 300;
	/**
	 * Sample format codes read by initAudioTrack; any other value leaves ENCODING_DEFAULT.
	 */
	private static final int AudioSampleFmtU8 = 1; // unsigned 8 bits
	private static final int AudioSampleFmtS16 = 2; // signed 16 bits

	/**
	 * Codec codes read by initVideoCodec: 1 selects AVC and 2 selects HEVC, while 0 or any other
	 * value leaves VideoInfo.codecType null.
	 */
	private static final int VIDEO_FORMAT_UNKNOWN = 0;
	private static final int VIDEO_FORMAT_H264 = 1;
	private static final int VIDEO_FORMAT_HEVC = 2;

	static {
		// The libraries are loaded in this fixed order and all before native_init, so the native
		// methods are bound before the class is first used.
		System.loadLibrary("mediaplayerioproto");
		System.loadLibrary("ismartvavutil2.6.4");
		System.loadLibrary("ismartvswresample2.6.4");
		System.loadLibrary("ismartvavcodec2.6.4");
		System.loadLibrary("ismartvavformat2.6.4");
		System.loadLibrary("ismartvswscale2.6.4");
		System.loadLibrary("ismartvavfilter2.6.4");
		System.loadLibrary("ismartvmediaplayerutils");
		System.loadLibrary("ismartvmediaplayerjson");
		System.loadLibrary("ismartvmediaplayerproxy");
		System.loadLibrary("ismartvplayer");
		System.loadLibrary("ismartvplayerjni");
		native_init();
	}

	/**
	 * Returns the size from getMinBufferSize, which is also the buffer size given to the new
	 * streaming track, or -1 when the player is gone. Example: format 2 with 2 channels maps to
	 * ENCODING_PCM_16BIT and CHANNEL_OUT_STEREO, while 3 channels or an unknown format fall back
	 * to the DEFAULT constants.
	 */
	private static int initAudioTrack(Object mediaplayer_ref, int sampleRate, int channels, int format)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null)
			return -1;
		// Only one track exists at a time, so the old one is released before its replacement is
		// built.
		if(mp.mAudioTrack != null) {
			mp.mAudioTrack.release();
		}

		Log.i(TAG, "enter init AudioTrack, sampleRate = " + sampleRate + " channels = " + channels + " format = " + format);
		int audioFormat = AudioFormat.ENCODING_DEFAULT;
		Log.i("TAG", "1");
		if(format == AudioSampleFmtU8)
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		else if(format == AudioSampleFmtS16)
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;

		int audioChannelConfig = AudioFormat.CHANNEL_OUT_DEFAULT;
		if(channels == 1)
			audioChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
		else if(channels == 2)
			audioChannelConfig = AudioFormat.CHANNEL_OUT_STEREO;

		int minBufSize = AudioTrack.getMinBufferSize(sampleRate, audioChannelConfig, audioFormat);
		Log.i(TAG, "AudioTrack minBufSize = " + minBufSize);
		Log.i(TAG, "2 mp.mAudioStreamType = " + mp.mAudioStreamType + " sampleRate = "
				+ sampleRate + " channels = " + channels + " audioFormat = " + audioFormat + " minBufSize = " + minBufSize);
		// Uses the stream type and session id stored at this moment, so setAudioStreamType and
		// setAudioSessionId affect the track only when called before this.
		mp.mAudioTrack = new AudioTrack(mp.mAudioStreamType,
				sampleRate,
				audioChannelConfig,
				audioFormat, minBufSize, AudioTrack.MODE_STREAM, mp.mAudioSessionId);
		Log.i(TAG, "123123123 mp.mAudioTrack = " + mp.mAudioTrack);

		// Stored volume and effect settings are replayed on the new track. The -1 defaults mean
		// "never set"; a volume of 0 (muted) is replayed, effect settings only when above zero.
		if (mp.mLeftVolume >= 0 && mp.mRightVolume >= 0)
			mp.mAudioTrack.setStereoVolume(mp.mLeftVolume, mp.mRightVolume);
		if (mp.mAudioEffect > 0)
			mp.mAudioTrack.attachAuxEffect(mp.mAudioEffect);
		if (mp.mAuxEffectSendLevel > 0)
			mp.mAudioTrack.setAuxEffectSendLevel(mp.mAuxEffectSendLevel);
		return minBufSize;
	}

	/**
	 * Like the other AudioTrack* and VideoCodec* statics, it resolves the player from the weak
	 * reference argument and fails softly when the player is gone. Returns 0 when play was called
	 * on the current track, and -1 when there is no player or no track.
	 */
	private static int AudioTrackPlay(Object mediaplayer_ref)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		Log.e(TAG, "1 AudioTrackPlay mp = " + mp + (mp == null ? "" : " mp.mAudioTrack = " + mp.mAudioTrack));
		if(mp != null && mp.mAudioTrack != null) {
			Log.e(TAG, "3 AudioTrackPlay mp = " + mp + " mp.mAudioTrack = " + mp.mAudioTrack);
			mp.mAudioTrack.play();
			return 0;
		}
		Log.e(TAG, "2 AudioTrackPlay mp = " + mp + (mp == null ? "" : " mp.mAudioTrack = " + mp.mAudioTrack));
		return -1;
	}

	/**
	 * Same contract as AudioTrackPlay: 0 after stop, -1 with no player or no track.
	 */
	private static int AudioTrackStop(Object mediaplayer_ref)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp != null && mp.mAudioTrack != null) {
			mp.mAudioTrack.stop();
			return 0;
		}
		return -1;
	}

	private static int AudioTrackPause(Object mediaplayer_ref)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp != null && mp.mAudioTrack != null) {
			mp.mAudioTrack.pause();
			return 0;
		}
		return -1;
	}

	/**
	 * flush drops audio written but not yet played; return values are as in AudioTrackPlay.
	 */
	private static int AudioTrackFlush(Object mediaplayer_ref)
	{
		Log.i(TAG, "enter AudioTrackFlush");
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp != null && mp.mAudioTrack != null) {
			mp.mAudioTrack.flush();
			return 0;
		}
		return -1;
	}

	/**
	 * Returns AudioTrack.write's result, which is the number of bytes written or a negative error
	 * code, or -1 with no player or no track.
	 */
	private static int AudioTrackWriteByte(Object mediaplayer_ref, byte[] audioData, int offsetInBytes, int sizeInBytes)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp != null && mp.mAudioTrack != null) {
			return mp.mAudioTrack.write(audioData, offsetInBytes, sizeInBytes);
		}
		Log.e(TAG, "write byte error, mp = " + mp + (mp == null ? "" : "mp.mAudioTrack = " + mp.mAudioTrack));
		return -1;
	}

	/**
	 * Counts are in shorts, not bytes: offsetInShorts and sizeInShorts index the short array, and
	 * the result is the number of shorts written.
	 */
	private static int AudioTrackWriteShort(Object mediaplayer_ref, short[] audioData, int offsetInShorts, int sizeInShorts)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp != null && mp.mAudioTrack != null) {
			return mp.mAudioTrack.write(audioData, offsetInShorts, sizeInShorts);
		}
		Log.e(TAG, "write short error, mp = " + mp + (mp == null ? "" : "mp.mAudioTrack = " + mp.mAudioTrack));
		return -1;
	}

	/**
	 * Returns the head position in frames as AudioTrack reports it, or -1 when no player or no
	 * track exists.
	 */
	private static int AudioTrackGetPlaybackHeadPosition(Object mediaplayer_ref)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null || mp.mAudioTrack == null) {
			Log.e(TAG, "get playback header position error! mp = " + mp + (mp == null ? "" : " mp.mAudioTrack = " + mp.mAudioTrack));
			return -1;
		}
		return mp.mAudioTrack.getPlaybackHeadPosition();
	}

	/**
	 * Returns 0 even when there was no track to release; it returns -1 only when the player is
	 * gone.
	 */
	private static int AudioTrackRelease(Object mediaplayer_ref)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null)
			return -1;

		if(mp.mAudioTrack != null) {
			mp.mAudioTrack.release();
		}
		return 0;
	}

	/**
	 * Parameters of the current video stream, kept in mVideoInfo so VideoCodecFlush can rebuild an
	 * identical codec after end of stream; -1 and null mean not yet set.
	 */
	private static class VideoInfo
	{
		int width;
		int height;
		byte[] csd0;
		byte[] csd1;
		String codecType;
		public VideoInfo()
		{
			width = -1;
			height = -1;
			csd0 = null;
			csd1 = null;
			codecType = null;
		}
	}

	/**
	 * One entry per frame queued with data. mSeq was passed to the codec as the presentation time
	 * and is matched against each decoded buffer's presentationTimeUs, while mTimeStamp is the
	 * player's own timestamp, used to pick frames in display order. mBufInfo and
	 * mOutputBufferIndex stay null and -1 until the frame's decoded output is found.
	 */
	private static class FrameInfo
	{
		long mSeq;
		double mTimeStamp;
		MediaCodec.BufferInfo mBufInfo;
		int mOutputBufferIndex;
		public FrameInfo(long seq, double timestamp)
		{
			mSeq = seq;
			mTimeStamp = timestamp;
			mBufInfo = null;
			mOutputBufferIndex = -1;
		}
		public long getSeq()
		{
			return mSeq;
		}
	}

	private VideoInfo mVideoInfo = null;

	/**
	 * Stops the old codec, ignoring a failing stop, and releases it in finally so release runs
	 * either way. It then builds a format with the stream's size and csd data, creates a decoder
	 * for codecType and configures it on the holder's surface, else on the bare surface. Each
	 * failure after creation sets mVideoCodecErrorFlag and returns -1, while an IOException from
	 * createDecoderByType propagates. Returns 0 on success, or -1 when player or info is null.
	 */
	private static int initVideoCodecVideoInfo(SmartMediaPlayer player, VideoInfo videoInfo) throws IOException {
		Log.i(TAG, "call initVideoCodecVideoInfo");
		if(player != null && videoInfo != null)
		{
			Log.i(TAG, "initVideoCodecVideoInfo reset MediaCodec");
			// Cleared first so a codec rebuilt after end of stream or an error accepts input
			// again.
			player.mHasRecvVideoEndFlag = false;
			player.mVideoCodecErrorFlag = false;
			if(player.mVideoCodec != null) {
				try {
					player.mVideoCodec.stop();
				}catch (Exception e) {
					e.printStackTrace();
				}finally {
					player.mVideoCodec.release();
					player.mVideoCodec = null;
				}
			}
			Log.i(TAG, "initVideoCodecVideoInfo init MediaFormat");
			MediaFormat format = MediaFormat.createVideoFormat(videoInfo.codecType, videoInfo.width, videoInfo.height);
			if(videoInfo.csd0 != null)
				format.setByteBuffer("csd-0", ByteBuffer.wrap(videoInfo.csd0));
			if(videoInfo.csd1 != null)
				format.setByteBuffer("csd-1", ByteBuffer.wrap(videoInfo.csd1));
			// The input size limit is width times height bytes; for example, 1920 x 1080 gives
			// 2,073,600 bytes per input buffer.
			format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, videoInfo.width * videoInfo.height);
			player.mVideoCodec = MediaCodec.createDecoderByType(videoInfo.codecType);
			if(player.mVideoCodec == null) {
				Log.e(TAG, "alloc VideoCodec error!");
				player.mVideoCodecErrorFlag = true;
				return -1;
			}
			// setDisplay and setSurface clear each other, so at most one branch can apply; with
			// neither set, configure is not called.
			if(player.mSurfaceHolder != null) {
				try {
					player.mVideoCodec.configure(format, player.mSurfaceHolder.getSurface(), null, 0);
				}catch (Exception e) {
					e.printStackTrace();
					player.mVideoCodecErrorFlag = true;
					return -1;
				}
			}
			else if(player.mSurface != null) {
				try {
					player.mVideoCodec.configure(format, player.mSurface, null, 0);
				}catch (Exception e) {
					e.printStackTrace();
					player.mVideoCodecErrorFlag = true;
					return -1;
				}
			}
			try {
				player.mVideoCodec.setVideoScalingMode(player.mVideoScalingMode);
			}catch (Exception e) {
				e.printStackTrace();
				player.mVideoCodecErrorFlag = true;
				return -1;
			}
			Log.i(TAG, "init VideoCodec OK!");
			return 0;
		}
		Log.e(TAG, "player = " + player + " videoInfo = " + videoInfo);
		return -1;
	}

	/**
	 * Builds a new VideoInfo on each call, keeps it in mVideoInfo, then delegates to
	 * initVideoCodecVideoInfo. The csd arrays are copied element by element, so the stored
	 * codec-specific data stays the same if the caller's arrays are reused. Example: videoType 2
	 * selects MediaFormat.MIMETYPE_VIDEO_HEVC.
	 */
	private static int initVideoCodec(Object mediaplayer_ref, int videoType, int width, int height, byte[] csd0, byte[] csd1) throws IOException
	{
		Log.i(TAG, "call initVideoCodec!");
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null)
		{
			Log.e(TAG, "initVideoCodec mp == null, return false");
			return -1;
		}
		Log.e(TAG, "format = " + videoType + " width = " + width + " height = " + height
				+ " csd0.length = " + (csd0 != null ? csd0.length : 0) + " csd1.length = " + (csd1 != null ? csd1.length : 0));
		mp.mVideoInfo = new VideoInfo();
		mp.mVideoInfo.width = width;
		mp.mVideoInfo.height = height;
		if(csd0 != null)
		{
			mp.mVideoInfo.csd0 = new byte[csd0.length];
			for (int i = 0; i < csd0.length; ++i)
				mp.mVideoInfo.csd0[i] = csd0[i];
		}
		if(csd1 != null)
		{
			mp.mVideoInfo.csd1 = new byte[csd1.length];
			for (int i = 0; i < csd1.length; ++i)
				mp.mVideoInfo.csd1[i] = csd1[i];
		}
		if(videoType == VIDEO_FORMAT_H264)
			mp.mVideoInfo.codecType = MediaFormat.MIMETYPE_VIDEO_AVC;
		else if(videoType == VIDEO_FORMAT_HEVC)
			mp.mVideoInfo.codecType = MediaFormat.MIMETYPE_VIDEO_HEVC;
		return initVideoCodecVideoInfo(mp, mp.mVideoInfo);
	}

	/**
	 * Returns false only when a live, error-free codec still holds queued frames; a missing player
	 * or codec, an empty or null frame list, or the error flag each give true.
	 */
	private static boolean CanResetVideoCodec(Object mediaplayer_ref)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null || mp.mVideoCodec == null) {
			Log.e(TAG, "CanResetVideoCodec mp = " + mp + (mp == null ? "" : " mp.mVideoCodec = " + mp.mVideoCodec));
			return true;
		}
		if(mp.mVideoFrameInfo == null || mp.mVideoFrameInfo.size() == 0) {
			return true;
		}
		if(mp.mVideoCodecErrorFlag)
			return true;
		return false;
	}

	/**
	 * Needs a codec from initVideoCodec and no error. The buffer arrays are fetched after start
	 * because MediaCodec provides them only once started, and a new empty frame list replaces any
	 * previous one. Any exception sets the error flag and returns -1.
	 */
	private static int VideoCodecStart(Object mediaplayer_ref)
	{
		Log.i(TAG, "call VideoCodecStart!");
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null || mp.mVideoCodec == null || mp.mVideoCodecErrorFlag)
		{
			Log.e(TAG, "VideoCodecStart return false, mp = " + mp + (mp == null ? "" : " mp.mVideoCodec = " + mp.mVideoCodec + " mp.mVideoCodecErrorFlag = " + mp.mVideoCodecErrorFlag));
			return -1;
		}
		try {
			mp.mVideoCodec.start();
			mp.mVideoInputBuffer = mp.mVideoCodec.getInputBuffers();
			mp.mVideoOutputBuffer = mp.mVideoCodec.getOutputBuffers();
			mp.mVideoFrameInfo = new LinkedList<FrameInfo>();
		}catch (Exception e) {
			e.printStackTrace();
			mp.mVideoCodecErrorFlag = true;
			return -1;
		}
		return 0;
	}

	/**
	 * The finally block drops the frame list and buffer arrays whether or not stop succeeds, and a
	 * failed stop sets the error flag but still returns 0. The codec object itself is kept, so
	 * VideoCodecRelease is still needed to free it.
	 */
	private static int VideoCodecStop(Object mediaplayer_ref)
	{
		Log.i(TAG, "call VideoCodecStop");
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null || mp.mVideoCodec == null) {
			Log.e(TAG, "VideoCodecStop return false, mp = " + mp + (mp == null ? "" : " mp.mVideoCodec = " + mp.mVideoCodec));
			return -1;
		}
		try {
			mp.mVideoCodec.stop();
		}catch (Exception e) {
			e.printStackTrace();
			mp.mVideoCodecErrorFlag = true;
			return 0;
		}finally {
			if(mp.mVideoFrameInfo != null) {
				mp.mVideoFrameInfo.clear();
			}
			mp.mVideoFrameInfo = null;
			mp.mVideoInputBuffer = null;
			mp.mVideoOutputBuffer = null;
		}
		return 0;
	}

	/**
	 * Drops all frame entries, then either flushes the codec or, after end of stream was queued,
	 * rebuilds it from mVideoInfo and restarts it. A failing flush sets the error flag but the
	 * method still returns 0, while a failing rebuild or restart returns its error code. The
	 * end-of-stream flag is then cleared so input is accepted again.
	 */
	private static int VideoCodecFlush(Object mediaplayer_ref) throws IOException
	{
		Log.i(TAG, "call VideoCodecFlush");
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null || mp.mVideoCodec == null) {
			Log.e(TAG, "VideoCodecFlush return false, mp = " + mp + (mp == null ? "" : " mp.mVideoCodec = " + mp.mVideoCodec));
			return -1;
		}
		if(mp.mVideoFrameInfo != null) {
			mp.mVideoFrameInfo.clear();
		}
		if(!mp.mHasRecvVideoEndFlag) {
			try {
				// flush hands every input and output buffer back to the codec, so any indexes held
				// in the cleared entries would no longer be valid.
				mp.mVideoCodec.flush();
			}catch (Exception e) {
				e.printStackTrace();
				mp.mVideoCodecErrorFlag = true;
			}
		}
		else {
			// After end of stream the codec is recreated instead of flushed
			int ret = initVideoCodecVideoInfo(mp, mp.mVideoInfo);
			if(ret != 0)
				return ret;
			ret = VideoCodecStart(mediaplayer_ref);
			if(ret != 0)
				return ret;
		}
		mp.mHasRecvVideoEndFlag = false;
		return 0;
	}

	/**
	 * The zero timeout makes this return at once, with a buffer index or -1
	 * (MediaCodec.INFO_TRY_AGAIN_LATER) when none is free. An exception also yields -1 but sets
	 * the error flag, which VideoCodecIsEnd then reports.
	 */
	private static int VideoCodecDequeueInputBuffer(Object mediaplayer_ref)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null || mp.mVideoCodec == null || mp.mVideoCodecErrorFlag)
		{
			Log.e(TAG, "VideoCodecDequeueInputBuffer return false, mp = " + mp + (mp == null ? "" : " mp.mVideoCodec = " + mp.mVideoCodec + " mp.mVideoCodecErrorFlag = " + mp.mVideoCodecErrorFlag));
			return -1;
		}
		int index = -1;
		try {
			index = mp.mVideoCodec.dequeueInputBuffer(0);
		}catch (Exception e) {
			e.printStackTrace();
			mp.mVideoCodecErrorFlag = true;
		}
		return index;
	}

	/**
	 * Copies buf into input buffer index and queues it with seqNum as the presentation time, so
	 * VideoCodecDequeueOutputBuffer can match the decoded output back to it. A nonzero flag marks
	 * end of stream only the first time. Data with flag 0 is queued and recorded. No data with a
	 * flag queues an empty end-of-stream buffer but records nothing. Data with the first flag does
	 * both, and no data with flag 0 returns -1.
	 */
	private static int VideoCodecQueueInputBuffer(Object mediaplayer_ref, byte[] buf, int size, int index, long seqNum, double timestamp, int flag)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null || mp.mVideoCodec == null  || mp.mVideoCodecErrorFlag)
		{
			Log.e(TAG, "VideoCodecQueueInputBuffer return false, mp = " + mp + (mp == null ? "" : " mp.mVideoCodec = " + mp.mVideoCodec + " mp.mVideoCodecErrorFlag = " + mp.mVideoCodecErrorFlag));
			return -1;
		}
		if((buf == null || size == 0) && flag == 0)
		{
			Log.e(TAG, "data = " + buf + " dataSize = " + size + " flag = " + flag);
			return -1;
		}
		// index must come from VideoCodecDequeueInputBuffer; an out-of-range value is rejected
		// before any buffer is touched.
		if(index < 0 || index >= mp.mVideoInputBuffer.length) {
			Log.e(TAG, "VideoCodecQueueInputBuffer return false 2");
			return -1;
		}
		ByteBuffer buffer = mp.mVideoInputBuffer[index];
		// The whole buf array is written from position 0, while size is the byte count the codec
		// is told is valid.
		buffer.position(0);
		if(buf != null && size > 0)
			buffer.put(buf);
		int decodeVideoFlag = 0;
		if(flag != 0 && !mp.mHasRecvVideoEndFlag)
		{
			mp.mHasRecvVideoEndFlag = true;
			decodeVideoFlag = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
		}
		// When there is no data and end of stream was already sent, nothing is queued and the
		// method returns 0.
		if((buf != null && size != 0) || decodeVideoFlag == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
			try {
				mp.mVideoCodec.queueInputBuffer(index, 0, size, seqNum, decodeVideoFlag);
			}catch (Exception e) {
				e.printStackTrace();
				mp.mVideoCodecErrorFlag = true;
				return -1;
			}
		}
		// Relies on the list created by VideoCodecStart; empty end-of-stream buffers get no entry,
		// so they are never matched.
		if(buf != null && size > 0) {
			mp.mVideoFrameInfo.add(new FrameInfo(seqNum, timestamp));
		}
		return 0;
	}

	/**
	 * Polls the decoder once without waiting and returns the raw result: a buffer index or one of
	 * MediaCodec's negative INFO codes. It also returns -1 on failure, after setting the error
	 * flag. A decoded buffer whose presentationTimeUs equals a queued entry's sequence number is
	 * kept and recorded in that entry with its own BufferInfo. A buffer with no matching entry,
	 * such as the empty end-of-stream buffer or a frame whose entry VideoCodecReleaseOutputBuffer
	 * already removed, is released at once without rendering.
	 */
	private static long VideoCodecDequeueOutputBuffer(Object mediaplayer_ref)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null || mp.mVideoCodec == null || mp.mVideoCodecErrorFlag)
		{
			Log.e(TAG, "VideoCodecDequeueOutputBuffer mp = " + mp + (mp == null ? "" : " mp.mVideoCodec = " + mp.mVideoCodec + " mp.mVideoCodecErrorFlag = " + mp.mVideoCodecErrorFlag));
			return -1;
		}
		MediaCodec.BufferInfo bufInfo = new MediaCodec.BufferInfo();
		int index = -1;
		try {
			index = mp.mVideoCodec.dequeueOutputBuffer(bufInfo, 0);
		}catch (Exception e) {
			e.printStackTrace();
			mp.mVideoCodecErrorFlag = true;
			return -1;
		}
		boolean hasInfo = false;
		// Example: a frame queued with seqNum 42 comes out with presentationTimeUs 42, so its
		// entry receives this index and the buffer stays held until the frame is shown or dropped.
		if(index >= 0 && index < mp.mVideoOutputBuffer.length) {
			// Attach the decoded buffer to the queued frame with the same sequence number
			if(mp.mVideoFrameInfo.size() > 0) {
				for(int i = 0; i < mp.mVideoFrameInfo.size(); ++i)
				{
					FrameInfo info = mp.mVideoFrameInfo.get(i);
					if (info != null && info.getSeq() == bufInfo.presentationTimeUs) {
						info.mBufInfo = bufInfo;
						info.mOutputBufferIndex = index;
						hasInfo = true;
						break;
					}
				}
			}
			if(!hasInfo) {
				Log.i(TAG, "VideoCodec releaseOutputBuffer index = " + index + " bufInfo.seq = " + bufInfo.presentationTimeUs);
				try{
					mp.mVideoCodec.releaseOutputBuffer(index, false);
				}catch (Exception e) {
					e.printStackTrace();
					mp.mVideoCodecErrorFlag = true;
					return -1;
				}
			}
		}
		else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
			try {
				// Indexes returned after this status refer to the new array, so the cached one is
				// replaced.
				mp.mVideoOutputBuffer = mp.mVideoCodec.getOutputBuffers();
				Log.i(TAG, "mp.mVideoOutputBuffer.length = " + mp.mVideoOutputBuffer.length);
			}catch (Exception e) {
				e.printStackTrace();
				mp.mVideoCodecErrorFlag = true;
				return -1;
			}
		} else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
			try {
				// Format changes are only logged; no state depends on them.
				MediaFormat format = mp.mVideoCodec.getOutputFormat();
				Log.i(TAG, "VideoCodecDequeueOutputBuffer format = " + format.toString());
			}catch (Exception e) {
				e.printStackTrace();
				mp.mVideoCodecErrorFlag = true;
				return -1;
			}
		}
		return index;
	}

	/**
	 * Scans up to the first 10 entries in queue order and picks the one with the smallest
	 * timestamp, taking the earliest on ties. That timestamp is returned only if the frame is
	 * already decoded; otherwise, or with no entries, -1. Example: timestamps 0.08, 0.04 and 0.12
	 * pick 0.04, which is returned once its buffer has been dequeued.
	 */
	private static double VideoCodecGetMinBufferTimestamp(Object mediaplayer_ref)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null || mp.mVideoCodec == null || mp.mVideoCodecErrorFlag)
		{
			Log.e(TAG, "VideoCodecGetMinBufferTimestamp mp = " + mp + (mp == null ? "" : " mp.VideoCodec = " + mp.mVideoCodec + " mp.mVideoCodecErrorFlag = " + mp.mVideoCodecErrorFlag));
			return -1;
		}
		if(mp.mVideoFrameInfo == null || mp.mVideoFrameInfo.size() == 0)
		{
			return -1;
		}
		double minTimestamp = -1;
		int index = -1;
		// Only the first 10 queued frames are searched
		int needSize = 10;
		if(mp.mVideoFrameInfo.size() < needSize)
			needSize = mp.mVideoFrameInfo.size();
		for(int i = 0; i < needSize; ++i) {
			if(index < 0) {
				index = i;
				continue;
			}
			if(mp.mVideoFrameInfo.get(index).mTimeStamp > mp.mVideoFrameInfo.get(i).mTimeStamp) {
				index = i;
			}
		}
		if(index != -1 && mp.mVideoFrameInfo.get(index).mBufInfo != null && mp.mVideoFrameInfo.get(index).mOutputBufferIndex != -1)
			minTimestamp = mp.mVideoFrameInfo.get(index).mTimeStamp;
		return minTimestamp;
	}

	/**
	 * Counts frames queued but not yet released, and returns 0 when the player, codec or list is
	 * missing or the codec is in error.
	 */
	private static int VideoCodecGetBufferSize(Object mediaplayer_ref)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null || mp.mVideoCodec == null || mp.mVideoFrameInfo == null || mp.mVideoCodecErrorFlag) {
			Log.e(TAG, "VideoCodecGetBufferSize mp = " + mp + (mp == null ? "" : " mp.mVideoCodec = " + mp.mVideoCodec + " mp.mVideoFrameInfo = " + mp.mVideoFrameInfo + " mp.VideoCodecErrorFlag = " + mp.mVideoCodecErrorFlag));
			return 0;
		}
		return mp.mVideoFrameInfo.size();
	}

	/**
	 * Finds the entry with the smallest timestamp over the whole list and handles at most that one
	 * frame per call. Its buffer is rendered when isReleaseSurface is true and dropped otherwise,
	 * and the entry is removed in both cases. Returns how many entries remain, 0 without a list,
	 * or -1 on error.
	 */
	private static int VideoCodecReleaseOutputBuffer(Object mediaplayer_ref, double timestamp, boolean isReleaseSurface)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null || mp.mVideoCodec == null || mp.mVideoCodecErrorFlag)
		{
			Log.e(TAG, "VideoCodecReleaseOutputBuffer mp = " + mp + (mp == null ? "" : " mp.mVideoCodec = " + mp.mVideoCodec + " mp.mVideoCodecErrorFlag = " + mp.mVideoCodecErrorFlag));
			return -1;
		}
		FrameInfo frameInfo = null;
		int index = -1;
		if(mp.mVideoFrameInfo != null && mp.mVideoFrameInfo.size() > 0)
		{
			// Find the queued frame with the smallest timestamp
			for(int i = 0; i < mp.mVideoFrameInfo.size(); ++i) {
				if(frameInfo == null) {
					frameInfo = mp.mVideoFrameInfo.get(i);
					index = i;
					continue;
				}
				if(frameInfo.mTimeStamp > mp.mVideoFrameInfo.get(i).mTimeStamp) {
					frameInfo = mp.mVideoFrameInfo.get(i);
					index = i;
				}
			}
			// A frame is due when its timestamp is less than 0.005 past the given time. Example: a
			// frame at 1.002 against time 1.000 differs by 0.002 and is handled, while a frame at
			// 1.010 differs by 0.010 and stays queued.
			if(frameInfo != null && frameInfo.mTimeStamp - timestamp < 0.005) {
				// An entry not yet decoded still has index -1, so it is removed without releasing
				// any buffer; when its output arrives later, VideoCodecDequeueOutputBuffer finds
				// no entry and releases it unrendered.
				if (frameInfo.mOutputBufferIndex >= 0 && frameInfo.mOutputBufferIndex < mp.mVideoOutputBuffer.length) {
					try {
						mp.mVideoCodec.releaseOutputBuffer(frameInfo.mOutputBufferIndex, isReleaseSurface);
					}catch (Exception e) {
						e.printStackTrace();
						mp.mVideoCodecErrorFlag = true;
						return -1;
					}
				}
				mp.mVideoFrameInfo.remove(index);
				index = -1;
				frameInfo = null;
			}
		}
		if(mp.mVideoFrameInfo == null)
			return 0;
		return mp.mVideoFrameInfo.size();
	}

	/**
	 * Reports the end once end of stream was queued and every recorded frame has been released, or
	 * at once on a codec error or a collected player.
	 */
	private static boolean VideoCodecIsEnd(Object mediaplayer_ref)
	{
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null)
		{
			return true;
		}
		if(mp.mHasRecvVideoEndFlag && (mp.mVideoFrameInfo == null || mp.mVideoFrameInfo.size() == 0)) {
			return true;
		}
		if(mp.mVideoCodecErrorFlag)
		{
			return true;
		}
		return false;
	}

	/**
	 * Frees the codec and all frame bookkeeping and clears the error flag, while mVideoInfo and
	 * mHasRecvVideoEndFlag are kept; another initVideoCodec is needed before decoding again. Stop
	 * failures are ignored, and release runs in finally.
	 */
	private static int VideoCodecRelease(Object mediaplayer_ref)
	{
		Log.i(TAG, "call VideoCodecRelease!");
		SmartMediaPlayer mp = (SmartMediaPlayer)((WeakReference)mediaplayer_ref).get();
		if(mp == null)
			return -1;
		mp.mVideoInputBuffer = null;
		mp.mVideoOutputBuffer = null;
		if(mp.mVideoFrameInfo != null) {
			mp.mVideoFrameInfo.clear();
			mp.mVideoFrameInfo = null;
		}
		if(mp.mVideoCodec != null) {
			try {
				mp.mVideoCodec.stop();
			}catch (Exception e) {
				e.printStackTrace();
			}finally {
				mp.mVideoCodec.release();
				mp.mVideoCodec = null;
			}
		}
		mp.mVideoCodecErrorFlag = false;
		return 0;
	}
}
