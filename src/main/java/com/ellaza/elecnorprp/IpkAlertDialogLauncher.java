/*
 * Runs as a hidden activity whose only job is to show an update prompt, chosen by the
 * "ALERT_DIALOG" extra. One variant starts ApkUpdater with the UPDATE_PATH extra; the other opens
 * the app's store listing. Every way the dialog can close calls finish, and onStop does too, so
 * the activity never stays on screen without its dialog. If the extra matches neither variant, no
 * dialog is shown and the activity ends at onStop.
 */
package com.ellaza.elecnorprp;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.ellaza.elecnorprp.framework.DrawerActivity;
import com.ellaza.elecnorprp.utils.ApkUpdater;

public class IpkAlertDialogLauncher extends DrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hides the activity's own window so that only the dialog is visible.
		setVisible(false);

		if (getIntent().getStringExtra("ALERT_DIALOG").equals(getString(R.string.UPDATE_DIALOG))) {
			new AlertDialog.Builder(this).setTitle(getString(R.string.app_name) + " - "
							+ getString(R.string.actualizacion_disponible))
							.setMessage(R.string.aceptar_para_actualizar)
							.setPositiveButton(R.string.actualizar, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(getApplicationContext(), ApkUpdater.class);
									// ApkUpdater receives the update location under the key
									// "path".
									intent.putExtra("path", getIntent().getStringExtra("UPDATE_PATH"));
									startActivity(intent);
									finish();
								}
							}).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							}).setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									// Dismiss also fires after the button handlers have run, so
									// the activity ends however the dialog is closed.
									finish();
								}
							}).show();
		} else if (getIntent().getStringExtra("ALERT_DIALOG").equals(super.getString(R.string.GOOGLE_PLAY_UPDATE_DIALOG))) {
			new AlertDialog.Builder(this).setTitle(getString(R.string.app_name) + " - "
							+ getString(R.string.actualizacion_disponible))
							.setMessage(R.string.aceptar_para_actualizar)
							.setPositiveButton(R.string.actualizar, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Falls back to the web store when no market app is installed
									try {
										// The market scheme needs a store app to handle it.
										// Without one it throws ActivityNotFoundException, and the
										// same listing is opened in a browser instead.
										startActivity(new Intent(Intent.ACTION_VIEW, Uri
												.parse("market://details?id=" + getPackageName())));
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("https://play.google.com/store/apps/details?id="
														+ getPackageName())));
									}
									finish();
								}
							}).setNegativeButton(R.string.cancelar, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							}).setOnCancelListener(new DialogInterface.OnCancelListener() {

								@Override
								public void onCancel(DialogInterface dialog) {
									finish();
								}
							}).setOnDismissListener(new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(DialogInterface dialog) {
									finish();
								}
							}).show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends it, so this invisible host is not left behind in the back stack.
		finish();
	}
}
