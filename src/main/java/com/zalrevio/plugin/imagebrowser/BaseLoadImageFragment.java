package com.zalrevio.plugin.imagebrowser;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.zalrevio.core.util.ResourceUtils;

/**
 * One page of the browser: a title bar ("n/size", save button, download spinner) over the main
 * view of the subclass, into whose image view the media's imgUrl is loaded.
 */
public abstract class BaseLoadImageFragment extends Fragment {

    /** What the pages report to their activity. */
    public interface OnFragmentInteractionListener {
        void onError(int code, String message);
    }

    protected MImageBrowser.MediaObj mMediaObj;
    protected int mPosition;
    protected int mSize;
    protected Activity mActivity;
    protected View mHeadLoading;
    protected View mSaveImg;
    protected OnFragmentInteractionListener mOnFragmentInteractionListener;
    private View mTitleBar;

    public static Bundle getBundle(MImageBrowser.MediaObj mediaObj, int position, int size) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("mediaObj", mediaObj);
        bundle.putInt("position", position);
        bundle.putInt("size", size);
        return bundle;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = getActivity();
        if (context instanceof OnFragmentInteractionListener) {
            mOnFragmentInteractionListener = (OnFragmentInteractionListener) context;
        }
    }

    @Override public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMediaObj = (MImageBrowser.MediaObj) getArguments().getSerializable("mediaObj");
        mPosition = getArguments().getInt("position");
        mSize = getArguments().getInt("size");
    }

    @Override public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
        @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(ResourceUtils.layout("imagebrowser_item_base"), container, false);
        RelativeLayout main = (RelativeLayout) root.findViewById(ResourceUtils.id("rl_main_container"));
        main.addView(onCreateMainView(inflater, main, savedInstanceState), 0, new RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mTitleBar = root.findViewById(ResourceUtils.id("rl_title_bar"));
        ((TextView) root.findViewById(ResourceUtils.id("tv_title"))).setText((mPosition + 1) + "/" + mSize);
        mHeadLoading = root.findViewById(ResourceUtils.id("pb_head_loading"));
        mSaveImg = root.findViewById(ResourceUtils.id("tv_save"));
        mSaveImg.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onSaveImpl(mMediaObj);
            }
        });
        loadImage();
        return root;
    }

    /** Loads imgUrl into getImageView(), the progress bar showing until it is there or failed. */
    private void loadImage() {
        final ProgressBar progressBar = getProgressBar();
        if (TextUtils.isEmpty(mMediaObj.getImgUrl())) {
            progressBar.setVisibility(View.GONE);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        Glide.with(this).load(mMediaObj.getImgUrl()).asBitmap().listener(new RequestListener<String, Bitmap>() {
            @Override public boolean onException(Exception e, String model, Target<Bitmap> target,
                boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }

            @Override public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target,
                boolean isFromMemoryCache, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(getImageView());
    }

    protected void hideAllTitleBar() {
        mTitleBar.setVisibility(View.GONE);
    }

    protected void showTitle() {
        mTitleBar.setVisibility(View.VISIBLE);
    }

    /** A tap before playback shows or hides the title bar. */
    protected void controllerNotStartPlayTitleBar() {
        mTitleBar.setVisibility(mTitleBar.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    /** A tap during playback shows or hides the title bar with the media controller. */
    protected void controllerPlayTitleBar() {
        controllerNotStartPlayTitleBar();
    }

    /** The view the page shows; the title bar lies over it. */
    protected abstract View onCreateMainView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /** The browser moved to the page at position (this page or another). */
    protected void onPageSelectedImpl(int position) {
    }

    /** The save button was pressed. */
    protected abstract void onSaveImpl(MImageBrowser.MediaObj mediaObj);

    public abstract ImageView getImageView();

    public abstract ProgressBar getProgressBar();
}
