package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import com.google.android.material.resources.TextAppearance;
import com.google.android.material.resources.TextAppearanceFontCallback;

/**
 * Holds one TextPaint and caches the width of the last measured text until the cache is marked
 * stale. The delegate is held only weakly.
 */
public class TextDrawableHelper {
    private float textWidth;
    private TextAppearance textAppearance;
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextAppearanceFontCallback fontCallback = new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrievalFailed(int reason) {
            // onFontRetrievalFailed marks the width stale and asks the delegate, if still alive, to
            // react.
            TextDrawableHelper.this.textWidthDirty = true;
            TextDrawableDelegate delegate = TextDrawableHelper.this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
            }
        }

        @Override
        public void onFontRetrieved(Typeface typeface, boolean synchronous) {
            // Synchronous results are skipped because setTextAppearance() itself marks the width stale and
            // notifies the delegate after both calls.
            if (synchronous) {
                return;
            }
            TextDrawableHelper.this.textWidthDirty = true;
            TextDrawableDelegate delegate = TextDrawableHelper.this.delegate.get();
            if (delegate != null) {
                delegate.onTextSizeChange();
            }
        }
    };
    // true while the cached text width has to be measured again
    private boolean textWidthDirty = true;
    /**
     * Starts as an empty reference so get() returns null rather than failing before a delegate is
     * set.
     */
    private WeakReference<TextDrawableDelegate> delegate = new WeakReference<>(null);

    public TextDrawableHelper(TextDrawableDelegate delegate) {
        setDelegate(delegate);
    }

    private float calculateTextWidth(CharSequence charSequence) {
        if (charSequence == null) {
            return 0.0f;
        }
        return this.textPaint.measureText(charSequence, 0, charSequence.length());
    }

    public TextAppearance getTextAppearance() {
        return this.textAppearance;
    }

    public TextPaint getTextPaint() {
        return this.textPaint;
    }

    public float getTextWidth(String str) {
        // While not stale, the cached width is returned even if str differs from the text last
        // measured.
        if (!this.textWidthDirty) {
            return this.textWidth;
        }
        float width = this.textWidth = calculateTextWidth(str);
        this.textWidthDirty = false;
        return width;
    }

    public void setDelegate(TextDrawableDelegate delegate) {
        this.delegate = new WeakReference<>(delegate);
    }

    public void setTextAppearance(TextAppearance textAppearance, Context context) {
        if (this.textAppearance != textAppearance) {
            this.textAppearance = textAppearance;
            if (textAppearance != null) {
                textAppearance.updateMeasureState(context, this.textPaint, this.fontCallback);
                TextDrawableDelegate delegate = this.delegate.get();
                if (delegate != null) {
                    // The delegate's current drawable state is copied onto the paint between the
                    // updateMeasureState and updateDrawState calls.
                    this.textPaint.drawableState = delegate.getState();
                }
                textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
                this.textWidthDirty = true;
            }
            TextDrawableDelegate delegate2 = this.delegate.get();
            if (delegate2 != null) {
                delegate2.onTextSizeChange();
                delegate2.onStateChange(delegate2.getState());
            }
        }
    }

    public void setTextWidthDirty(boolean dirty) {
        this.textWidthDirty = dirty;
    }

    public void updateTextPaintDrawState(Context context) {
        // Requires setTextAppearance() to have set a non-null appearance first.
        this.textAppearance.updateDrawState(context, this.textPaint, this.fontCallback);
    }

    public interface TextDrawableDelegate {
        void onTextSizeChange();

        int[] getState();

        boolean onStateChange(int[] state);
    }
}
