/*
 * Downloads a file by id in the background and reports to a ResultListener. doInBackground takes
 * the file name, key, tag and context from the first TaskParams and the base url from the stored
 * config. It fetches the body with OkHttp, saves it under the tag name, and records the file's Uri
 * in the same params object. onPostExecute hides the progress bar and hands those params to the
 * payload, which must implement ResultListener or the cast fails.
 */
package com.ellaza.elecnorprp.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.ellaza.elecnorprp.framework.ResultListener;
import com.ellaza.elecnorprp.model.TaskParams;

import okhttp3.Response;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.util.concurrent.TimeUnit;

public class DriveDownloadTask extends AsyncTask<TaskParams, TaskParams, TaskParams> {


    @Override
    protected TaskParams doInBackground(TaskParams... params) {

        // HTTP client with 30-second timeouts
        final OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        // Publishing the params makes onProgressUpdate show the progress bar on the UI thread
        // before the request begins.
        publishProgress(params);
        TaskParams apkParams = params[0];
        // A full link is cut to the text after "id=" and before any later "id=". For example, a
        // name ending "?id=abc123" becomes "abc123"; a bare id is left as is.
        if(apkParams.getFileName().startsWith("https://") && apkParams.getFileName().contains("id="))
        {
            apkParams.setFileName(apkParams.getFileName().split("id=", -1)[1]);
        }
        try {
            // GET request for the Drive file's contents
            Request req = new Request.Builder()
                    .url(ConfigHelper.getConfig(apkParams.getContext()).getString("Url") + "drive/v3/files/" + apkParams.getFileName() + "?alt=media&key=" + apkParams.getUrl())
                    .get()
                    .addHeader("content-type", apkParams.getTitle())
                    .addHeader("cache-control", "no-cache")
                    .build();
            try (Response response = client.newCall(req).execute()) {
            if (response.code() == 200) {
                // The isCancelled flag picks the destination: internal app storage through
                // saveStream, otherwise the app's external Downloads directory. Either way the
                // file is named by the tag.
                if (apkParams.isCancelled()) {
                    AppUtils.saveStream(response.body().byteStream(), apkParams.getTag(), apkParams.getContext());
                    File file = apkParams.getContext()
                            .getFileStreamPath(apkParams.getTag());
                    apkParams.setUri(Uri.fromFile(file));
                } else {
                    AppUtils.saveStreamToFile2(response.body().byteStream(), apkParams.getTag(), Environment.DIRECTORY_DOWNLOADS, apkParams.getContext());
                    File file = new File(apkParams.getContext()
                            .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkParams.getTag());
                    apkParams.setUri(Uri.fromFile(file));
                }
            } else{
                // Any status other than 200 leaves a null uri, which the listener can test to
                // detect a failed download.
                apkParams.setUri(null);
            }
            }
        } catch (Exception ex) {
            AppUtils.logAndToastError(ex, apkParams.getContext());
        }

        return apkParams;
    }

    @Override
    protected void onProgressUpdate(TaskParams... values) {
        if(values[0].getProgressBar() != null)
            values[0].getProgressBar().setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPostExecute(TaskParams params) {
        if (params.getProgressBar() != null)
            params.getProgressBar().setVisibility(View.GONE);

        ((ResultListener) params.getPayload()).onResult(params);
    }
}
