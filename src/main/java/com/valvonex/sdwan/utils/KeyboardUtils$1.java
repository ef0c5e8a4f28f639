package com.valvonex.sdwan.utils;

import android.os.Bundle;
import android.os.ResultReceiver;

/**
 * [远程软键盘的窗口大小改变回调类]
 */
class KeyboardUtils$1 extends ResultReceiver {
    protected KeyboardUtils$1() {
        super(null);
    }

    @Override // android.os.ResultReceiver
    protected void onReceiveResult(int i, Bundle bundle) {
        // Codes 1 and 3 are InputMethodManager's RESULT_UNCHANGED_HIDDEN and RESULT_HIDDEN. Other
        // codes are ignored.
        if (i == 1) {
            KeyboardUtils.toggleKeyboard();
        } else if (i == 3) {
            KeyboardUtils.toggleKeyboard();
        }
    }
}
