/*
 * Shows one video page in the image pager: a thumbnail overlay, a loading bar and a
 * VideoPlayerHelper that drives playback and its controls. The video opens on onStart or when its
 * page is selected, and it stops on onStop or when another page is selected. The position saved on
 * stop or on a network break is sought again when the video reopens. For remote videos, a
 * connectivity receiver registered in onStart breaks playback on mobile data or with no network,
 * and resumes it on Wi-Fi if playback had been cut. Saving puts a local or downloaded file into
 * the system video store; otherwise it broadcasts a download request and shows the head progress
 * until updateHeadState is called.
 */
package com.zalrevio.plugin.imagebrowser;

import static android.net.ConnectivityManager.CONNECTIVITY_ACTION;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.zalrevio.core.L;
import com.zalrevio.core.util.NetWorkUtils;
import com.zalrevio.core.util.ResourceUtils;

import java.io.File;

public class VideoFragment extends BaseLoadImageFragment implements VideoPlayerHelper.OnVideoPlayListener {

    private static final String TAG = "VideoFragment";

    private ImageView mVideoThumb;
    private ProgressBar mProgressBar;
    private VideoPlayerHelper mVideoHelper;
    /**
     * Makes openVideo and stopVideo run once per open; stopVideo and breakVideo clear it so the
     * video can be opened again.
     */
    private boolean mOpened = false;
    /**
     * Written in onStop and breakVideo; openVideo seeks to it only when it is above 0. stopVideo
     * from a page change does not update it.
     */
    private int lastPosition = 0;
    /**
     * Set only when a network change cuts off active playback; the next Wi-Fi change resumes only
     * then, once, unless the video is stopped first.
     */
    private boolean autoBreak;
    private boolean mLocalPlayback;

    public static VideoFragment create(MImageBrowser.MediaObj mediaObj, int position, int size) {
        VideoFragment fragment = new VideoFragment();
        Bundle bundle = BaseLoadImageFragment.getBundle(mediaObj, position, size);

        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onVideoViewClick(View v) {
        toggleMediaController();
    }


    /**
     * Pauses while playing. Otherwise it hides the thumbnail, clears any error and plays; before
     * the first start it also hides the title bars and the controller, so the video begins
     * uncovered.
     */
    @Override public void onPlayButtonClick(boolean isPlaying) {
        if (isPlaying) {
            mVideoHelper.pause();
        } else {
            if (mVideoThumb.getVisibility() == View.VISIBLE) {
                mVideoThumb.setVisibility(View.GONE);
            }
            if(!mVideoHelper.isVideoIsStartPlay()) {
                hideAllTitleBar();
                mVideoHelper.hideMediaController();
            }
            mVideoHelper.hideError();
            mVideoHelper.play();
        }
    }

    /**
     * When playback ends, the helper is reset and the page returns to its opening look: thumbnail,
     * no controller, title only.
     */
    @Override public void onPlayComplete() {
        if(mVideoHelper!=null) mVideoHelper.resumeInitState();
        mVideoThumb.setVisibility(View.VISIBLE);
        mVideoHelper.hideMediaController();
        hideAllTitleBar();
        showTitle();
    }

    @Override
    protected View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(ResourceUtils.layout("item_pager_video"), null);
        mVideoThumb = (ImageView) fragmentView.findViewById(ResourceUtils.id(getContext(), "videoThumb"));
        mProgressBar = (ProgressBar) fragmentView.findViewById(ResourceUtils.id(getActivity(), "loading"));

        mVideoHelper = new VideoPlayerHelper(fragmentView, this);

        mVideoThumb.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                L.i(TAG, "onClick() called with: v = [" + v + "]");
                toggleMediaController();
            }
        });

        // Returning true consumes the long press, so nothing else acts on it.
        mVideoThumb.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                    return true;
            }
        });

        mLocalPlayback = !mMediaObj.getVideoUrl().startsWith("http");

        return fragmentView;
    }

    public void openVideo() {
        if(!mOpened) {
            L.i(TAG, "openVideo() called lastPosition:" + lastPosition);
            mVideoHelper.open(mMediaObj.getVideoUrl());
            mOpened = true;
            // The seek comes after open, so a page that was stopped or broken resumes where it
            // left off.
            if(lastPosition >0){
                mVideoHelper.seekTo(lastPosition);
            }
        }
    }

    private void toggleMediaController() {
        // Before playback has started, and unless it has ended, only the title bar is toggled;
        // after that, the controller's visibility flips and the title bar follows it.
        if (!mVideoHelper.isVideoIsStartPlay()&&!mVideoHelper.isVideoIsEndtPlay()) {
            controllerNotStartPlayTitleBar();
            return;
        }
        if (mVideoHelper.mediaControllerVisiblable()) {
            mVideoHelper.hideMediaController();
        } else {
            mVideoHelper.showMediaController();
        }
        controllerPlayTitleBar();
    }

    @Override public void onStart() {
        super.onStart();

        L.i(TAG, "onStart: "+mMediaObj.isShowHeadProgress());
        // A download still running from an earlier save shows its head progress again when the
        // page comes back.
        if(mMediaObj.isShowHeadProgress()){
            mHeadLoading.setVisibility(View.VISIBLE);
            mSaveImg.setVisibility(View.GONE);
        }

        openVideo();

        // Registered here and unregistered in onStop under the same activity check, so the two
        // calls stay paired.
        if(mActivity!=null)
            mActivity.registerReceiver(mNetworkReceiver, new IntentFilter(CONNECTIVITY_ACTION));
    }

    @Override public void onStop() {
        super.onStop();

        L.i(TAG, "onStop() called");
        // The position is read before stopVideo, because stopping resets the helper's state.
        lastPosition =mVideoHelper.getCurrentPosition();
        L.i(TAG, "onPause() called lastPosition:"+lastPosition);
        stopVideo();
        if(mActivity!=null)
            mActivity.unregisterReceiver(mNetworkReceiver);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy: ");
    }

    public void stopVideo() {
        if(mOpened) {
            if(mVideoHelper!=null) {
                mOpened = false;
                // Clearing autoBreak keeps a later Wi-Fi change from restarting a video that was
                // stopped on purpose.
                autoBreak = false;
                mVideoHelper.stop();
                mVideoHelper.resumeInitState();
            }

            mVideoThumb.setVisibility(View.VISIBLE);
            mVideoHelper.hideMediaController();
            hideAllTitleBar();
            showTitle();
        }
    }



    /**
     * Stores the download state on the media object, where onStart and onSaveImpl read it, and
     * swaps the head spinner with the save button.
     */
    public void updateHeadState(boolean isShow,String downloadPath) {
        mMediaObj.setShowHeadProgress(isShow);
        mMediaObj.setDownloadPath(downloadPath);
        if(!isShow){
            mHeadLoading.setVisibility(View.GONE);
            mSaveImg.setVisibility(View.VISIBLE);
        }else{
            mHeadLoading.setVisibility(View.VISIBLE);
            mSaveImg.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike stopVideo, this keeps the position and leaves autoBreak alone, and it only marks the
     * video closed so openVideo can reopen it. showBigPlay is passed to the helper's breakPlay.
     */
    private void breakVideo(boolean showBigPlay) {
        if (mVideoHelper != null) {
            lastPosition = mVideoHelper.getCurrentPosition();
            mOpened =false;
            mVideoHelper.stop();
            mVideoHelper.breakPlay(showBigPlay);
            if (mVideoThumb.getVisibility() == View.VISIBLE) {
                mVideoThumb.setVisibility(View.GONE);
            }
        }

    }

    @Override protected void onPageSelectedImpl(int position) {
        // mPosition is this page's own index, so any other selected index means this page has left
        // the screen.
        if(mPosition!=position){
            // 当前视频不显示时，停止视频播放
            stopVideo();
        }else{
            // 视频显示时开始播放
            openVideo();
        }
    }

    @Override public ImageView getImageView() {
        return mVideoThumb;
    }

    @Override public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * For example, playback at 40 s is cut by a switch to mobile data, which sets autoBreak and
     * saves 40 s; the next Wi-Fi change reopens the video and seeks back to 40 s.
     */
    private void onNetworkWifi(){
        mVideoHelper.hideError();
        if(autoBreak) {
            autoBreak = false;
            mVideoThumb.setVisibility(View.GONE);
            openVideo();
        }
    }

    private void onNoNetwork(){
        // autoBreak is set only if the video was playing when the network changed, so a paused
        // video is not resumed automatically later.
        if(mVideoHelper.isPlaying()){
            autoBreak =true;
        }
        breakVideo(false);
        mVideoHelper.showError("网络未连接, 请检查网络设置");
    }

    private void onNetworkMobile(){
        if(mVideoHelper.isPlaying()){
            autoBreak =true;
        }
        breakVideo(true);
        mVideoHelper.showError("您正在使用非wifi网络，播放将产生流量费用");
    }

    /**
     * CONNECTIVITY_ACTION is a sticky broadcast, so registering in onStart can deliver the current
     * state at once and run one of the handlers below.
     */
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            L.i(TAG, "mNetworkReceiver onReceive, LocalPlayback=" + mLocalPlayback);
            if (CONNECTIVITY_ACTION.equals(intent.getAction()) && !mLocalPlayback) {
                if (NetWorkUtils.noNetwork(context)) {
                    onNoNetwork();
                } else if (NetWorkUtils.isMobile(context)) {
                    onNetworkMobile();
                } else {
                    onNetworkWifi();
                }
            }
        }
    };

    @Override protected void onSaveImpl(MImageBrowser.MediaObj mediaObj) {
        // Local videos are saved directly. A remote video without a download path asks for a
        // download, and a remote video with one saves the downloaded file.
        if(mLocalPlayback){
            updateSystemVideo(mediaObj.getVideoUrl());
        }else{
            if(TextUtils.isEmpty(mMediaObj.getDownloadPath())){
                mMediaObj.setShowHeadProgress(true);

                mHeadLoading.setVisibility(View.VISIBLE);
                mSaveImg.setVisibility(View.GONE);
                // The download path arrives later through updateHeadState, and a later save then
                // takes the else branch below.
                Intent intent = new Intent("com.zalrevio.image.save.before");
                intent.putExtra("videoPath", mMediaObj.getVideoUrl());
                LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(intent);
            }else{
                    updateSystemVideo(mediaObj.getDownloadPath());
            }
        }
    }

    /**
     * Inserts the file into the system video store, asks the media scanner for it, then announces
     * com.zalrevio.image.save and shows a toast. A failure is printed and reported as error -1.
     */
    private void updateSystemVideo(String path){
        try {
            File file =new File(path);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Video.Media.TITLE, file.getName());
            values.put(MediaStore.Video.Media.DISPLAY_NAME, file.getName());

            // DATE_ADDED and DATE_MODIFIED are in seconds while DATE_TAKEN is in milliseconds, so
            // 5,250 ms becomes 5 for the first two and stays 5,250 for the third.
            values.put(MediaStore.Video.Media.DATE_ADDED, file.lastModified() / 1000);
            values.put(MediaStore.Video.Media.DATE_MODIFIED, file.lastModified() / 1000);
            values.put(MediaStore.Video.Media.DATE_TAKEN, file.lastModified());
            values.put(MediaStore.Video.Media.SIZE, file.length());
            // The extension is the text after the last dot, in lower case, so "clip.MP4" gives
            // "mp4"; a name with no dot uses the whole name, and an unknown extension falls back
            // to video/3gpp.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase());
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeType != null ? mimeType : "video/3gpp");

            getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+ path)));
            LocalBroadcastManager.getInstance(mActivity.getApplicationContext()).sendBroadcast(new Intent("com.zalrevio.image.save"));
            Toast.makeText(mActivity,"已保存到系统相册",Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            if (mOnFragmentInteractionListener != null) mOnFragmentInteractionListener.onError(-1, "保存视频失败");
        }
    }
}
