package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.lang.ref.WeakReference;

import c.a.a.b.y.d_2;
import c.a.a.b.y.f_2;

/**
 * Holds one TextPaint and caches the width of the last measured text until the cache is marked
 * stale. The delegate is held only weakly.
 */
public class n {
    private float c;
    private d_2 f;
    private final TextPaint a = new TextPaint(1);
    private final f_2 b = new f_2() {
        @Override
        public void a(int reason) {
            // Any callback on a marks the width stale and asks the delegate, if still alive, to
            // react.
            n.this.d = true;
            b_2 delegate = n.this.e.get();
            if (delegate != null) {
                delegate.a();
            }
        }

        @Override
        public void b(Typeface typeface, boolean synchronous) {
            // Synchronous results are skipped because h() itself marks the width stale and
            // notifies the delegate after both calls.
            if (synchronous) {
                return;
            }
            n.this.d = true;
            b_2 delegate = n.this.e.get();
            if (delegate != null) {
                delegate.a();
            }
        }
    };
    // true while the cached text width has to be measured again
    private boolean d = true;
    /**
     * Starts as an empty reference so get() returns null rather than failing before a delegate is
     * set.
     */
    private WeakReference<b_2> e = new WeakReference<>(null);

    public n(b_2 delegate) {
        g(delegate);
    }

    private float c(CharSequence charSequence) {
        if (charSequence == null) {
            return 0.0f;
        }
        return this.a.measureText(charSequence, 0, charSequence.length());
    }

    public d_2 d() {
        return this.f;
    }

    public TextPaint e() {
        return this.a;
    }

    public float f(String str) {
        // While not stale, the cached width is returned even if str differs from the text last
        // measured.
        if (!this.d) {
            return this.c;
        }
        float width = this.c = c(str);
        this.d = false;
        return width;
    }

    public void g(b_2 delegate) {
        this.e = new WeakReference<>(delegate);
    }

    public void h(d_2 textAppearance, Context context) {
        if (this.f != textAppearance) {
            this.f = textAppearance;
            if (textAppearance != null) {
                textAppearance.k(context, this.a, this.b);
                b_2 delegate = this.e.get();
                if (delegate != null) {
                    // The delegate's current drawable state is copied onto the paint between the k
                    // and j calls.
                    this.a.drawableState = delegate.getState();
                }
                textAppearance.j(context, this.a, this.b);
                this.d = true;
            }
            b_2 delegate2 = this.e.get();
            if (delegate2 != null) {
                delegate2.a();
                delegate2.onStateChange(delegate2.getState());
            }
        }
    }

    public void i(boolean dirty) {
        this.d = dirty;
    }

    public void j(Context context) {
        // Requires h() to have set a non-null appearance first.
        this.f.j(context, this.a, this.b);
    }

    public interface b_2 {
        void a();

        int[] getState();

        boolean onStateChange(int[] state);
    }
}
