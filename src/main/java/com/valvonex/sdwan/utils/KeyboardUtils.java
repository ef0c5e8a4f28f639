/*
 * Helpers for the soft keyboard. hideKeyboard hides it for an activity's focused window.
 * toggleKeyboard flips its visibility through the application context. The two ResultReceiver
 * classes call toggleKeyboard again when the input method reports a hidden state (remote) or a
 * shown state (system).
 */
package com.valvonex.sdwan.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.valvonex.sdwan.App;

public final class KeyboardUtils {
    /**
     * [隐藏软键盘]
     *
     * @param activity activity
     */
    public static void hideKeyboard(Activity activity) {

        // With nothing focused, a new View is used so that getWindowToken still has a receiver.
        View revView = activity.getCurrentFocus();
        if (null == revView) {
            revView = new View(activity);
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        if (null == imm) {
            return;
        }

        imm.hideSoftInputFromWindow(revView.getWindowToken(), 0);
    }

    /**
     * [切换远程软键盘，即控制端显示软键盘状态和被控件显示控件状态是切换状态]
     */
    public static void toggleKeyboard() {
        // The application context is used so this works without an activity reference.
        InputMethodManager imm = (InputMethodManager) App.Companion.getAppContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (null == imm) {
            return;
        }

        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * [远程软键盘的窗口大小改变回调类]
     */
    static class RemoteKeyboardResultReceiver extends ResultReceiver {
        protected RemoteKeyboardResultReceiver() {
            // A null Handler makes onReceiveResult run on whatever thread delivers the result, not
            // on the main thread.
            super(null);
        }

        @Override // android.os.ResultReceiver
        protected void onReceiveResult(int resultCode, Bundle bundle) {
            // Other codes are ignored.
            if (resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
                KeyboardUtils.toggleKeyboard();
            } else if (resultCode == InputMethodManager.RESULT_HIDDEN) {
                KeyboardUtils.toggleKeyboard();
            }
        }
    }

    /**
     * [唤起系统软键盘的窗口大小改变回调类]
     */
    static class SystemKeyboardResultReceiver extends ResultReceiver {
        protected SystemKeyboardResultReceiver() {
            super(null);
        }

        @Override // android.os.ResultReceiver
        protected void onReceiveResult(int resultCode, Bundle bundle) {
            // Other codes are ignored.
            if (resultCode == InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                KeyboardUtils.toggleKeyboard();
            } else if (resultCode == InputMethodManager.RESULT_SHOWN) {
                KeyboardUtils.toggleKeyboard();
            }
        }
    }
}
