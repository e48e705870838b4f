/*
 * Lets a user report an incident by entering a description and a contact phone, with an optional
 * image picked from the gallery. The extra "adjunto" on the activity's own intent holds the
 * attached file name. Picking an image sets it, a long press removes it, and the send preview and
 * the saved row read it. Sending needs a phone number, shows an HTML preview with the image
 * inline, and on confirmation stores a row in the incidents table before calling pushIncidencias.
 * onResult finishes the screen when that push action reports back.
 */
package com.ellaza.elecnorprp;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.framework.IpkLinearLayout;
import com.ellaza.elecnorprp.model.Entity;
import com.ellaza.elecnorprp.model.TaskParams;
import com.ellaza.elecnorprp.utils.AppUtils;
import com.ellaza.elecnorprp.utils.ImageUtils;
import com.ellaza.elecnorprp.utils.RequestCodes;
import com.ellaza.elecnorprp.utils.UserSession;

import java.io.File;
import java.io.IOException;

public class Incidencia extends DrawerActivity {
	FloatingActionButton fabSend;
	FloatingActionButton fabAttach;
	TextView attachmentLabel;
	EditText phoneInput;
	IpkLinearLayout attachLayout;

	/**
	 * Set to this in onCreate; the listeners use it as their Context, so it is null until then.
	 */
	Context activity = null;

	/**
	 * Opens a picker for any image type and routes the result to onActivityResult under
	 * PICK_IMAGE. On API 21 and later it also creates a temp JPEG in the app's pictures directory
	 * and passes its FileProvider URI as EXTRA_OUTPUT. If creating that file fails, the error is
	 * reported and the picker still opens without an output URI.
	 */
	private void attachPhoto() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");

		AppUtils.getTimestamp();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
				if (!dir.exists()) {
					dir.mkdirs();
				}
				File photo = File.createTempFile("Foto", ".jpeg", dir);
				// The authority is the package name plus ".provider" and has to match the
				// FileProvider authority the app declares, or getUriForFile throws.
				Uri photoURI = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", photo);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				((DrawerActivity) activity).setFotoUri(photoURI);
			} catch (IOException e) {
				AppUtils.logAndToastError(e, activity);
			}
		}

		((DrawerActivity) activity).startActivityForResult(intent, RequestCodes.PICK_IMAGE);
	}

	private void setUpListeners() {
		attachLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attachPhoto();
			}
		});

		// Long press offers to remove the current attachment
		attachLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The long press is only consumed when there is an attachment to remove; otherwise
				// false leaves it unhandled.
				if (getIntent().getStringExtra("adjunto") != null) {
					new AlertDialog.Builder(activity).setTitle(R.string.archivo_adjunto)
									.setMessage(R.string.preg_eliminar_archivo_adjunto)
									.setPositiveButton(R.string.aceptar, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Checked again because the extra can change between showing the
								// dialog and confirming it.
								if (getIntent().getStringExtra("adjunto") != null) {
									// deleteFile resolves the name against the app's private files
									// directory. Removing the extra afterwards makes the preview
									// and the saved row treat the report as having no attachment.
									activity.deleteFile(getIntent().getStringExtra("adjunto"));
									attachmentLabel.setText("");
									getIntent().removeExtra("adjunto");
								}
							}
						}).setNegativeButton(R.string.cancelar, null).show();
					return true;
				}
				return false;
			}
		});

		fabAttach.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				attachPhoto();
			}
		});

		fabSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The phone is the only required field; an empty description still goes through.
				if (AppUtils.isNullOrEmpty(phoneInput.getText().toString())) {
					phoneInput.setError(getString(R.string.introduzca_numero_telefono));
				} else {
					phoneInput.setError(null);
					String fileName = getIntent().getStringExtra("adjunto");
					String message = null;
					// Newlines become <br> because Html.fromHtml collapses plain line breaks, so
					// "a\nb" becomes "a<br>b" and still shows on two lines.
					if (!AppUtils.isNullOrEmpty(fileName)) {
						message = String.format(getString(R.string.contenido_incidencia_con_adjunto),
								((EditText) findViewById(R.id.txtDescripcion)).getText().toString()
										.replace("\n", "<br>"), fileName);
					} else {
						message = String.format(getString(R.string.contenido_incidencia_sin_adjunto),
								((EditText) findViewById(R.id.txtDescripcion)).getText().toString()
										.replace("\n", "<br>"));
					}

					new AlertDialog.Builder(activity).setTitle(R.string.reportar_incidencia)
									.setMessage(Html.fromHtml(message, new Html.ImageGetter() {

								// Loads the attached image, at most half the screen width wide
								@Override
								public Drawable getDrawable(String source) {
									// Decodes the file named in the img tag from the app's files
									// directory and caps its width at half the screen width,
									// keeping the aspect ratio. For example, on a 1080 px screen
									// an 800x600 image gets bounds 540x405, while a 400x300 image
									// keeps 400x300. On OutOfMemoryError it returns whatever was
									// built before the error, which is null if decoding failed.
									Drawable d = null;
									try {
										Bitmap b = ImageUtils.decodeFile(
												activity.getFileStreamPath(source), activity);
										d = new BitmapDrawable(activity.getResources(), b);
										Display display = ((WindowManager) activity.getSystemService(
												Context.WINDOW_SERVICE)).getDefaultDisplay();
										DisplayMetrics dMetrics = new DisplayMetrics();
										display.getMetrics(dMetrics);
										int maxWidth = Math.round(dMetrics.widthPixels / 2);
										if (d.getIntrinsicWidth() <= maxWidth) {
											maxWidth = d.getIntrinsicWidth();
										}
										d.setBounds(
												0,
												0,
												maxWidth,
												Math.round(maxWidth * d.getIntrinsicHeight()
														/ d.getIntrinsicWidth()));
									} catch (OutOfMemoryError e) {
										e.printStackTrace();
									}
									return d;
								}
							}, null)).setPositiveButton(R.string.enviar, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// The extra is read again at confirm time, so the row records
									// the attachment that exists at that moment.
									String fileName = getIntent().getStringExtra("adjunto");
									Entity e = new Entity();
									e.put("Descripcion",
											((EditText) findViewById(R.id.txtDescripcion))
													.getText().toString());
									e.put("TfnoContacto", phoneInput.getText().toString());
									e.put("Imei", AppUtils.getAndroidId(activity));
									e.put("VersionApp",
											"202100722 ("
													+ AppUtils.getVersionCode(activity) + ")");
									e.put("VersionAndroid", Build.VERSION.RELEASE + " ("
											+ Build.MANUFACTURER.toUpperCase() + " - "
											+ Build.MODEL + ")");
									e.put("Fecha", AppUtils.getCurrentTimestamp());
									e.put("Login", UserSession.getDni(activity));
									// Takes the next value of the Id column in the incidents
									// table.
									e.put("Id", AppUtils.getNextId(
											getString(R.string.TABLA_INCIDENCIAS_APP), "Id",
											activity));
									e.put("Adjunto", fileName);
									// The row is stored locally first; pushIncidencias then
									// uploads it, and its outcome comes back through onResult.
									AppUtils.saveRowByKeys(activity, e,
											getString(R.string.TABLA_INCIDENCIAS_APP), false);
									pushIncidencias();
								}
							}).setNegativeButton(R.string.cancelar, null).show();
				}
			}
		});
	}

	@Override
	public void onResult(TaskParams tp) {
		super.onResult(tp);
		// The activity finishes after the push even when it has errors; only the success toast
		// depends on there being none.
		if (tp.getAction().equals(getString(R.string.PUSH_INCIDENCIAS))) {
			if (!tp.hasErrors()) {
				AppUtils.logAndToast(getString(R.string.incidencia_registrada), activity);
			}
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent row) {
		super.onActivityResult(requestCode, resultCode, row);
		// Cancelled picks and results without a URI are ignored, so any existing attachment stays
		// as it is.
		if (resultCode == RESULT_OK && requestCode == RequestCodes.PICK_IMAGE && row != null
				&& row.getData() != null) {
			// Names the copy after the current timestamp with a .jpeg suffix; this is the name
			// later used by deleteFile and by the preview.
			String fileName = AppUtils.getTimestamp() + ".jpeg";
			// Set before the copy. A result with no data is ignored above and sets no extra.
			getIntent().putExtra("adjunto", fileName);
			String path = AppUtils.saveImageFile(row.getData(), fileName, this);
			attachmentLabel.setText(getString(R.string.archivo_adjuntado) + ": " + path);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_incidencia);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		activity = this;
		fabSend = (FloatingActionButton) findViewById(R.id.fab);
		fabAttach = (FloatingActionButton) findViewById(R.id.fabAdjuntar);
		attachmentLabel = (TextView) findViewById(R.id.tvAdjunto);
		attachLayout = (IpkLinearLayout) findViewById(R.id.lyAdjunto);
		progressBar = (ProgressBar) findViewById(R.id.pbProgreso);
		phoneInput = (EditText) findViewById(R.id.txtTfnoContacto);
		setUpListeners();

		// Shows the label when the screen is started with an attachment already present in its
		// intent.
		if (getIntent().getStringExtra("adjunto") != null) {
			attachmentLabel.setText(getString(R.string.archivo_adjuntado) + ": "
					+ getIntent().getStringExtra("adjunto"));
		}
	}
}
