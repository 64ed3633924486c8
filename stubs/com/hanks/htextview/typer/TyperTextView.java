// Stand-in for com.hanks.htextview.typer.TyperTextView (HTextView typer 0.1.6, not served by any registry
// here). A TextView whose animateText types the new text one character at a time (every 100 ms).
package com.hanks.htextview.typer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

public class TyperTextView extends TextView {
    private static final int TYPER_SPEED_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence typedText = "";
    private int typed;
    private final Runnable typeNext = new Runnable() {
        @Override
        public void run() {
            if (typed >= typedText.length()) {
                return;
            }
            typed++;
            setText(typedText.subSequence(0, typed));
            handler.postDelayed(this, TYPER_SPEED_MS);
        }
    };

    public TyperTextView(Context context) {
        this(context, null);
    }

    public TyperTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike the library's TyperTextView, which reads its own typing-speed and characters-per-step
     * attributes here, this stub passes the attributes only to TextView, so typing always adds one
     * character every 100 ms.
     */
    public TyperTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void animateText(CharSequence text) {
        handler.removeCallbacks(typeNext);
        typedText = text == null ? "" : text;
        typed = 0;
        setText("");
        handler.post(typeNext);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(typeNext);
    }
}
