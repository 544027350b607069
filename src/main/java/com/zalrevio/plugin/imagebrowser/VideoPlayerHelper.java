package com.zalrevio.plugin.imagebrowser;

import android.media.MediaPlayer;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.zalrevio.core.L;
import com.zalrevio.core.util.ResourceUtils;

/**
 * The video page's player: a VideoView with a MediaController, a big play/pause button and an
 * error line (views video_view, tv_play and tv_error of the page). Taps and the end of the video
 * go to the listener.
 */
public class VideoPlayerHelper {

    private static final String TAG = "VideoPlayerHelper";

    public interface OnVideoPlayListener {
        void onVideoViewClick(View v);

        /** isPlaying: whether the video was playing when the button was pressed. */
        void onPlayButtonClick(boolean isPlaying);

        void onPlayComplete();
    }

    private final VideoView mVideoView;
    private final TextView mPlayButton;
    private final TextView mError;
    private final MediaController mMediaController;
    private String mUrl;
    private boolean mOpened;
    private boolean mStartPlay;
    private boolean mEndPlay;
    /** Whether the video was playing when it was last stopped; a break then resumes on the next open. */
    private boolean mWasPlaying;
    private boolean mResumePlay;
    private int mStopPosition;

    public VideoPlayerHelper(View view, final OnVideoPlayListener listener) {
        mVideoView = (VideoView) view.findViewById(ResourceUtils.id("video_view"));
        mPlayButton = (TextView) view.findViewById(ResourceUtils.id("tv_play"));
        mError = (TextView) view.findViewById(ResourceUtils.id("tv_error"));
        mMediaController = new MediaController(view.getContext());
        mMediaController.setMediaPlayer(mVideoView);
        mMediaController.setAnchorView(mVideoView);
        mVideoView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onVideoViewClick(v);
            }
        });
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.onPlayButtonClick(mVideoView.isPlaying());
            }
        });
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mp) {
                mEndPlay = true;
                L.i(TAG, "end of " + mUrl);
                listener.onPlayComplete();
            }
        });
    }

    /** Loads the video; after a break that stopped playback, it plays on. */
    public void open(String url) {
        mUrl = url;
        mVideoView.setVideoPath(url);
        mOpened = true;
        if (mResumePlay) {
            mResumePlay = false;
            play();
        }
    }

    public void play() {
        if (!mOpened && mUrl != null) {
            mVideoView.setVideoPath(mUrl);
            mVideoView.seekTo(mStopPosition);
            mOpened = true;
        }
        mVideoView.start();
        L.i(TAG, "play " + mUrl + " at " + mVideoView.getCurrentPosition());
        mStartPlay = true;
        mEndPlay = false;
        showPlayButton(false);
    }

    public void pause() {
        mVideoView.pause();
        L.i(TAG, "pause at " + mVideoView.getCurrentPosition());
        showPlayButton(true);
    }

    public void stop() {
        mWasPlaying = mVideoView.isPlaying();
        mStopPosition = mVideoView.getCurrentPosition();
        mVideoView.stopPlayback();
        L.i(TAG, "stop at " + mStopPosition);
        mOpened = false;
    }

    /** After stop(): the video was cut off, not ended; showBigPlay offers to play on. */
    public void breakPlay(boolean showBigPlay) {
        mResumePlay = mWasPlaying;
        hideMediaController();
        mPlayButton.setVisibility(showBigPlay ? View.VISIBLE : View.GONE);
    }

    /** Back to the state before the first play. */
    public void resumeInitState() {
        mStartPlay = false;
        mResumePlay = false;
        showPlayButton(true);
    }

    public void seekTo(int position) {
        mVideoView.seekTo(position);
    }

    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    public boolean isVideoIsStartPlay() {
        return mStartPlay;
    }

    public boolean isVideoIsEndtPlay() {
        return mEndPlay;
    }

    public boolean mediaControllerVisiblable() {
        return mMediaController.isShowing();
    }

    /** The controller, with the pause button while playing. */
    public void showMediaController() {
        mMediaController.show(0);
        showPlayButton(!mVideoView.isPlaying());
        mPlayButton.setVisibility(View.VISIBLE);
    }

    public void hideMediaController() {
        mMediaController.hide();
        if (mVideoView.isPlaying()) mPlayButton.setVisibility(View.GONE);
    }

    public void showError(String message) {
        mError.setText(message);
        mError.setVisibility(View.VISIBLE);
    }

    public void hideError() {
        mError.setVisibility(View.GONE);
    }

    /** play: the button offers to play (visible), else to pause (shown with the controller). */
    private void showPlayButton(boolean play) {
        mPlayButton.setText(play ? "播放" : "暂停");
        mPlayButton.setVisibility(play ? View.VISIBLE : View.GONE);
    }
}
