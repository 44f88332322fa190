/*
 * Shows one shared progress dialog from Weex JavaScript, either as a loading indicator or as a
 * timed toast, and hides it on request or by timer. Showing and timed hiding are posted to a
 * main-looper handler. showLoading and showToast cancel pending hides before rescheduling the
 * shared HideRunnable, while hideLoading schedules a separate dismiss. Only the auto-hide of
 * showLoading reports back to JavaScript, by invoking its callback with an empty string. The
 * dialog is also dismissed when the activity is destroyed.
 */
package com.dratalia.inspections.weex.Module;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.lang.ref.WeakReference;

public class WXToastModule extends WXModule {
    /**
     * Loading hides itself after 15 seconds.
     */
    public static final int DELAY_15_SEC = 15 * 1000;
    private ProgressDialog mProgressDialog;
    /**
     * Bound to the main looper so that dialog show and dismiss run on the UI thread, whichever
     * thread calls the JS method.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private HideRunnable hideRunnable;
    /**
     * Remembers the last hideLoading dismiss so that a new show can cancel it before it closes the
     * fresh dialog.
     */
    private Runnable dismissRunnable;

    @JSMethod
    public void showLoading(String tips, JSCallback callback) {
        // The dialog and hideRunnable are created only once. Each call's callback replaces the
        // previous one.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mWXSDKInstance.getContext());
            hideRunnable = new HideRunnable(mProgressDialog, callback);

        }
        mProgressDialog.setCancelable(false);

        // Skips showing while the host activity is finishing.
        if (mWXSDKInstance != null && !(mWXSDKInstance.getContext() instanceof Activity && ((Activity) mWXSDKInstance.getContext()).isFinishing())) {
            // Cancels any pending auto-hide or hideLoading so the new message gets a full timeout.
            mHandler.removeCallbacks(hideRunnable);
            mHandler.removeCallbacks(dismissRunnable);
            hideRunnable.callback = callback;
            mProgressDialog.setMessage(tips);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.show();
                }
            });
            // Example: a showLoading at time 0 with no hide closes the dialog at 15000 ms and
            // invokes the callback once with "".
            mHandler.postDelayed(hideRunnable, DELAY_15_SEC);
        }
    }

    @JSMethod
    public void hideLoading(String tips, int delaySeconds) {
        if (mProgressDialog != null) {
            mProgressDialog.setMessage(tips);
            // Clearing the callback means the still-queued auto-hide, which is not removed here,
            // only dismisses and does not notify JavaScript.
            hideRunnable.callback = null;
            // Example: delaySeconds 2 dismisses after 2000 ms, and 0 dismisses on the next handler
            // turn.
            mHandler.postDelayed(dismissRunnable = new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.dismiss();
                }
            }, delaySeconds * 1000);
        }
    }

    @JSMethod
    public void showToast(String tips, int delaySeconds) {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mWXSDKInstance.getContext());
            hideRunnable = new HideRunnable(mProgressDialog, null);

        }
        mProgressDialog.setCancelable(false);

        if (mWXSDKInstance != null && !(mWXSDKInstance.getContext() instanceof Activity && ((Activity) mWXSDKInstance.getContext()).isFinishing())) {
            mHandler.removeCallbacks(hideRunnable);
            mHandler.removeCallbacks(dismissRunnable);
            hideRunnable.callback = null;
            mProgressDialog.setMessage(tips);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog.show();
                }
            });
            // Same flow as showLoading but with the caller's delay and no callback, e.g.
            // delaySeconds 3 hides after 3000 ms.
            mHandler.postDelayed(hideRunnable, delaySeconds * 1000);
        }
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private static class HideRunnable implements Runnable {
        /**
         * Weak so that a queued runnable does not keep the dialog alive; if the dialog has been
         * collected, run does nothing and the callback is skipped.
         */
        private WeakReference<ProgressDialog> dialogRef;
        /**
         * Public and mutable so the module can swap the callback for each show without creating a
         * new runnable.
         */
        public JSCallback callback;

        public HideRunnable(ProgressDialog dialog, JSCallback callback) {
            this.dialogRef = new WeakReference<>(dialog);
            this.callback = callback;
        }

        @Override
        public void run() {
            if (dialogRef.get() != null) {
                dialogRef.get().dismiss();

                if (callback != null) {
                    callback.invoke("");
                }
            }
        }
    }
}
