/*
 * Wraps one underlying player, either SmartMediaPlayer or the platform MediaPlayer as chosen
 * process-wide by initPlayer, behind a native proxy that turns each source url into a local url
 * that the player actually opens. Callers set sources (one url or an indexed list), then either
 * prepare synchronously or call prepareAsync and wait for the native side to post PROXY_PREPARED,
 * whose handler feeds the local url to the player; playUrl later switches to another index by
 * rebuilding the player. Native events arrive through postEventFromNative on EventHandler's
 * looper, and the player's own callbacks are forwarded by the inner listener classes to the public
 * listeners under mCallbackLock, while calls on the player go under mPlayerLock. Playback actions
 * are reported back to the native side as key/value messages through pushMessage. initPlayer must
 * run before the first constructor, because the constructor already calls native methods.
 */
package tv.solrora.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import tv.cysazo.smartplayer.SmartMediaPlayer;

public class SmartPlayer {

    public static final boolean METADATA_UPDATE_ONLY = true;
    public static final boolean METADATA_ALL = false;

    public static final boolean APPLY_METADATA_FILTER = true;
    public static final boolean BYPASS_METADATA_FILTER = false;

    private static final String TAG = "SmartPlayer";

    // native contexts, set from native code
    @SuppressWarnings("unused")
    private long mMediaNativeCtx;
    /**
     * handleMessage checks whichever context matches mPlayerType and drops every event, with a
     * warning, while that context is 0.
     */
    @SuppressWarnings("unused")
    private int mCodecNativeCtx;

    /**
     * Source urls from setDataSource; a single path becomes a one-element array. Listeners get
     * mPath[mPathIndex] as "the url", and m3u8 errors are mapped back to a position here by exact
     * string match.
     */
    private String[] mPath;
    private Map<String, String> mHeaders;
    /**
     * Index of the stream in use. It starts at 0 and only playIndex changes it. prepare and the
     * PROXY_PREPARED handler pass it to native_getLocalUrl, so without a playUrl call they always
     * open entry 0.
     */
    private int mPathIndex;

    /**
     * Bound to the constructing thread's looper, or else the main looper; when null,
     * postEventFromNative drops every native event.
     */
    private EventHandler mEventHandler;

    /**
     * Only the field that matches mPlayerType at construction is built and used; every public
     * method picks between the two by mPlayerType.
     */
    private MediaPlayer mPlayerMedia;
    private SmartMediaPlayer mPlayerCodec;

    /**
     * mPlayerLock guards calls on the underlying player together with status changes, and
     * mCallbackLock serializes calls out to user listeners. Both are created at the end of the
     * constructor, after initMediaPlayer and native_setup.
     */
    private Object mPlayerLock;
    private Object mCallbackLock;

    /**
     * Written by setAudioStreamType and setVolume only after the call on the current player
     * returns, so a call that throws leaves the remembered value unchanged.
     */
    private int mAudioStreamType;
    private float mLeftVolume;
    private float mRightVolume;

    private boolean isLooping;
    private boolean mScreenOn;

    private int mVideoScalingMode;

    /**
     * Target of the latest seekTo. start reports it as the resume position while the status is
     * Seeking or SeekComplete, then clears it back to -1.
     */
    private int mSeekPos;

    /**
     * Holder from setDisplay, attached again by playIndex to each rebuilt player; setSurface
     * clears it so a later switch does not bring back an old holder.
     */
    private SurfaceHolder mSurfaceHolder;

    /**
     * Status kept beside the underlying player. start chooses the resume type from it, and the
     * prepared and seek-complete forwarders move it forward only from Preparing and from Seeking,
     * so a newer status set in between is kept.
     */
    private enum PlayerStatus {
        PlayerIdle, PlayerInit, PlayerPreparing, PlayerPrepared, PlayerPlaying, PlayerSeeking, PlayerSeekComplete, PlayerPause, PlayerPlayerComplete, PlayerStop, PlayerError,
    }

    /**
     * Selects both the underlying engine and which set of native libraries initPlayer loads.
     */
    public enum PlayerType {
        PlayerCodec, PlayerMedia,
    }

    /**
     * Static and public, so it applies to every instance at once; each instance builds only the
     * player field for the value in effect when initMediaPlayer runs.
     */
    public static PlayerType mPlayerType = PlayerType.PlayerCodec;
    private PlayerStatus mPlayerStatus = PlayerStatus.PlayerIdle;

    /**
     * Message.what values posted by the native side. EventHandler acts on PROXY_PREPARED,
     * PROXY_DOWNLOAD_SPEED, PROXY_DOWNLOAD_TS_INFO, PROXY_DOWNLOAD_M3U8_IP, the two m3u8 errors
     * and PROXY_ERROR; any other value reaches the default case and is ignored.
     */
    private static final int PROXY_NOP = 501;
    private static final int PROXY_PREPARED = 502;
    private static final int PROXY_DOWNLOAD_MESSAGE = 503;
    private static final int PROXY_DOWNLOAD_SPEED = 504;
    private static final int PROXY_DOWNLOAD_TS_IP = 505;
    private static final int PROXY_START_SEND = 506;
    private static final int PROXY_END_SEND = 507;
    private static final int PROXY_SECOND_POSITION = 508;
    private static final int PROXY_SWITCH_STREAM = 509;
    private static final int PROXY_DOWNLOAD_TS_INFO = 520;
    private static final int PROXY_DOWNLOAD_M3U8_IP = 521;

    /**
     * Public because they reach OnErrorListener as the what value, with extra holding the position
     * in mPath of the url that failed.
     */
    public static final int PROXY_DOWNLOAD_M3U8_ERROR = 530;
    public static final int PROXY_PARSER_M3U8_ERROR = 531;

    private static final int PROXY_ERROR = 550;

    /**
     * Passed through unchanged by setVideoScalingMode to the underlying player.
     */
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;

    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;

    /**
     * Message types for pushMessage; each type selects which key names and which of the two int
     * parameters are sent to the native side.
     */
    @SuppressWarnings("unused")
    private static final int MESSAGE_PREPARE = 1;
    @SuppressWarnings("unused")
    private static final int MESSAGE_PAUSE = 2;
    @SuppressWarnings("unused")
    private static final int MESSAGE_RESUME = 3;
    @SuppressWarnings("unused")
    private static final int MESSAGE_SEEK = 4;
    @SuppressWarnings("unused")
    private static final int MESSAGE_BUFFER = 5;
    @SuppressWarnings("unused")
    private static final int MESSAGE_STOP = 6;
    @SuppressWarnings("unused")
    private static final int MESSAGE_ERROR = 100;
    /**
     * Each forwarder checks its field for null before taking mCallbackLock, so a listener that was
     * never set simply means that event goes nowhere.
     */
    private OnPreparedListenerUrl mOnPreparedListenerUrl;
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListenerUrl mOnCompletionListenerUrl;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnM3u8IpListener mOnM3u8IpListener;

    /**
     * Passed as what to OnErrorListener. MEDIA_ERROR_UNKNOWN is also what the PROXY_PREPARED
     * handler reports when feeding the local url to the player fails.
     */
    public static final int MEDIA_ERROR_UNKNOWN = 1;

    public static final int MEDIA_ERROR_SERVER_DIED = 100;

    public static final int MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK = 200;

    private OnErrorListener mOnErrorListener;

    public static final int MEDIA_INFO_UNKNOWN = 1;

    public static final int MEDIA_INFO_VIDEO_TRACK_LAGGING = 700;

    public static final int MEDIA_INFO_BUFFERING_START = 701;

    public static final int MEDIA_INFO_BUFFERING_END = 702;

    public static final int MEDIA_INFO_BAD_INTERLEAVING = 800;

    public static final int MEDIA_INFO_NOT_SEEKABLE = 801;

    public static final int MEDIA_INFO_METADATA_UPDATE = 802;

    /**
     * Used as what when PROXY_DOWNLOAD_SPEED is forwarded to OnInfoListener; extra carries the
     * speed from the message's arg1.
     */
    public static final int MEDIA_INFO_DOWNLOAD_SPEED = 8192;

    private OnInfoListener mOnInfoListener;

    /**
     * Receives the map that EventHandler assembles from one TsStartInfo-to-TsEndInfo run of
     * PROXY_DOWNLOAD_TS_INFO messages.
     */
    private OnTsInfoListener mOnTsInfoListener;

    /**
     * Called by the native side with the weak reference given to native_setup. If the player has
     * been collected, or it has no handler, the event is dropped. Otherwise it is queued, so
     * handleMessage runs later on the handler's looper thread rather than on the calling thread,
     * and in posting order.
     */
    private static void postEventFromNative(Object smartplayer_ref, int what, int arg1, int arg2, String obj) {
        SmartPlayer sp = (SmartPlayer) ((WeakReference<?>) smartplayer_ref).get();
        if (sp == null) {
            return;
        }

        if (sp.mEventHandler != null) {
            Message m = sp.mEventHandler.obtainMessage(what, arg1, arg2, obj);
            sp.mEventHandler.sendMessage(m);
        }
    }

    /**
     * Sub-codes carried in arg1 of PROXY_DOWNLOAD_TS_INFO. StartInfo opens a new map, the four
     * middle codes each add one entry, and EndInfo delivers the map and drops it.
     */
    private static class TsInfo {
        private static final int TsStartInfo = 1;
        private static final int TsIpAddr = 2;
        private static final int TsBitRate = 3;
        private static final int TsDownLoadSpeed = 4;
        private static final int TsUrl = 5;
        private static final int TsEndInfo = 6;
    }

    /**
     * Keys of the map given to OnTsInfoListener. Bit rate and speed are stored as decimal strings
     * of arg2; ip and url are stored as obj.toString().
     */
    public static class DownLoadTsInfo {
        public static final String TsIpAddr = "TsIpAddr";
        public static final String TsBitRate = "TsBitRate";
        public static final String TsDownLoadSpeed = "TsDownLoadSpeed";
        public static final String TsUrl = "TsUrl";
    }

    /**
     * Handles native proxy events on a single looper thread, so mTsInfoMap, which holds a TS
     * record still being built between start and end messages, needs no lock. mSmartPlayer is the
     * instance passed to listeners.
     */
    private class EventHandler extends Handler {
        private SmartPlayer mSmartPlayer;
        private Map<String, String> mTsInfoMap;

        public EventHandler(SmartPlayer player, Looper looper) {
            super(looper);
            mSmartPlayer = player;
            mTsInfoMap = null;
        }

        /**
         * Called when the message is processed.
         */
        @Override
        public void handleMessage(Message msg) {
            // After release nulls the player field, this check makes any late native events a
            // logged no-op instead of a call on null.
            if (mPlayerType == PlayerType.PlayerCodec) {
                if (mCodecNativeCtx == 0 || mPlayerCodec == null) {
                    Log.w(TAG, "smartplayer went away with unhandled events");
                    return;
                }
            } else if (mPlayerType == PlayerType.PlayerMedia) {
                if (mMediaNativeCtx == 0 || mPlayerMedia == null) {
                    Log.w(TAG, "smartplayer went away with unhandled events");
                    return;
                }
            }

            switch (msg.what) {
            // The proxy has the local url ready. This feeds the url for mPathIndex to the
            // underlying player and starts an async prepare. A failure goes the way of the
            // underlying player's errors, as MEDIA_ERROR_UNKNOWN.
            case PROXY_PREPARED:
                try {
                    String url = native_getLocalUrl(mPathIndex);
                    Log.i(TAG, "get local url: " + url);
                    synchronized (mPlayerLock) {
                        mPlayerStatus = PlayerStatus.PlayerPreparing;
                        if (mPlayerType == PlayerType.PlayerCodec) {
                            mPlayerCodec.setDataSource(url);

                            mPlayerCodec.prepareAsync();
                        } else {
                            mPlayerMedia.setDataSource(url);

                            mPlayerMedia.prepareAsync();
                        }
                    }
                } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                    e.printStackTrace();
                    // A fresh forwarder instance behaves the same as the registered one because
                    // the forwarders keep no state of their own: the error status lands in
                    // mPlayerStatus and the user's OnErrorListener is called.
                    if (mPlayerType == PlayerType.PlayerCodec)
                        new OnCodecErrorListenerClass().onError(mPlayerCodec, MEDIA_ERROR_UNKNOWN, 0);
                    else
                        new OnMediaErrorListenerClass().onError(mPlayerMedia, MEDIA_ERROR_UNKNOWN, 0);
                }
                return;
            case PROXY_DOWNLOAD_SPEED:
                // The listener's boolean result is ignored here, since no underlying player is
                // waiting for it.
                if (mOnInfoListener != null) {
                    synchronized (mCallbackLock) {
                        mOnInfoListener.onInfo(mSmartPlayer, MEDIA_INFO_DOWNLOAD_SPEED, msg.arg1);
                    }
                }
                break;
            case PROXY_DOWNLOAD_TS_INFO:
                switch (msg.arg1) {
                case TsInfo.TsStartInfo:
                    mTsInfoMap = new HashMap<String, String>();
                    break;
                case TsInfo.TsIpAddr:
                    // Entries that arrive without a preceding TsStartInfo are dropped, because the
                    // map is still null.
                    if (mTsInfoMap != null && msg.obj != null)
                        mTsInfoMap.put(DownLoadTsInfo.TsIpAddr, msg.obj.toString());
                    break;
                case TsInfo.TsBitRate:
                    if (mTsInfoMap != null)
                        mTsInfoMap.put(DownLoadTsInfo.TsBitRate, String.valueOf(msg.arg2));
                    break;
                case TsInfo.TsDownLoadSpeed:
                    if (mTsInfoMap != null)
                        mTsInfoMap.put(DownLoadTsInfo.TsDownLoadSpeed, String.valueOf(msg.arg2));
                    break;
                case TsInfo.TsUrl:
                    if (mTsInfoMap != null && msg.obj != null)
                        mTsInfoMap.put(DownLoadTsInfo.TsUrl, msg.obj.toString());
                    break;
                // The listener keeps the delivered map object; clearing the reference afterwards
                // ensures the next record starts in a new map created by TsStartInfo.
                case TsInfo.TsEndInfo:
                    if (mTsInfoMap != null && mOnTsInfoListener != null)
                        mOnTsInfoListener.onTsInfo(mSmartPlayer, mTsInfoMap);
                    mTsInfoMap = null;
                    break;
                default:
                    break;
                }
                break;
            case PROXY_DOWNLOAD_M3U8_IP:
                // Called without mCallbackLock, unlike most other forwards, with the text of
                // msg.obj.
                if (mOnM3u8IpListener != null) {
                    mOnM3u8IpListener.onM3u8TsInfo(mSmartPlayer, msg.obj.toString());
                }
                break;
            case PROXY_DOWNLOAD_M3U8_ERROR:
                // Finds the failed url's position in mPath by exact equality. Example: mPath {a,
                // b} with obj "b" ends the loop at i = 1, which is reported as extra. With no
                // match the loop ends at mPath.length and nothing is reported.
                if( mPath != null )
                {
                    String m3u8Url = msg.obj.toString();
                    int i = 0;
                    for( i = 0; i < mPath.length; i++)
                        if( m3u8Url.equals(mPath[i]))
                            break;
                    
                    if( i >= 0 && i < mPath.length )
                        if( mOnErrorListener != null )
                            mOnErrorListener.onError(mSmartPlayer, PROXY_DOWNLOAD_M3U8_ERROR, i);
                }
                break;
            case PROXY_PARSER_M3U8_ERROR:
                // Same lookup as the download error, but reported as PROXY_PARSER_M3U8_ERROR.
                if( mPath != null )
                {
                    String m3u8Url = msg.obj.toString();
                    int i = 0;
                    for( i = 0; i < mPath.length; i++)
                        if( m3u8Url.equals(mPath[i]))
                            break;
                    
                    if( i >= 0 && i < mPath.length )
                        if( mOnErrorListener != null )
                            mOnErrorListener.onError(mSmartPlayer, PROXY_PARSER_M3U8_ERROR, i);
                }
                break;
            case PROXY_ERROR: {
                // A true result from OnErrorListener marks the error as handled and leaves
                // playback alone. A false result, or no listener, stops and resets the player back
                // to PlayerInit and, for the codec type only, tells the url completion listener
                // that the current url ended.
                boolean ret = false;
                synchronized (mCallbackLock) {
                    if (mOnErrorListener != null) {
                        ret = mOnErrorListener.onError(mSmartPlayer, msg.arg1, msg.arg2);
                    }
                }

                if (ret == false) {
                    synchronized (mPlayerLock) {
                        if (mPlayerType == PlayerType.PlayerCodec) {
                            // The position is read before stop and reset so the stop_type 2 report
                            // carries where playback stood when the error came.
                            pushMessage(MESSAGE_STOP, 2, mPlayerCodec.getCurrentPosition());
                            mPlayerCodec.stop();
                            mPlayerCodec.reset();
                        } else {
                            pushMessage(MESSAGE_STOP, 2, mPlayerMedia.getCurrentPosition());
                            mPlayerMedia.stop();
                            mPlayerMedia.reset();
                        }
                        mPlayerStatus = PlayerStatus.PlayerInit;
                    }

                    if (mPlayerType == PlayerType.PlayerCodec && mOnCompletionListenerUrl != null) {
                        synchronized (mCallbackLock) {
                            String url = null;
                            // The url is null when mPathIndex is outside mPath, and the listener
                            // still gets called.
                            if (mPathIndex >= 0 && mPathIndex < mPath.length)
                                url = mPath[mPathIndex];
                            mOnCompletionListenerUrl.onCompletion(mSmartPlayer, url);
                        }
                    }
                }
            }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Lets the inner listener classes hand the outer instance to user callbacks, where a plain
     * this would be the listener object.
     */
    private SmartPlayer getSmartPlayer() {
        return this;
    }

    /**
     * On end of stream it reports stop_type 0 with the final position to the native side, detaches
     * the display, stops the player, then calls the plain completion listener before the url one.
     * mPlayerStatus is not changed here.
     */
    private class OnCodecCompletionListenerClass implements SmartMediaPlayer.OnCompletionListener {

        @Override
        public void onCompletion(SmartMediaPlayer mp) {
            Log.i(TAG, "recv MediaCodec onCompletion");
            pushMessage(MESSAGE_STOP, 0, mPlayerCodec.getCurrentPosition());

            mp.setDisplay(null);
            mp.stop();

            if (mOnCompletionListener != null) {
                synchronized (mCallbackLock) {
                    Log.i(TAG, "send onCompletion");

                    mOnCompletionListener.onCompletion(getSmartPlayer());
                }
            }

            if (mOnCompletionListenerUrl != null) {
                String url = null;
                if (mPathIndex >= 0 && mPathIndex < mPath.length)
                    url = mPath[mPathIndex];
                synchronized (mCallbackLock) {
                    Log.i(TAG, "send onCompletion url = " + url);
                    mOnCompletionListenerUrl.onCompletion(getSmartPlayer(), url);
                }
            }
        }
    }

    /**
     * Pushes MESSAGE_PREPARE with no keys first, then moves the status to Prepared only if it is
     * still Preparing. It then notifies the plain listener before the url listener, each under
     * mCallbackLock.
     */
    private class OnCodecPreparedListenerClass implements SmartMediaPlayer.OnPreparedListener {

        @Override
        public void onPrepared(SmartMediaPlayer mp) {
            Log.i(TAG, "recv MediaPlayer onPrepared");

            pushMessage(MESSAGE_PREPARE, 0, 0);

            if (mPlayerStatus == PlayerStatus.PlayerPreparing)
                mPlayerStatus = PlayerStatus.PlayerPrepared;

            if (mOnPreparedListener != null) {
                synchronized (mCallbackLock) {
                    Log.i(TAG, "send onPreared");
                    mOnPreparedListener.onPrepared(getSmartPlayer());
                }
            }

            if (mOnPreparedListenerUrl != null) {
                String url = null;
                if (mPathIndex >= 0 && mPathIndex < mPath.length)
                    url = mPath[mPathIndex];
                synchronized (mCallbackLock) {
                    Log.i(TAG, "send onPrepared url = " + url);
                    mOnPreparedListenerUrl.onPrepared(getSmartPlayer(), url);
                }
            }
        }
    }

    /**
     * percent is forwarded as given and the call is logged each time; it is not reported to the
     * native side.
     */
    private class OnCodecBufferingUpdateListenerClass implements SmartMediaPlayer.OnBufferingUpdateListener {

        @Override
        public void onBufferingUpdate(SmartMediaPlayer mp, int percent) {
            Log.i(TAG, "recv MediaPlayer onBufferingUpDateListener, percent = " + percent);
            if (mOnBufferingUpdateListener != null) {
                synchronized (mCallbackLock) {
                    mOnBufferingUpdateListener.onBufferingUpdate(getSmartPlayer(), percent);
                }
            }
        }
    }

    /**
     * The status moves to SeekComplete only from Seeking, so a start that ran before this
     * callback, and set the status to Playing, is not overwritten.
     */
    private class OnCodecSeekCompleteListenerClass implements SmartMediaPlayer.OnSeekCompleteListener {

        @Override
        public void onSeekComplete(SmartMediaPlayer mp) {
            Log.i(TAG, "recv MediaPlayer onSeekComplete");
            if (mPlayerStatus == PlayerStatus.PlayerSeeking)
                mPlayerStatus = PlayerStatus.PlayerSeekComplete;

            if (mOnSeekCompleteListener != null) {
                synchronized (mCallbackLock) {
                    Log.i(TAG, "call mOnSeekCompleteListener!");
                    mOnSeekCompleteListener.onSeekComplete(getSmartPlayer());
                }
            }
        }
    }

    /**
     * width and height are forwarded unchanged; callers reading getVideoWidth inside the callback
     * take mPlayerLock, not mCallbackLock.
     */
    private class OnCodecVideoSizeChangedListenerClass implements SmartMediaPlayer.OnVideoSizeChangedListener {

        @Override
        public void onVideoSizeChanged(SmartMediaPlayer mp, int width, int height) {
            Log.i(TAG, "recv MediaPlayer onVideoSizeChanged width = " + width + " height = " + height);
            if (mOnVideoSizeChangedListener != null) {
                synchronized (mCallbackLock) {
                    Log.i(TAG, "call mOnVideoSizeChangedListener");
                    mOnVideoSizeChangedListener.onVideoSizeChanged(getSmartPlayer(), width, height);
                }
            }
        }
    }

    /**
     * The status is forced to PlayerError while the user listener runs. If the listener returns
     * true and left the status untouched, the earlier status comes back. Example: an error while
     * Playing gives Playing again on true and stays PlayerError on false. The result is returned
     * to the underlying player.
     */
    private class OnCodecErrorListenerClass implements SmartMediaPlayer.OnErrorListener {

        @Override
        public boolean onError(SmartMediaPlayer mp, int what, int extra) {
            Log.i(TAG, "recv MediaPlayer onError, what = " + what + " extra = " + extra);
            boolean ret = false;
            PlayerStatus playerStatus = mPlayerStatus;
            mPlayerStatus = PlayerStatus.PlayerError;

            if (mOnErrorListener != null) {
                synchronized (mCallbackLock) {
                    Log.i(TAG, "call mOnErrorListener");
                    ret = mOnErrorListener.onError(getSmartPlayer(), what, extra);
                }
            }

            if (ret && mPlayerStatus == PlayerStatus.PlayerError)
                mPlayerStatus = playerStatus;

            return ret;
        }
    }

    /**
     * Returns the listener's result, or false when no listener is set, straight back to the
     * underlying player.
     */
    private class OnCodecInfoListenerClass implements SmartMediaPlayer.OnInfoListener {

        @Override
        public boolean onInfo(SmartMediaPlayer mp, int what, int extra) {
            Log.i(TAG, "recv MediaPlayer onInfo, what = " + what + " extra = " + extra);
            boolean ret = false;

            if (mOnInfoListener != null) {
                synchronized (mCallbackLock) {
                    Log.i(TAG, "call mOnInfoListener");
                    ret = mOnInfoListener.onInfo(getSmartPlayer(), what, extra);
                }
            }

            return ret;
        }

    }

    /**
     * Same steps as the codec completion forwarder, applied to the platform MediaPlayer.
     */
    private class OnMediaCompletionListenerClass implements MediaPlayer.OnCompletionListener {
        public void onCompletion(MediaPlayer mp) {
            Log.i(TAG, "recv MediaPlayer onCompletion");

            pushMessage(MESSAGE_STOP, 0, mPlayerMedia.getCurrentPosition());

            mp.setDisplay(null);
            mp.stop();

            if (mOnCompletionListener != null) {
                synchronized (mCallbackLock) {
                    Log.i(TAG, "send onCompletion");

                    mOnCompletionListener.onCompletion(getSmartPlayer());
                }
            }

            if (mOnCompletionListenerUrl != null) {
                String url = null;
                if (mPathIndex >= 0 && mPathIndex < mPath.length)
                    url = mPath[mPathIndex];
                synchronized (mCallbackLock) {
                    Log.i(TAG, "send onCompletion url = " + url);
                    mOnCompletionListenerUrl.onCompletion(getSmartPlayer(), url);
                }
            }
        }
    };

    /**
     * Same as the codec prepared forwarder: MESSAGE_PREPARE first, then Preparing to Prepared,
     * then the plain listener and the url listener.
     */
    private class OnMediaPreparedListenerClass implements MediaPlayer.OnPreparedListener {

        public void onPrepared(MediaPlayer mp) {
            Log.i(TAG, "recv MediaPlayer onPrepared");

            pushMessage(MESSAGE_PREPARE, 0, 0);

            Log.i(TAG, "123123123");
            if (mPlayerStatus == PlayerStatus.PlayerPreparing)
                mPlayerStatus = PlayerStatus.PlayerPrepared;

            if (mOnPreparedListener != null) {
                synchronized (mCallbackLock) {
                    Log.i(TAG, "send onPreared");
                    mOnPreparedListener.onPrepared(getSmartPlayer());
                }
            }

            if (mOnPreparedListenerUrl != null) {
                String url = null;
                if (mPathIndex >= 0 && mPathIndex < mPath.length)
                    url = mPath[mPathIndex];
                synchronized (mCallbackLock) {
                    Log.i(TAG, "send onPrepared url = " + url);
                    mOnPreparedListenerUrl.onPrepared(getSmartPlayer(), url);
                }
            }
        }
    }

    /**
     * Platform counterpart of the codec buffering forwarder.
     */
    private class OnMediaBufferingUpdateListenerClass implements MediaPlayer.OnBufferingUpdateListener {

        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            Log.i(TAG, "recv MediaPlayer onBufferingUpDateListener, percent = " + percent);
            if (mOnBufferingUpdateListener != null) {
                synchronized (mCallbackLock) {
                    mOnBufferingUpdateListener.onBufferingUpdate(getSmartPlayer(), percent);
                }
            }
        }
    };

    /**
     * Platform counterpart of the codec seek-complete forwarder, with the same Seeking-only status
     * rule.
     */
    private class OnMediaSeekCompleteListenerClass implements MediaPlayer.OnSeekCompleteListener {

        public void onSeekComplete(MediaPlayer mp) {
            Log.i(TAG, "recv MediaPlayer onSeekComplete");
            if (mPlayerStatus == PlayerStatus.PlayerSeeking)
                mPlayerStatus = PlayerStatus.PlayerSeekComplete;
            if (mOnSeekCompleteListener != null) {
                synchronized (mCallbackLock) {
                    Log.i(TAG, "call mOnSeekCompleteListener!");
                    mOnSeekCompleteListener.onSeekComplete(getSmartPlayer());
                }
            }
        }
    };

    /**
     * Platform counterpart of the codec size forwarder.
     */
    private class OnMediaVideoSizeChangedListenerClass implements MediaPlayer.OnVideoSizeChangedListener {

        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            Log.i(TAG, "recv MediaPlayer onVideoSizeChanged width = " + width + " height = " + height);
            if (mOnVideoSizeChangedListener != null) {
                synchronized (mCallbackLock) {
                    Log.i(TAG, "call mOnVideoSizeChangedListener");
                    mOnVideoSizeChangedListener.onVideoSizeChanged(getSmartPlayer(), width, height);
                }
            }
        }
    };

    /**
     * Same status save, force and restore as the codec error forwarder; a true return from the
     * user listener restores the earlier status.
     */
    private class OnMediaErrorListenerClass implements MediaPlayer.OnErrorListener {

        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.i(TAG, "recv MediaPlayer onError, what = " + what + " extra = " + extra);
            boolean ret = false;
            PlayerStatus playerStatus = mPlayerStatus;
            mPlayerStatus = PlayerStatus.PlayerError;

            if (mOnErrorListener != null) {
                synchronized (mCallbackLock) {
                    Log.i(TAG, "call mOnErrorListener");
                    ret = mOnErrorListener.onError(getSmartPlayer(), what, extra);
                }
            }

            if (ret && mPlayerStatus == PlayerStatus.PlayerError)
                mPlayerStatus = playerStatus;

            return ret;
        }
    };

    /**
     * Platform counterpart of the codec info forwarder; false when no listener is set.
     */
    private class OnMediaInfoListenerClass implements MediaPlayer.OnInfoListener {

        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            Log.i(TAG, "recv MediaPlayer onInfo, what = " + what + " extra = " + extra);

            boolean ret = false;

            if (mOnInfoListener != null) {

                synchronized (mCallbackLock) {
                    Log.i(TAG, "call mOnInfoListener");
                    ret = mOnInfoListener.onInfo(getSmartPlayer(), what, extra);
                }
            }

            return ret;
        }

    }

    /**
     * Hands over the weak reference that the native side later passes back to postEventFromNative.
     */
    private final native void native_setup(Object weakThis);

    private static final native void native_init();

    private final native void native_setDataSource(String path, String[] keys, String[] values);

    private final native void native_setDataSource(String[] paths, String[] keys, String[] values);

    /**
     * Callers treat both null and the literal "error" as "no local url for this index".
     */
    private final native String native_getLocalUrl(int index);

    /**
     * A return of 0 means success; prepare and prepareAsync turn any other value into
     * IllegalStateException.
     */
    private native int native_prepare();

    private native int native_prepareAsync();

    private final native void native_release();

    private final native void native_finalize();

    private final native void native_reset();

    /**
     * key and value are parallel arrays, with key[i] paired with value[i]; both are null for
     * messages that carry no fields.
     */
    private native void native_pushMessage(int messageType, String[] key, String[] value);

    private native void native_setSn(String sn);

    private native void setNativeSDCardAvailable(boolean isSDCardAvailable, String SDCardPath, long SDCardTotalSpace,
            long SDCardFreeSpace, long SDCardAvailableSpace);

    private final native void native_setDataSource(String path, String headers);

    private final native void native_setDataSource(String[] paths, String headers);

    private final native void native_stopHttpServer();

    /**
     * Sets the process-wide type, loads the five libraries for that type in the listed order, then
     * runs native_init. It must come before the first SmartPlayer is constructed.
     */
    public static void initPlayer(PlayerType type) {
        mPlayerType = type;

        if (mPlayerType == PlayerType.PlayerCodec) {
            System.loadLibrary("ismartvmediaplayerutils");
            System.loadLibrary("mediaplayerioproto");
            System.loadLibrary("ismartvmediaplayerjson");
            System.loadLibrary("ismartvmediaplayerproxy");
            System.loadLibrary("ismartvmediaplayerproxyjni");
        } else {
            System.loadLibrary("ismartvutils");
            System.loadLibrary("ioproto");
            System.loadLibrary("ismartvjson");
            System.loadLibrary("ismartvproxy");
            System.loadLibrary("ismartvproxyjni");
        }

        native_init();
    }

    /**
     * Releases any existing player of the current type (display detached, reset, released), then
     * builds a new one and wires all seven forwarders to it. The status ends at PlayerInit. Called
     * from the constructor and from playIndex under mPlayerLock.
     */
    private void initMediaPlayer() {
        Log.i(TAG, "init MediaPlayer");
        if (mPlayerType == PlayerType.PlayerCodec) {
            if (mPlayerCodec != null) {
                mPlayerCodec.setDisplay(null);
                mPlayerCodec.reset();
                mPlayerCodec.release();
            }

            mPlayerCodec = new SmartMediaPlayer();
            mPlayerCodec.setOnBufferingUpdateListener(new OnCodecBufferingUpdateListenerClass());
            mPlayerCodec.setOnCompletionListener(new OnCodecCompletionListenerClass());
            mPlayerCodec.setOnErrorListener(new OnCodecErrorListenerClass());
            mPlayerCodec.setOnInfoListener(new OnCodecInfoListenerClass());
            mPlayerCodec.setOnPreparedListener(new OnCodecPreparedListenerClass());
            mPlayerCodec.setOnSeekCompleteListener(new OnCodecSeekCompleteListenerClass());
            mPlayerCodec.setOnVideoSizeChangedListener(new OnCodecVideoSizeChangedListenerClass());

        } else {
            if (mPlayerMedia != null) {
                mPlayerMedia.setDisplay(null);
                mPlayerMedia.reset();
                mPlayerMedia.release();
            }

            mPlayerMedia = new MediaPlayer();
            mPlayerMedia.setOnBufferingUpdateListener(new OnMediaBufferingUpdateListenerClass());
            mPlayerMedia.setOnCompletionListener(new OnMediaCompletionListenerClass());
            mPlayerMedia.setOnErrorListener(new OnMediaErrorListenerClass());
            mPlayerMedia.setOnInfoListener(new OnMediaInfoListenerClass());
            mPlayerMedia.setOnPreparedListener(new OnMediaPreparedListenerClass());
            mPlayerMedia.setOnSeekCompleteListener(new OnMediaSeekCompleteListenerClass());
            mPlayerMedia.setOnVideoSizeChangedListener(new OnMediaVideoSizeChangedListenerClass());
        }

        mPlayerStatus = PlayerStatus.PlayerInit;
    }

    /**
     * Order matters: the handler exists before native_setup so native events can be queued, and
     * defaults follow initMediaPlayer. The locks are assigned last.
     */
    public SmartPlayer() {
        Log.i(TAG, "new smartplayer!");
        Looper looper;

        // Prefers the calling thread's looper so native events are handled on the thread that
        // built the player.
        if ((looper = Looper.myLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventHandler = new EventHandler(this, looper);
        } else {
            mEventHandler = null;
        }

        native_setup(new WeakReference<SmartPlayer>(this));

        initMediaPlayer();

        mPathIndex = 0;
        mPlayerLock = new Object();
        mCallbackLock = new Object();
        
        // -1 means "not set". playIndex applies the stream type to a new player only when above
        // zero, and the volume when not below zero. mSeekPos of -1 means no pending seek target.
        mAudioStreamType = -1;
        mLeftVolume = -1;
        mRightVolume = -1;
        isLooping = false;
        mScreenOn = true;
        mSeekPos = -1;
    }

    public void setDisplay(SurfaceHolder sh) {
        Log.i(TAG, "enter setDisplay!");
        // Stored outside the lock so playIndex can attach the same holder to a rebuilt player.
        mSurfaceHolder = sh;
        synchronized (mPlayerLock) {
            Log.i(TAG, "call setDisplay()");
            if (mPlayerType == PlayerType.PlayerCodec)
                mPlayerCodec.setDisplay(sh);
            else
                mPlayerMedia.setDisplay(sh);
        }
        Log.i(TAG, "exit setDisplay");
    }

    public void setSurface(Surface surface) {
        Log.i(TAG, "enter setSurface!");
        // The Surface itself is not stored, so a player rebuilt by playIndex gets no output until
        // setDisplay or setSurface is called again.
        mSurfaceHolder = null;
        synchronized (mPlayerLock) {
            Log.i(TAG, "call setSurface()");
            if (mPlayerType == PlayerType.PlayerCodec)
                mPlayerCodec.setSurface(surface);
            else
                mPlayerMedia.setSurface(surface);
        }
    }

    /**
     * Constructs, sets the sources, optionally attaches a display and prepares synchronously. On
     * IOException, IllegalArgumentException or SecurityException the player is released and null
     * is returned. IllegalStateException, which prepare throws on native or local-url failure, is
     * not caught and reaches the caller.
     */
    public static SmartPlayer create(String[] path, SurfaceHolder holder) {
        Log.i(TAG, "enter create path[]!");
        SmartPlayer sp = null;
        try {
            sp = new SmartPlayer();
            sp.setDataSource(path);
            if (holder != null) {
                sp.setDisplay(holder);
            }
            sp.prepare();
            Log.i(TAG, "exit create with sp");
            return sp;
        } catch (IOException ex) {
            Log.d(TAG, "create failed:", ex);
            // fall through
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "create failed:", ex);
            // fall through
        } catch (SecurityException ex) {
            Log.d(TAG, "create failed:", ex);
            // fall through
        }
        if (sp != null)
            sp.release();

        Log.i(TAG, "exit create without sp");
        return null;
    }

    /**
     * Single-url form of create, with the same catch and release rules.
     */
    public static SmartPlayer create(String path, SurfaceHolder holder) {
        Log.i(TAG, "enter create path!");
        SmartPlayer sp = null;
        try {
            sp = new SmartPlayer();
            sp.setDataSource(path);
            if (holder != null) {
                sp.setDisplay(holder);
            }
            sp.prepare();
            Log.i(TAG, "exit create path with sp!");
            return sp;
        } catch (IOException ex) {
            Log.d(TAG, "create failed:", ex);
            // fall through
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "create failed:", ex);
            // fall through
        } catch (SecurityException ex) {
            Log.d(TAG, "create failed:", ex);
            // fall through
        }
        if (sp != null)
            sp.release();

        Log.i(TAG, "exit create path without sp");
        return null;
    }

    public void setDataSource(String[] path) {
        // The array itself becomes mPath, so later changes to it by the caller show up in reported
        // urls and m3u8 error lookups.
        mPath = path;
        Log.i(TAG, "enter setDataSource path.length = " + path.length);
        native_setDataSource(path, null, null);
        Log.i(TAG, "exit setDataSource path.length = " + path.length);
    }

    /**
     * Accepts only 0 through mPath.length - 1; for example, with three urls an index of 3 throws
     * IllegalArgumentException before any native call.
     */
    public void playUrl(int index) throws IOException, IllegalArgumentException, IllegalStateException {

        Log.i(TAG, "play urlindex =" + index + " path.length = " + mPath.length);
        if (index < 0 || index >= mPath.length)
            throw new IllegalArgumentException("error arg!");

        playIndex(index);
    }

    /**
     * Any result of null or the literal "error" from the native side means no local url for that
     * index. Each switch builds a fresh underlying player, so the stored stream type, volume and
     * display holder are applied again. Only values not below zero (above zero for the stream type)
     * count as set. mPathIndex is updated before prepareAsync so the prepared, completion and error
     * paths report the new url. The outcome arrives through those listeners, not as a return value.
     */
    private void playIndex(int index) throws IOException, IllegalArgumentException, IllegalStateException {

        String localUrl = native_getLocalUrl(index);
        Log.i(TAG, "get local url: " + localUrl);

        if (localUrl == null || "error".equals(localUrl))
            throw new IllegalArgumentException("get local url error!, local url = " + localUrl);

        synchronized (mPlayerLock) {
            Log.i(TAG, "reset MediaPlayer");
            Log.i(TAG, "call MediaPlayer.rese()");
            // The player is rebuilt rather than reset, which drops the old display and listeners
            // and sets the status to PlayerInit before the new source is set.
            initMediaPlayer();
            
            mPathIndex = index;
            
            if (mPlayerType == PlayerType.PlayerCodec) {
                if (mAudioStreamType > 0)
                    mPlayerCodec.setAudioStreamType(mAudioStreamType);
                
                if (mLeftVolume >= 0 && mRightVolume >= 0)
                    mPlayerCodec.setVolume(mLeftVolume, mRightVolume);
                
                if (mSurfaceHolder != null)
                    mPlayerCodec.setDisplay(mSurfaceHolder);
                
                Log.i(TAG, "setDataSource: " + localUrl);
                mPlayerCodec.setDataSource(localUrl);
                
                // Set before prepareAsync so the prepared forwarder, which moves forward only from
                // Preparing, can mark the player Prepared.
                mPlayerStatus = PlayerStatus.PlayerPreparing;
                
                Log.i(TAG, "call prepareAsync");
                mPlayerCodec.prepareAsync();
            } else {
                if (mAudioStreamType > 0)
                    mPlayerMedia.setAudioStreamType(mAudioStreamType);
                
                if (mLeftVolume >= 0 && mRightVolume >= 0)
                    mPlayerMedia.setVolume(mLeftVolume, mRightVolume);
                
                if (mSurfaceHolder != null)
                    mPlayerMedia.setDisplay(mSurfaceHolder);
                
                Log.i(TAG, "setDataSource: " + localUrl);
                mPlayerMedia.setDataSource(localUrl);
                
                mPlayerStatus = PlayerStatus.PlayerPreparing;
                
                Log.i(TAG, "call prepareAsync");
                mPlayerMedia.prepareAsync();
            }
        }
    }

    /**
     * Returns the index into the source list, not the url text.
     */
    public int getCurrentPlayUrl() {
        return mPathIndex;
    }

    /**
     * Probes whether external storage is writable by creating and deleting a file named after the
     * current time in milliseconds; any exception counts as not writable.
     */
    @SuppressWarnings("unused")
    private boolean checkFileSystemCanWrite() {
        boolean result = false;
        try {
            long times = new Date().getTime();
            String FileName = Environment.getExternalStorageDirectory().toString() + "/" + times + ".test";
            Log.i(TAG, "sdcard test file path = " + FileName);
            File file = new File(FileName);
            result = file.createNewFile();
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    public void setSDCardisAvailable(boolean isSDCardAvailable) {
        Log.i(TAG, "enter setSDCardisAvailable = " + isSDCardAvailable);
        setNativeSDCardAvailable(false, null, 0, 0, 0);
    }

    /**
     * The value is passed to the native side unchanged.
     */
    public void setSn(String sn) {
        Log.i(TAG, "enter setSn sn = " + sn);
        native_setSn(sn);
    }

    /**
     * Wraps the url in a one-element array so that index 0 refers to it in prepare and in listener
     * urls.
     */
    public void setDataSource(String path) {
        Log.i(TAG, "enter setDataSource path = " + path);
        mPath = new String[1];
        mPath[0] = path;
        native_setDataSource(path, null, null);
    }

    /**
     * Headers are flattened into parallel key and value arrays in the map's iteration order; for
     * example, {A=1, B=2} iterated in that order gives keys {A, B} and values {1, 2}. With null
     * headers both arrays are null and mHeaders keeps its earlier value.
     */
    public void setDataSource(String[] path, Map<String, String> headers) {
        Log.i(TAG, "enter setDataSource path.length = " + path.length);
        String[] keys = null;
        String[] values = null;
        mPath = path;
        if (headers != null) {
            keys = new String[headers.size()];
            values = new String[headers.size()];
            int i = 0;
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                keys[i] = entry.getKey();
                values[i] = entry.getValue();
                i += 1;
            }
            mHeaders = headers;
        }
        native_setDataSource(path, keys, values);
    }

    /**
     * Single-url form of the header overload, with the same flattening rules.
     */
    public void setDataSource(String path, Map<String, String> headers) {
        Log.i(TAG, "enter setDataSource path = " + path);
        String[] keys = null;
        String[] values = null;
        mPath = new String[1];
        mPath[0] = path;
        if (headers != null) {
            keys = new String[headers.size()];
            values = new String[headers.size()];
            int i = 0;
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                keys[i] = entry.getKey();
                values[i] = entry.getValue();
                i += 1;
            }
            mHeaders = headers;
        }
        native_setDataSource(path, keys, values);
    }

    /**
     * Synchronous path. The native side must prepare first (result 0); then the local url for
     * mPathIndex is fed to the existing player, which prepares in a blocking call. The player is
     * not rebuilt here, unlike in playIndex. If the player's prepare throws, the status stays
     * Preparing and no MESSAGE_PREPARE is sent.
     */
    public void prepare() throws IOException, IllegalStateException {
        Log.i(TAG, "enter prepare!");
        int ret = native_prepare();
        if (ret != 0) {
            Log.i(TAG, "prepare throw exception");
            throw new IllegalStateException("native prepare error!");
        }

        String path = native_getLocalUrl(mPathIndex);
        Log.i(TAG, "get local url: " + path);
        if (path == null || "error".equals(path)) {
            Log.i(TAG, "prepare throw exception");
            throw new IllegalStateException("native get local url error!");
        }

        synchronized (mPlayerLock) {
            Log.i(TAG, "call setDataSource() path = " + path);
            if (mPlayerType == PlayerType.PlayerCodec) {
                mPlayerCodec.setDataSource(path);
                mPlayerStatus = PlayerStatus.PlayerPreparing;
                
                Log.i(TAG, "call prepare()");
                mPlayerCodec.prepare();
                
                mPlayerStatus = PlayerStatus.PlayerPrepared;
            } else {
                mPlayerMedia.setDataSource(path);
                
                mPlayerStatus = PlayerStatus.PlayerPreparing;
                
                Log.i(TAG, "call prepare()");
                mPlayerMedia.prepare();
                
                mPlayerStatus = PlayerStatus.PlayerPrepared;
            }
        }

        pushMessage(MESSAGE_PREPARE, 0, 0);
        Log.i(TAG, "exit prepare!");
    }

    /**
     * Starts only the native preparation; the player gets its source later, when the native side
     * posts PROXY_PREPARED and EventHandler calls setDataSource and prepareAsync.
     */
    public void prepareAsync() {
        Log.i(TAG, "enter prepareAsync!");
        int ret = native_prepareAsync();
        Log.i(TAG, "exit prepareAsync!");
        if (ret != 0) {
            throw new IllegalStateException("native prepareAsync error!");
        }
    }

    /**
     * Does nothing if already playing. After starting, it reports how playback resumed: type 1
     * with the current position after a pause, or type 2 after a seek. Example: seekTo(30000) then
     * start sends resume_type 2 and position 30000, then clears mSeekPos. From other statuses
     * nothing is reported.
     */
    public void start() throws IllegalStateException {
        Log.i(TAG, "enter start()");
        if (isPlaying() == true)
            return;
        
        synchronized (mPlayerLock) {
            Log.i(TAG, "call start()");
            if (mPlayerType == PlayerType.PlayerCodec) {
                
                mPlayerCodec.start();
                
                if (mPlayerStatus == PlayerStatus.PlayerPause)
                    pushMessage(MESSAGE_RESUME, 1, mPlayerCodec.getCurrentPosition());
                else if (mPlayerStatus == PlayerStatus.PlayerSeekComplete || mPlayerStatus == PlayerStatus.PlayerSeeking) {
                    if (mSeekPos != -1) {
                        pushMessage(MESSAGE_RESUME, 2, mSeekPos);
                        mSeekPos = -1;
                    } else
                        pushMessage(MESSAGE_RESUME, 2, mPlayerCodec.getCurrentPosition());
                }
            } else {
                mPlayerMedia.start();
                
                if (mPlayerStatus == PlayerStatus.PlayerPause)
                    pushMessage(MESSAGE_RESUME, 1, mPlayerMedia.getCurrentPosition());
                else if (mPlayerStatus == PlayerStatus.PlayerSeekComplete || mPlayerStatus == PlayerStatus.PlayerSeeking) {
                    if (mSeekPos != -1) {
                        pushMessage(MESSAGE_RESUME, 2, mSeekPos);
                        mSeekPos = -1;
                    } else
                        pushMessage(MESSAGE_RESUME, 2, mPlayerMedia.getCurrentPosition());
                }
            }
            mPlayerStatus = PlayerStatus.PlayerPlaying;
        }
    }

    /**
     * Returns without effect when isPlaying reports false. Otherwise it reports stop_type 1 with
     * the position read before stopping.
     */
    public void stop() throws IllegalStateException {
        Log.i(TAG, "enter stop");
        if (isPlaying() != true)
            return;
        synchronized (mPlayerLock) {
            Log.i(TAG, "call stop()");
            if (mPlayerType == PlayerType.PlayerCodec) {
                Log.i(TAG, "mPlayer = " + mPlayerCodec);
                pushMessage(MESSAGE_STOP, 1, mPlayerCodec.getCurrentPosition());
                mPlayerCodec.stop();
            } else {
                Log.i(TAG, "mPlayer = " + mPlayerMedia);
                pushMessage(MESSAGE_STOP, 1, mPlayerMedia.getCurrentPosition());
                mPlayerMedia.stop();
            }
            mPlayerStatus = PlayerStatus.PlayerStop;
        }
    }

    /**
     * Returns without effect when isPlaying reports false. Pause and seek pass the position as the
     * first pushMessage argument, unlike resume and stop.
     */
    public void pause() throws IllegalStateException {
        Log.i(TAG, "enter pause!");
        if (isPlaying() != true)
            return;
        
        synchronized (mPlayerLock) {
            Log.i(TAG, "call pause()");
            if (mPlayerType == PlayerType.PlayerCodec) {
                pushMessage(MESSAGE_PAUSE, mPlayerCodec.getCurrentPosition(), 0);
                mPlayerCodec.pause();
            } else {
                pushMessage(MESSAGE_PAUSE, mPlayerMedia.getCurrentPosition(), 0);
                mPlayerMedia.pause();
            }
            mPlayerStatus = PlayerStatus.PlayerPause;
        }
    }

    /**
     * Only the current player receives the mode; playIndex does not pass it on to a rebuilt
     * player.
     */
    public void setWakeMode(Context context, int mode) {
        Log.i(TAG, "enter setWakeMode!");
        synchronized (mPlayerLock) {
            Log.i(TAG, "call setWakeMode()");
            if (mPlayerType == PlayerType.PlayerCodec) {
                mPlayerCodec.setWakeMode(context, mode);
            } else {
                mPlayerMedia.setWakeMode(context, mode);
            }
        }
    }

    /**
     * Kept in mScreenOn, but only the current player receives it; playIndex does not apply it to a
     * rebuilt player.
     */
    public void setScreenOnWhilePlaying(boolean screenOn) {
        Log.i(TAG, "enter setScreenOnWhilePlaying");
        synchronized (mPlayerLock) {
            Log.i(TAG, "call setScreenOnWhilePlaying()");
            mScreenOn = screenOn;
            if (mPlayerType == PlayerType.PlayerCodec) {
                mPlayerCodec.setScreenOnWhilePlaying(screenOn);
            } else {
                mPlayerMedia.setScreenOnWhilePlaying(screenOn);
            }
        }
    }

    public int getVideoWidth() {
        Log.i(TAG, "enter getVideoWidth!");
        int width = -1;
        synchronized (mPlayerLock) {
            Log.i(TAG, "call getVideoWidth()");
            if (mPlayerType == PlayerType.PlayerCodec)
                width = mPlayerCodec.getVideoWidth();
            else
                width = mPlayerMedia.getVideoWidth();
        }

        Log.i(TAG, "VideoWidth = " + width);
        return width;
    }

    public int getVideoHeight() {
        Log.i(TAG, "enter getVideoHeight!");
        int height = -1;
        synchronized (mPlayerLock) {
            Log.i(TAG, "call getVideoHeight()");
            if (mPlayerType == PlayerType.PlayerCodec)
                height = mPlayerCodec.getVideoHeight();
            else
                height = mPlayerMedia.getVideoHeight();
        }

        Log.i(TAG, "VideoHeight = " + height);

        return height;
    }

    /**
     * Asks the underlying player rather than mPlayerStatus; start, stop and pause base their early
     * return on this answer.
     */
    public boolean isPlaying() {
        Log.i(TAG, "enter isPlaying!");
        boolean isplaying = false;

        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec)
                isplaying = mPlayerCodec.isPlaying();
            else
                isplaying = mPlayerMedia.isPlaying();
        }
        Log.i(TAG, "exit isPlaying val = " + isplaying);

        return isplaying;
    }

    /**
     * The status and mSeekPos are set before the seek call. The position sent to the native side
     * is where playback was before seeking, not the target. Example: at 10000, seekTo(30000) sends
     * position 10000, and a later start sends 30000.
     */
    public void seekTo(int msec) throws IllegalStateException {
        Log.i(TAG, "enter seekTo msec = " + msec);
        synchronized (mPlayerLock) {
            mPlayerStatus = PlayerStatus.PlayerSeeking;
            mSeekPos = msec;
            
            if (mPlayerType == PlayerType.PlayerCodec) {
                pushMessage(MESSAGE_SEEK, mPlayerCodec.getCurrentPosition(), 0);
                mPlayerCodec.seekTo(msec);
            } else {
                pushMessage(MESSAGE_SEEK, mPlayerMedia.getCurrentPosition(), 0);
                mPlayerMedia.seekTo(msec);
            }
        }
    }

    /**
     * Reads the position under mPlayerLock, so it waits while a switch or other player call is in
     * progress.
     */
    public int getCurrentPosition() {
        Log.i(TAG, "enter getCurrentPosition");
        int currentposition = 0;

        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec) {
                currentposition = mPlayerCodec.getCurrentPosition();
            } else {
                currentposition = mPlayerMedia.getCurrentPosition();
            }
        }

        Log.i(TAG, "exit getCurrentPosition position = " + currentposition);
        return currentposition;
    }

    /**
     * The -1 default is always overwritten by the player's answer.
     */
    public int getDuration() {
        Log.i(TAG, "enter getDuration ");
        int duration = -1;

        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec) {
                duration = mPlayerCodec.getDuration();
            } else {
                duration = mPlayerMedia.getDuration();
            }
        }

        Log.i(TAG, "exit getDuration duration = " + duration);
        return duration;
    }

    /**
     * Releases the player for the current type only if it still exists, so after release the
     * player part is skipped; native_finalize runs either way.
     */
    @Override
    protected void finalize() {
        Log.i(TAG, "enter finalize");
        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec) {
                if (mPlayerCodec != null) {
                    mPlayerCodec.release();
                    mPlayerCodec = null;
                }
            } else {
                if (mPlayerMedia != null) {
                    mPlayerMedia.release();
                    mPlayerMedia = null;
                }
            }
        }

        native_finalize();
    }

    /**
     * Must be the final call: afterwards the player field is null, so a second release or any
     * playback call dereferences null, while EventHandler drops late events.
     */
    public void release() {
        Log.i(TAG, "enter release");
        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec) {
                mPlayerCodec.release();
                mPlayerCodec = null;
            } else {
                mPlayerMedia.release();
                mPlayerMedia = null;
            }
        }

        native_release();
    }

    /**
     * Resets both the player, which keeps its forwarders, and the native side; the status returns
     * to PlayerInit, and mPath and mPathIndex are left as they were.
     */
    public void reset() {
        Log.i(TAG, "enter reset");
        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec)
                mPlayerCodec.reset();
            else
                mPlayerMedia.reset();
            mPlayerStatus = PlayerStatus.PlayerInit;
        }

        native_reset();
    }

    /**
     * A value of 0 or less is stored but skipped by playIndex, so it does not carry over to a
     * rebuilt player.
     */
    public void setAudioStreamType(int streamtype) {
        Log.i(TAG, "enter setAudioStreamType type = " + streamtype);
        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec)
                mPlayerCodec.setAudioStreamType(streamtype);
            else
                mPlayerMedia.setAudioStreamType(streamtype);
            
            mAudioStreamType = streamtype;
        }
    }

    /**
     * Not remembered, so a player rebuilt by playIndex starts without looping.
     */
    public void setLooping(boolean looping) {
        Log.i(TAG, "enter setLooping");
        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec)
                mPlayerCodec.setLooping(looping);
            else
                mPlayerMedia.setLooping(looping);
        }
    }

    /**
     * Answers from the underlying player, not from the isLooping field.
     */
    public boolean isLooping() {
        Log.i(TAG, "enter isLooping");
        boolean isloop = false;
        synchronized (mPlayerLock) {
            Log.i(TAG, "call isLooping");
            if (mPlayerType == PlayerType.PlayerCodec)
                isloop = mPlayerCodec.isLooping();
            else
                isloop = mPlayerMedia.isLooping();
        }

        return isloop;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        Log.i(TAG, "enter setVolume, left = " + leftVolume + " right = " + rightVolume);
        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec)
                mPlayerCodec.setVolume(leftVolume, rightVolume);
            else
                mPlayerMedia.setVolume(leftVolume, rightVolume);
            
            // kept so playIndex can apply the volume to the new player
            mLeftVolume = leftVolume;
            mRightVolume = rightVolume;
        }
    }

    /**
     * The session id is not kept, so a rebuilt player does not receive it.
     */
    public void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException {
        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec)
                mPlayerCodec.setAudioSessionId(sessionId);
            else
                mPlayerMedia.setAudioSessionId(sessionId);
        }
    }

    /**
     * The -1 default is always overwritten by the player's answer.
     */
    public int getAudioSessionId() {
        int audioSessionId = -1;
        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec)
                audioSessionId = mPlayerCodec.getAudioSessionId();
            else
                audioSessionId = mPlayerMedia.getAudioSessionId();
        }

        return audioSessionId;
    }

    public void setAuxEffectSendLevel(float level) {
        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec)
                mPlayerCodec.setAuxEffectSendLevel(level);
            else
                mPlayerMedia.setAuxEffectSendLevel(level);
        }
    }

    public void setVideoScalingMode(int mode) {
        synchronized (mPlayerLock) {
            if (mPlayerType == PlayerType.PlayerCodec)
                mPlayerCodec.setVideoScalingMode(mode);
            else
                mPlayerMedia.setVideoScalingMode(mode);
        }
        // Stored outside the lock, and only after the player call returns.
        mVideoScalingMode = mode;
    }

    /**
     * Builds parallel key/value string arrays for native_pushMessage. Pause and seek send param1
     * as the position; resume and stop send param1 as the type and param2 as the position. Stop
     * types: 0 at natural completion, 1 from stop, 2 on the PROXY_ERROR path. Example:
     * (MESSAGE_STOP, 1, 45000) sends keys {stop_type, position} with values {"1", "45000"}.
     * PREPARE and unknown types send null arrays.
     */
    private void pushMessage(int messageType, int param1, int param2) {
        String[] key = null;
        String[] value = null;
        switch (messageType) {
        case MESSAGE_PREPARE:
            key = null;
            value = null;
            break;
        case MESSAGE_PAUSE:
            key = new String[] { "position" };
            value = new String[] { String.valueOf(param1) };
            break;
        case MESSAGE_RESUME:
            key = new String[] { "resume_type", "position" };
            value = new String[] { String.valueOf(param1), String.valueOf(param2) };
            break;
        case MESSAGE_SEEK:
            key = new String[] { "position" };
            value = new String[] { String.valueOf(param1) };
            break;
        case MESSAGE_BUFFER:
            key = new String[] { "position", "perecnt" };
            value = new String[] { String.valueOf(param1), String.valueOf(param2) };
            break;
        case MESSAGE_STOP:
            key = new String[] { "stop_type", "position" };
            value = new String[] { String.valueOf(param1), String.valueOf(param2) };
            break;
        case MESSAGE_ERROR:
            key = new String[] { "code", "desc" };
            value = new String[] { String.valueOf(param1), String.valueOf(param2) };
            break;
        default:
            break;
        }

        native_pushMessage(messageType, key, value);
    }

    /**
     * The listener setters store without locking; the new listener applies from the next event,
     * and null silences that callback.
     */
    public void setOnPreparedListenerUrl(OnPreparedListenerUrl listener) {
        mOnPreparedListenerUrl = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListenerUrl(OnCompletionListenerUrl listener) {
        mOnCompletionListenerUrl = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnM3u8IpListener(OnM3u8IpListener listener) {
        mOnM3u8IpListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnTsInfoListener(OnTsInfoListener listener) {
        mOnTsInfoListener = listener;
    }

    /**
     * url is mPath[mPathIndex], or null when that index lies outside mPath.
     */
    public interface OnPreparedListenerUrl {
        void onPrepared(SmartPlayer mp, String url);
    }

    public interface OnPreparedListener {
        void onPrepared(SmartPlayer mp);
    }

    /**
     * Same url rule as the prepared url listener. On the PROXY_ERROR path it is called for the
     * codec type only.
     */
    public interface OnCompletionListenerUrl {
        void onCompletion(SmartPlayer mp, String url);
    }

    public interface OnCompletionListener {
        void onCompletion(SmartPlayer mp);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(SmartPlayer smartplayer, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(SmartPlayer mp);
    }

    public interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(SmartPlayer smartplayer, int width, int height);
    }

    /**
     * info is the text of the object posted with PROXY_DOWNLOAD_M3U8_IP.
     */
    public interface OnM3u8IpListener {
        void onM3u8TsInfo(SmartPlayer smartplayer, String info);
    }

    /**
     * Returning true marks the error as handled: the earlier status is restored, and on the
     * PROXY_ERROR path the stop and reset are skipped. For the m3u8 errors the result is ignored.
     */
    public interface OnErrorListener {
        boolean onError(SmartPlayer smartplayer, int what, int extra);
    }

    /**
     * what is either a code from the underlying player, whose result is returned to it, or
     * MEDIA_INFO_DOWNLOAD_SPEED with the speed in extra.
     */
    public interface OnInfoListener {
        boolean onInfo(SmartPlayer smartplayer, int what, int extra);
    }

    /**
     * The map holds at most the four DownLoadTsInfo keys, only those whose messages arrived
     * between start and end.
     */
    public interface OnTsInfoListener {
        void onTsInfo(SmartPlayer smartplayer, Map<String, String> tsInfoMap);
    }
}
