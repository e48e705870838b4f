/*
 * Loads, decodes, scales, compresses and stores images for IpkImageView widgets from content URIs,
 * Base64 strings, byte arrays, files and a remote server. The synchronous helpers return null or
 * an empty string on failure instead of throwing. decodeScaledBitmap and decodeScaledFile divide
 * both sides by an integer factor, while scaleBitmap stretches to an exact size. The asynchronous
 * path puts its inputs in an ImageRequest and hands it to an AsyncTask. BitmapDecodeTask decodes
 * bytes off the UI thread; ImageDownloadTask fetches an image, stores it under the request's
 * prefix, writes a "tmb_" thumbnail through createThumbnail and shows that thumbnail in the view.
 */
package com.ellaza.elecnorprp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.framework.IpkImageView;
import com.ellaza.elecnorprp.model.Entity;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class ImageUtils {

    /**
     * Carries one async job between the UI thread and a task: data holds the encoded bytes going
     * in, bitmap holds the decoded result coming out, and the other fields describe a download.
     */
    public static class ImageRequest {
        String imageId = null;
        String folder = null;
        String baseName = null;
        ProgressBar progressBar = null;
        int sampleSize;
        Bitmap bitmap = null;
        byte[] data = null;
        IpkImageView view = null;
        Context context;

        /**
         * Name under which a downloaded image is stored; its thumbnail is named "tmb_" plus this
         * name. Starts as empty rather than null.
         */
        String prefix = "";

        public String getPrefix() {
            return prefix;
        }

        public Bitmap getBitmap() { return bitmap; }

        public byte[] getData() { return data; }

        public String getImageId() { return imageId; }

        public int getSampleSize() { return sampleSize; }

        public Context getContext() { return context; }

        public String getBaseName() { return baseName; }

        public IpkImageView getView() { return view; }

        public String getFolder() { return folder; }

        public void setPrefix(String prefix) { this.prefix = prefix; }

        public void setBitmap(Bitmap bitmap) { this.bitmap = bitmap; }

        public void setData(byte[] data) { this.data = data; }

        public void setImageId(String imageId) { this.imageId = imageId; }

        public void setSampleSize(int sampleSize) { this.sampleSize = sampleSize; }

        public void setContext(Context context) { this.context = context; }

        public void setBaseName(String baseName) { this.baseName = baseName; }

        public void setFolder(String folder) { this.folder = folder; }
    }

    /**
     * Reads everything behind the URI through the content resolver. Returns null when the URI
     * cannot be opened or read, after the error has been logged and toasted.
     */
    public static byte[] loadBytesFromUri(Uri imgUri, Context context) {
        byte[] fileBytes = null;

        try {
            InputStream in = context.getContentResolver().openInputStream(imgUri);
            try {
                fileBytes = org.apache.commons.io.IOUtils.toByteArray(in);
            } finally {
                // Closed in finally so the stream is released even when copying fails.
                in.close();
            }

        } catch (FileNotFoundException e) {
            AppUtils.logAndToastError(e, context);
        } catch (IOException e) {
            AppUtils.logAndToastError(e, context);
        }

        return  fileBytes;
    }

    /**
     * Decodes the Base64 text to bytes and then to a Bitmap. Returns null for malformed Base64,
     * when decoding runs out of memory, or when BitmapFactory cannot read the bytes as an image.
     */
    public static Bitmap decodeBase64Bitmap(String base64String) {
        Bitmap decodedByte = null;

        try {
            byte[] fileBytes = Base64.decode(base64String, Base64.DEFAULT);

            decodedByte = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length);
        } catch (IllegalArgumentException e) {
            Log.e("FieldApp", e.getMessage(), e );
        } catch (OutOfMemoryError e) {
            Log.e("FieldApp", e.getMessage(), e );
        }

        return decodedByte;
    }

    /**
     * Writes the bytes to a file in the app's external Pictures directory, creating the directory
     * if needed. Returns the file's canonical path, or an empty string if writing fails. A file
     * with the same name is overwritten.
     */
    public static String saveImageFile(String fileName, byte[] imgBytes, Context context) {
        String filePath = "";
        String fileFolder = "";

        File f = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        if  (!f.exists()) {
            f.mkdirs();
        }

        fileFolder = f.getAbsolutePath();

        f = new File(fileFolder, fileName);

        try {
            FileOutputStream fos = new FileOutputStream(f);

            try {
                fos.write(imgBytes);

                fos.flush();
            } finally {
                fos.close();
            }

            filePath = f.getCanonicalPath();
        } catch (Exception e) {
            AppUtils.logAndToastError(e, context);
        }

        return filePath;
    }

    /**
     * Uses a fixed quality of 50; call compressToJpeg directly for any other quality.
     */
    public static byte[] toJpegBytes(Bitmap bitmap) {
        return compressToJpeg(bitmap, 50);
    }

    public static byte[] compressToJpeg(Bitmap bitmap, int jpegQuality) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        // Quality runs from 0 to 100, as defined by Bitmap.compress.
        bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);

        return stream.toByteArray();
    }

    public static Bitmap decodeBitmap(byte[] imgBytes){
        return decodeScaledBitmap(imgBytes, 1);
    }

    /**
     * Decodes at full size, then shrinks both sides by integer division; a 1000x750 image with
     * factor 4 becomes 250x187. Factors of zero or below count as 1. Null bytes or undecodable
     * data give null. Memory use peaks at the original size because the full bitmap is decoded
     * first.
     */
    public static Bitmap decodeScaledBitmap(byte[] imgBytes, int scaleFactor) {
        Bitmap scaledBitmap = null;

        if (imgBytes != null) {
            Bitmap originalBitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);

            if ( scaleFactor <= 0) {
                scaleFactor = 1;
            }

            if (originalBitmap != null) {
                int newWidth = originalBitmap.getWidth() / scaleFactor;
                int newHeight = originalBitmap.getHeight() / scaleFactor;

                scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, true);
            }
        }

        return scaledBitmap;
    }

    public static void setImageFromBase64(IpkImageView imageView, String base64String) {
        imageView.setImageBitmap(decodeBase64Bitmap(base64String));
    }

    public static void setImageFromBytes(IpkImageView imageView, byte[] imgBytes) {
        imageView.setImageBitmap(decodeBitmap(imgBytes));
    }

    /**
     * Sample size 5 cuts each side to a fifth, so a 1000 px wide image reaches the view 200 px
     * wide.
     */
    public static void loadImageFromBase64(IpkImageView imageView, String base64String) {
        byte[] convertedBytes = Base64.decode(base64String, Base64.DEFAULT);

        loadImageAsync(imageView, convertedBytes, 5);
    }

    /**
     * Marks the view as loading, then decodes on a background thread;
     * BitmapDecodeTask.onPostExecute sets the bitmap and clears the loading flag on the UI thread.
     */
    public static void loadImageAsync(IpkImageView imageView, byte[] imgBytes, int sampleSize) {
        ImageRequest request;
        BitmapDecodeTask task;

        imageView.setCargandoAsync(true);

        request = new ImageRequest();
        request.setData(imgBytes);
        request.setSampleSize(sampleSize);

        // From Honeycomb on, execute() runs tasks one at a time, so the thread pool executor lets
        // several images decode at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task = new BitmapDecodeTask(imageView, imageView.getProgressBar());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            task = new BitmapDecodeTask(imageView, imageView.getProgressBar());
            task.execute(request);
        }
    }

    /**
     * Builds a download request and starts ImageDownloadTask. The stored file is named prefix,
     * baseName, folder and imageId build the server URL, and ctx supplies the configuration, the
     * login token and file access.
     */
    public static void loadRemoteImageAsync(IpkImageView imageView, String prefix, String baseName, int sampleSize, Context ctx, String imageId, String folder) {
        ImageRequest request;
        ImageDownloadTask task;

        request = new ImageRequest();

        request.setFolder(folder);
        request.setBaseName(baseName);
        request.setImageId(imageId);
        request.setSampleSize(sampleSize);
        request.setPrefix(prefix);
        request.setContext(ctx);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task = new ImageDownloadTask(imageView, imageView.getProgressBar());
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
        } else {
            task = new ImageDownloadTask(imageView, imageView.getProgressBar());
            task.execute(request);
        }
    }

    /**
     * Reads the named file from the app's internal files directory, stretches it to 400x300 and
     * writes it as JPEG at quality 25 under "tmb_" plus the name. Returns without writing when the
     * file is missing or decodes to null. If decoding runs out of memory, the ic_error drawable is
     * written as the thumbnail instead.
     */
    public static void createThumbnail(String filename, Context ctx) {
        FileOutputStream out = null;
        Bitmap bitmap = null;
        Bitmap scaledBitmap;

        try
        {
            File image = ctx.getFileStreamPath(filename);

            if (image.exists()) {

                try {
                    bitmap = decodeFile(image, ctx);
                } catch (OutOfMemoryError ex) {
                    bitmap = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_error);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        if (bitmap == null) {
            return;
        }

        // The fixed target size does not keep the aspect ratio: an 800x600 image scales by 0.5 on
        // both axes, but a 600x800 one scales by 0.667 and 0.375.
        scaledBitmap = ImageUtils.scaleBitmap(bitmap, 400, 300);

        try {
            // The replace turns the whole name into "tmb_" plus the name, so "a.jpg" becomes
            // "tmb_a.jpg", the name ImageDownloadTask.onPostExecute looks for.
            out = ctx.openFileOutput(filename.replace(filename, "tmb_" + filename), Context.MODE_PRIVATE);

            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 25, out);

            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Metodo que recibe una URI y devuelve la imagen codificada en Base64
     */
    public static String encodeFileToBase64(Uri imgUri) {
        File imgFile;
        byte[] fileBytes;
        String retorno;

        fileBytes = null;
        imgFile = null;

        try {
            // The URI's path is used as a filesystem path, so only file-style URIs resolve here;
            // content URIs are read by loadBytesFromUri.
            imgFile = new File(imgUri.getPath());
            fileBytes = org.apache.commons.io.FileUtils.readFileToByteArray(imgFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // An unreadable file gives an empty string, not null.
        if (fileBytes != null) {
            retorno = Base64.encodeToString(fileBytes, Base64.DEFAULT);
        } else {
            retorno = "";
        }

        return retorno;
    }

    /**
     * Decodes the file at full size and divides both sides by scaleFactor, with zero or below
     * counted as 1; 1200x900 with factor 3 gives 400x300.
     */
    public static Bitmap decodeScaledFile(File f, int scaleFactor, Context ctx) {
        Bitmap bitmap = null;
        Bitmap scaledBitmap;

        bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

        if ( scaleFactor <= 0) {
            scaleFactor = 1;
        }

        int newWidth = bitmap.getWidth() / scaleFactor;
        int newHeight = bitmap.getHeight() / scaleFactor;

        // Scale down the bitmap
        scaledBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

        return scaledBitmap;
    }

    /**
     * Decodifica un fichero en un objeto Bitmap
     */
    public static Bitmap decodeFile(File f, Context ctx) {
        // decodeScaledFile raises factor 0 to 1, so the bitmap keeps its full size.
        return decodeScaledFile(f, 0, ctx);
    }

    /**
     * Stretches the bitmap to the exact target size, using separate x and y factors worked out
     * from its current size; 800x600 to 400x300 gives 0.5 and 0.5. The new bitmap is created
     * without filtering.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float newWidth, float newHeight) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;

        // Create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // Scale the bitmap
        matrix.postScale(scaleWidth, scaleHeight);

        // Recreate the newly resized image using the matrix
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);

    }

    /**
     * Decodes ImageRequest.data on a background thread and posts the bitmap to the view given to
     * the constructor; the task holds its own view and progress bar instead of reading them from
     * the request.
     */
    private static class BitmapDecodeTask extends AsyncTask<ImageRequest, ImageRequest, ImageRequest> {

        ProgressBar progressBar;
        IpkImageView view;

        public BitmapDecodeTask(IpkImageView v, ProgressBar pb) {
            this.progressBar = pb;
            this.view = v;
        }

        @Override
        protected ImageRequest doInBackground(ImageRequest... requests) {
            Bitmap bitmap;
            ImageRequest req;

            req = requests[0];
            req.getView();

            bitmap = ImageUtils.decodeScaledBitmap(req.getData(), req.getSampleSize());

            // Drops the encoded bytes once decoded, so the request carries only the bitmap back to
            // the UI thread.
            req.setData(null);
            req.setBitmap(bitmap);

            return req;
        }

        /**
         * onPostExecute(Result) Runs on the UI thread after doInBackground(Params...). The specified result is the value returned by doInBackground(Params...).
         */
        @Override
        protected void onPostExecute(ImageRequest result) {
            Bitmap bmp;

            bmp = result.getBitmap();

            // A null bitmap from undecodable data is passed to the view unchanged.
            view.setImageBitmap(bmp);
            view.setCargandoAsync(false);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * onPreExecute() Runs on the UI thread before doInBackground(Params...).
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Downloads one image on a background thread, saves it and its thumbnail to internal storage,
     * then shows the thumbnail. The thumbnail file on disk, not the request's bitmap, carries the
     * result to onPostExecute.
     */
    public static class ImageDownloadTask extends AsyncTask<ImageRequest, ImageRequest, ImageRequest> {

        ProgressBar progressBar;
        IpkImageView view;

        public ImageDownloadTask(IpkImageView v, ProgressBar pb) {
            this.progressBar = pb;
            this.view = v;
        }

        /**
         * Takes the server base URL from ConfigHelper and a Basic token from the login record. If
         * there is no configuration, the request comes back untouched and onPostExecute still
         * runs.
         */
        @Override
        protected ImageRequest doInBackground(ImageRequest... requests) {
            ImageRequest req;
            Entity urlEntity;
            String url;
            String idImage;
            String folder;
            String token = "";
            String fileName;

            // HTTP client with 30-second timeouts
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30L, TimeUnit.SECONDS)
                    .writeTimeout(30L, TimeUnit.SECONDS)
                    .readTimeout(30L, TimeUnit.SECONDS)
                    .build();

            req = requests[0];

            // obtener url
            urlEntity = ConfigHelper.getConfig(req.getContext());

            // Returning here downloads nothing, but onPostExecute still shows any thumbnail
            // already stored under this prefix.
            if (urlEntity == null) {
                return req;
            }

            url = urlEntity.getString("Url");

            // obtener token
            urlEntity = UserSession.getLoginRecord(req.getContext());
            // getLoginRecord always returns an entity, so this line holds even with no stored
            // login; the token is used exactly as the record stores it.
            token = "Basic " + urlEntity.getString("Token");

            folder = req.getFolder();

            idImage = req.getImageId();

            try {
                // A base name "photo.jpeg" with folder "docs" and id "12" requests base URL +
                // "docs/photo/12"; no separator is added after the configured base URL.
                fileName = req.getBaseName().replace(".jpeg", "");

                Request request = new Request.Builder()
                        .header("Authorization", token)
                        .url(url + folder + "/" + fileName + "/" + idImage)
                        .get()
                        .addHeader("content-type", "image/png")
                        .addHeader("cache-control", "no-cache")
                        .build();

                Response response = client.newCall(request).execute();

                // Any status other than 200 discards the body and writes no file, so an earlier
                // copy under the prefix stays in place.
                if (response.code() != 200) {
                    response.body().close();
                    req.setBitmap(null);

                } else {
                    byte[] imgBytes = response.body().bytes();

                    // A non-empty body goes to AppUtils.writeBytesToFile under the prefix;
                    // createThumbnail then reads a file of that name from the internal files
                    // directory.
                    if (imgBytes.length > 0) {
                        AppUtils.writeBytesToFile(imgBytes, req.getPrefix(), req.getContext());

                        ImageUtils.createThumbnail(req.getPrefix(), req.getContext());

                    } else {
                        // An empty body deletes the stored file under the prefix; the "tmb_"
                        // thumbnail is not deleted here.
                        req.getContext().deleteFile(req.getPrefix());
                        req.setBitmap(null);
                    }
                }
            } catch (Exception e) {
                // Errors are logged and toasted, and the request is still returned, so the view
                // leaves its loading state.
                AppUtils.logAndToastError(e, req.getContext());
            }

            return req;
        }

        /**
         * onPostExecute(Result) Runs on the UI thread after doInBackground(Params...). The specified result is the value returned by doInBackground(Params...).
         */
        @Override
        protected void onPostExecute(ImageRequest result) {
            // Shows the thumbnail by file URI if one exists, whether this download or an earlier
            // one wrote it. The view's loading flag is cleared in every case.
            String thumbName = "tmb_"+result.getPrefix();

            if (view != null) {
                if (AppUtils.fileExistsInternal(thumbName, result.getContext())) {

                    Uri ImageUri = Uri.fromFile(result.getContext().getFileStreamPath(thumbName));
                    view.setImageURI(ImageUri);
                }

                view.setCargandoAsync(false);
                view.invalidate();
            }
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * onPreExecute() Runs on the UI thread before doInBackground(Params...).
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }

        }
    }

}
