package com.valvonex.sdwan.utils;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * [唤起系统软键盘的窗口大小改变回调类]
 */
class KeyboardUtils$2 extends ResultReceiver {
    protected KeyboardUtils$2() {
        super(null);
    }

    @Override // android.os.ResultReceiver
    protected void onReceiveResult(int i, Bundle bundle) {
        // Codes 0 and 2 are InputMethodManager's RESULT_UNCHANGED_SHOWN and RESULT_SHOWN. Other
        // codes are ignored.
        if (i == 0) {
            KeyboardUtils.toggleKeyboard();
        } else if (i == 2) {
            KeyboardUtils.toggleKeyboard();
        }
    }
}
