/*
 * An image view that shows a preview of a PDF kept in internal storage and can fetch the PDF when
 * it is missing. showDocument shows the stored preview image, or renders one when none exists, and
 * when the PDF itself is not stored it runs a PULL_DOCUMENTO task with this view as payload.
 * requestDownload runs a DRIVE_DOWNLOAD task the same way. onResult handles results with either
 * action by calling showDocument again, reading the name, description and title back from the
 * result's content type, status text and filter fields. openPdf copies the stored PDF to a
 * timestamped file in the app's downloads folder and starts an editing activity for it through a
 * FileProvider URI.
 */
package com.ellaza.elecnorprp.framework;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.AttributeSet;

import androidx.core.content.FileProvider;

import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.model.ExtendedTaskParams;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class IpkPdfDocumentPreview extends IpkImageView implements ResultListener {

    String pdfName;

    Context hostContext;

    /**
     * Set true when the PDF is found stored or a DRIVE_DOWNLOAD result arrives, and false when
     * showing a result throws.
     */
    boolean descargado = false;

    /**
     * True from the moment requestDownload starts a download until onResult handles a result with
     * either action.
     */
    private boolean downloading=false;

    public IpkPdfDocumentPreview(Context c, AttributeSet a) {
        super(c, a);
    }


    @Override
    public void onResult(TaskParams result) {

        // Results with any other action are ignored, and the downloading flag stays as it was.
        if (result.getAction().equals("DRIVE_DOWNLOAD") || result.getAction().equals("PULL_DOCUMENTO")) {

            try {
                if (result.getAction().equals("DRIVE_DOWNLOAD")) {
                    this.setDescargado(true);
                }
                // The task fields are reused here: the content type carries the PDF name, the
                // status text carries the description and the filter carries the title, matching
                // how showDocument and requestDownload fill them.
                this.showDocument(result.getContentType(), result.getStatusText(), result.getFilter(), this.getContext());

            } catch (Exception e) {
                this.setDescargado(false);
                AppUtils.logAndToastError(e, this.getContext());

            }

            downloading=false;


        }

    }


    public void showDocument(String pdfName, String description, String fileTitle, Context c) {

        this.pdfName = pdfName;
        this.hostContext = c;

        if (AppUtils.fileExistsInternal(pdfName, this.getContext())) {

            //Si ya está descargado el pdf en local muestro su imagen de previsualización

            this.setDescargado(true);

            // Example: report.PDF gives tmb_report.png, while a name without a .pdf or .PDF ending
            // keeps its own extension after the tmb_ prefix.
            String imageName = ("tmb_" + pdfName).replace(".pdf", ".png").replace(".PDF", ".png");
            boolean imageExists = AppUtils.fileExistsInternal(imageName, this.getContext());
            //Si existe su tmb lo muestro en el imageView
            if (imageExists) {

                byte[] data = AppUtils.readFileBytes(imageName, this.getContext());
                setImageBitArray(data);
            } else { //Si no existe el tmb lo genero y lo muestro

                // The rendered preview goes through setImageBitmap, which also updates imageLoaded
                // and the saved background.
                Bitmap previsualizacion = AppUtils.renderPdfThumbnail(this.getContext(), pdfName);
                this.setImageBitmap(previsualizacion);

            }

        } else {

            //Lanzar la descarga

            TaskParams tpPDFDownload = new TaskParams();
            tpPDFDownload.setStatusText(description);
            // Example: report.pdf becomes the parameter report.
            tpPDFDownload.setParameter(pdfName.replace(".pdf", ""));
            tpPDFDownload.setFilter(fileTitle);
            tpPDFDownload.setContentType(pdfName);
            tpPDFDownload.setContext(c);
            tpPDFDownload.setPayload(this);
            // The action comes from a string resource, while onResult compares against the literal
            // PULL_DOCUMENTO, so the two must stay equal.
            tpPDFDownload.setAction(this.getContext().getString(R.string.PULL_DOCUMENTO));

            // This view is passed as the task's payload, and onResult is this class's
            // ResultListener method.
            AppUtils.runAsyncTask(tpPDFDownload);

        }
    }


    public void requestDownload(String pdfName, String driveId, String description, String fileTitle, Context c) {
        // Si no existe en local
        if (!AppUtils.fileExistsInternal(pdfName, this.getContext())) {


                // Set before the task starts, so it reads true while the download is pending. It
                // is left untouched when the file is already stored.
                downloading=true;

            TaskParams tDriveDownload = new ExtendedTaskParams();
            // c must be a DrawerActivity, or this cast throws ClassCastException.
            tDriveDownload.setProgressBar(((DrawerActivity)c).getProgressBar());
            tDriveDownload.setContext(this.getContext());
            tDriveDownload.setPayload(this);
            tDriveDownload.setUrl(AppUtils.getGoogleMapsApiKey(this.getContext()));
            tDriveDownload.setFileName(driveId);
            tDriveDownload.setTitle("application/pdf");
            tDriveDownload.setStatusText(description);
            tDriveDownload.setFilter(fileTitle);
            tDriveDownload.setContentType(pdfName);
            tDriveDownload.setTag(pdfName);
            tDriveDownload.setAction("DRIVE_DOWNLOAD");
            tDriveDownload.setCancelled(true);
            AppUtils.runTask(tDriveDownload);



        }

    }

    public void openPdf(String pdfName, Context context) {

        try {
            // Example: a.pdf becomes tmp_ followed by the current time in yyyyMMddHHmmss form, an
            // underscore and a.pdf, so each open gets its own copy.
            String tmpName = "tmp_" + new SimpleDateFormat("yyyyMMddHHmmss_").format(Calendar.getInstance().getTime()) + pdfName;
            // The copy goes into the app-specific downloads directory, the same folder the
            // FileProvider URI points to. getCanonicalPath can throw IOException, which is caught
            // below.
            AppUtils.copyStoredFileTo(pdfName, tmpName, context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getCanonicalPath(), this.getContext());
            /*Obtener uri apuntando al pdf*/
            Uri uri = FileProvider.getUriForFile(this.getContext(), this.getContext().getPackageName() + ".provider",
                    new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), tmpName));

            /*Configurar intent */
            Intent intent = new Intent();
            // ACTION_EDIT with read and write grants lets the receiving app open and change the
            // temporary copy through the content URI.
            intent.setDataAndType(uri, "application/pdf");
            intent.setAction(Intent.ACTION_EDIT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // After the write grant, the URI and both file names are stored as extras on the
            // DrawerActivity's own intent, and the editor is then started for REQUEST_VIEW_PDF.
            // context must be a DrawerActivity, or the cast throws.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);


            /*Guardar el tmp*/
            ((DrawerActivity) context).getIntent().putExtra("URI_PATH", uri.toString());
            ((DrawerActivity) context).getIntent().putExtra("PDF", pdfName);
            ((DrawerActivity) context).getIntent().putExtra("PDF_TMP", tmpName);

            ((DrawerActivity) context).startActivityForResult(intent, RequestCodes.REQUEST_VIEW_PDF);

        } catch (IOException e) {
            // Only IOException is caught here; it is logged and shown as a toast.
            AppUtils.logAndToastError(e, this.getContext());
        }


    }


    public void setDescargado(boolean previsualizacion) {
        this.descargado = previsualizacion;
    }
}
