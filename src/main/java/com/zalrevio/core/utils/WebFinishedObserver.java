/*
 * Observes a stream of ticks. On each tick it checks, on the view's thread, whether the WebView's
 * load progress has reached 100. Once it has, it removes its own subscription from the shared
 * CompositeDisposable, which disposes it and ends the ticks.
 */
package com.zalrevio.core.utils;

import android.view.View;
import android.webkit.WebView;

import com.zalrevio.core.L;

import io.reactivex.Observer;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Fed once a second, it checks whether the WebView finished loading its page and stops then.
 */
public class WebFinishedObserver implements Observer<Long> {
    private static final String TAG = "WebFinishedObserver";

    private final View view;
    private final CompositeDisposable composite;
    /**
     * This is set in onSubscribe, which RxJava calls before onNext or onComplete, so both can rely
     * on it.
     */
    private Disposable disposable;

    public WebFinishedObserver(View view, CompositeDisposable composite) {
        this.view = view;
        this.composite = composite;
    }

    @Override
    public void onSubscribe(Disposable d) {
        disposable = d;
        composite.add(d);
    }

    @Override
    public void onNext(final Long tick) {
        // WebView is only touched on its own thread.
        view.post(new Runnable() {
            @Override
            public void run() {
                // A view that is not a WebView never matches, so ticks go on until the stream ends
                // or is disposed elsewhere.
                if (view instanceof WebView && ((WebView) view).getProgress() >= 100) {
                    L.d(TAG, "page finished after " + tick + "s");
                    composite.remove(disposable);
                }
            }
        });
    }

    @Override
    public void onError(Throwable e) {
        L.e(TAG, "onError", e);
    }

    @Override
    public void onComplete() {
        // Remove also disposes the subscription, so the composite does not keep a finished one.
        composite.remove(disposable);
    }
}
