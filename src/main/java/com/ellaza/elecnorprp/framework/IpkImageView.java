/*
 * An image view that fills itself from a local thumbnail, from a locally stored full image, or
 * from a remote download, and wraps its click and long-click handlers with a fade-in.
 * loadImageWithBar first checks internal storage for "tmb_" plus the picture name, then for the
 * picture itself, creating the thumbnail first in that case. If neither is stored, it hands the
 * view to ImageUtils for an asynchronous load. setCargandoAsync rotates the view while such a load
 * runs and resets it afterwards. setImageBitmap and setImageURI hide the background while an image
 * is shown and restore the saved one when the image is cleared.
 */
package com.ellaza.elecnorprp.framework;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatImageView;

import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;

public class IpkImageView extends AppCompatImageView {

    OnClickListener clickListener;
    OnLongClickListener longClickListener;
    /**
     * Stored only so callers can read it back through getProgressBar; nothing in this class
     * updates the bar.
     */
    private ProgressBar progressBar = null;
    private boolean loadingAsync = false;
    private boolean imageLoaded = false;
    Context context;
    AppCompatImageView selfView;

    /**
     * Holds the last non-null background seen by setImageBitmap or setImageURI, which is put back
     * when the image is cleared.
     */
    Drawable savedBackground = null;

    public IpkImageView(Context context, AttributeSet attr) {
        super(context, attr);
        selfView = this;
    }


    /**
     * Null until the spinner first starts, which is why stopSpinner checks it.
     */
    ValueAnimator rotationAnimator = null;

    private void startSpinner() {
        // The animator repeats until stopSpinner ends it, and each frame sets the view's rotation
        // from the animated value.
        rotationAnimator = ValueAnimator.ofFloat(0, 1);
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);
        rotationAnimator.setInterpolator(new LinearInterpolator());
        rotationAnimator.setDuration(10000);  //less value = greater speed
        rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float progress = (float) animation.getAnimatedValue();
                selfView.setRotation(progress + 1);


            }
        });
        rotationAnimator.start();
    }

    private void stopSpinner() {

        if (rotationAnimator != null)
            rotationAnimator.end();

        // The rotation is reset to 0 even when no spinner ran, leaving the view upright.
        selfView.setRotation(0);
    }


    /**
     * Same as loadImageWithBar without a progress bar. Because a null bar is not stored, any bar
     * set earlier stays in place.
     */
    public void loadImage(String productPicture, String mFileURL, Context context, int thumbnailSize, String apiTokenParameter, String apiTokenValue) {
        loadImageWithBar(productPicture, mFileURL, context, thumbnailSize, apiTokenParameter, apiTokenValue, null);
    }

    public void loadImageWithBar(final String productPicture, String mFileURL, Context context, int thumbnailSize, String apiTokenParameter, String apiTokenValue, ProgressBar pb) {


        if (pb != null) {
            setProgressBar(pb);
        }

        // Si está en local
        if (AppUtils.fileExistsInternal("tmb_" + productPicture, context)) {

            // Example: for the picture name a.jpg, the thumbnail looked up in internal storage is
            // tmb_a.jpg.
            byte[] data = AppUtils.readFileBytes("tmb_" + productPicture, context);
            setImageBitArray(data);

        } else if (AppUtils.fileExistsInternal(productPicture, context)) { // Si exste pero no está el tmb, lo creo

            // Creating the thumbnail first lets the next read use the same tmb_ name that the
            // first branch uses.
            ImageUtils.createThumbnail(productPicture, context);
            byte[] data = AppUtils.readFileBytes("tmb_" + productPicture, context);
            setImageBitArray(data);

        } else {

            // Si no está ni siquiera aún subida: descargarla y mostrarla async
            downloadImage(productPicture, mFileURL, thumbnailSize, context, apiTokenParameter, apiTokenValue);

        }


    }

    public ProgressBar getProgressBar() {
        return progressBar;
    }

    public boolean isLoadingAsync() {
        return loadingAsync;
    }

    public boolean isImageLoaded() {
        return imageLoaded;
    }

    public void downloadImage(String productPicture, final String mFileURL, int thumbnailSize, Context c, String apiTokenParameter, String apiTokenValue) {

        // Hands this view to ImageUtils together with the URL, the thumbnail size and the token
        // name/value pair. The method returns nothing, so any image reaches the view through
        // ImageUtils rather than through a result.
        ImageUtils.loadRemoteImageAsync(this, productPicture, mFileURL, thumbnailSize, c, apiTokenParameter, apiTokenValue);

    }

    public void setCargandoAsync(boolean cargandoAsync) {

        // The rotation follows the flag that is stored just below: true starts a new animator, and
        // false ends the current one and resets the angle.
        if (cargandoAsync) {
            this.startSpinner();
        } else {
            this.stopSpinner();
        }


        this.loadingAsync = cargandoAsync;
    }

    /* Método para cargar una imagen y mostrarla en la vista llamándolo como especie de callback*/

    public void setImageBASE64String(String data) {
        ImageUtils.setImageFromBase64(this, data);
    }

    public void setImageBitArray(byte[] data) {
        ImageUtils.setImageFromBytes(this, data);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {

        // Only a non-null background is saved. After the background has been cleared to show an
        // image, the earlier background is still kept for restoring.
        if (getBackground() != null)
            savedBackground = getBackground();

        if (bm != null) {
            super.setImageBitmap(bm);
            setBackground(null);

        } else {
            super.setImageBitmap(null);
            setBackground(savedBackground);
        }

        // imageLoaded becomes true only for a non-null bitmap.
        this.setImagenCargada(bm != null);

        super.setImageBitmap(bm);

    }

    @Override
    public void setImageURI(Uri uri) {

        // Like setImageBitmap this swaps the background, but it does not update imageLoaded.
        if (getBackground() != null)
            savedBackground = getBackground();


        if (uri != null) {
            setBackground(null);

        } else {
            setBackground(savedBackground);
        }
        super.setImageURI(uri);
    }

    public void setImagenCargada(boolean imagenCargada) {
        this.imageLoaded = imagenCargada;
    }

    /**
     * Unlike the other wrappers, this fade keeps the duration defined by the platform animation
     * instead of 100 ms.
     */
    @Override
    public void setOnClickListener(final OnClickListener l) {

        clickListener = l;
        context = super.getContext().getApplicationContext();
        selfView = this;

        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fade in, then forward the click
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
                myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (clickListener != null && selfView != null)
                            clickListener.onClick(selfView);
                    }
                });
                v.startAnimation(myFadeInAnimation);
            }
        });
    }

    @Override
    public void setOnLongClickListener(final OnLongClickListener l) {

        longClickListener = l;
        context = super.getContext().getApplicationContext();
        selfView = this;

        // Returns true at once, so the long press is consumed at tap time. The caller's listener
        // runs after the fade, and its own return value is ignored.
        super.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Fade in briefly, then forward the long click
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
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
                        if (longClickListener != null && selfView != null)
                            longClickListener.onLongClick(selfView);
                    }
                });
                v.startAnimation(myFadeInAnimation);
                return true;
            }
        });
    }

    /**
     * Can also be set through loadImageWithBar when a non-null bar is passed.
     */
    public void setProgressBar(ProgressBar pb) {
        this.progressBar = pb;
    }


}
