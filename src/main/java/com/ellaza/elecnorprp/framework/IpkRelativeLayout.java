/*
 * Adds a tap animation to a RelativeLayout: a click starts a 100 ms platform fade_in on the
 * layout, and the listener the caller set runs once that fade ends, receiving this layout.
 * setOnClickListener remembers the listener and registers the animating wrapper in its place, so
 * the caller never receives the tap directly.
 */
package com.ellaza.elecnorprp.framework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

public class IpkRelativeLayout extends RelativeLayout {

    OnClickListener clickListener;
    Context appContext;
    RelativeLayout self;

    public IpkRelativeLayout(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public void setOnClickListener(final OnClickListener l) {

        clickListener = l;
        // Taken from the view's own context when the listener is registered, before any click can
        // need it to load the animation.
        appContext = super.getContext().getApplicationContext();
        self = this;

        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fade in briefly, then forward the click
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(appContext, android.R.anim.fade_in);
                // This overrides the length from the platform animation, which keeps the delay
                // before the click short.
                myFadeInAnimation.setDuration(100);
                myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (clickListener != null) {
                            clickListener.onClick(self);
                        }
                    }
                });
                v.startAnimation(myFadeInAnimation);
            }
        });
    }

}
