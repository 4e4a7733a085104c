package com.lanlanex.sng.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class PWSWebview extends WebView {

    public PWSWebview(Context context) {
        super(context);
    }

    // 0 is fully transparent, 255 opaque
    public void setOpacity(int opacity) {
        setAlpha(opacity / 255f);
    }

    // A touch gives the webview focus, so that its fields take the keyboard
    public static class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getAction();
            if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP) && !v.hasFocus()) {
                v.requestFocus();
            }
            return false;
        }
    }
}
