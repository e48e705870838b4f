/*
 * Collects a line of text, typed or dictated, and returns it to the caller. onCreate reads the
 * OBLIGATORIO, HINT, TEXTO and TITULO extras, creates a SpeechRecognizer and binds the buttons.
 * The listen button starts recognition, and each result is appended to the field in upper case. OK
 * returns the text in the TEXTO extra unless the field is required and empty. Cancel and every
 * other call to finish report resultCode, which starts as RESULT_CANCELED, and onDestroy releases
 * the recognizer.
 */
package com.ellaza.elecnorprp.framework;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.utils.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class TextPicker extends DrawerActivity {

	EditText textField;
	
	
	FloatingActionButton okButton;
	FloatingActionButton cancelButton;
	FloatingActionButton listenButton;
	SpeechRecognizer recognizer;
	
	boolean required = false;
	/**
	 * Kept in a field so that finish() reports it whichever path closes the activity.
	 */
	int resultCode = Activity.RESULT_CANCELED;

	private void bindButtons() {
		if (listenButton != null) {
			this.listenButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					startListening();
				}
			});
		}
		if (okButton != null) {
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// When required and empty, an error built from the hint is shown and the
					// activity stays open; with no HINT extra the hint is empty, so the message is
					// a space followed by the es_obligatorio text.
					if( AppUtils.isNullOrEmpty(textField.getText()) && required ){
						textField.setError(textField.getHint().toString() + " " + getString(R.string.es_obligatorio));
					}else{
						// The result is placed on the starting intent itself, so any other extras
						// the caller put there are returned as well.
						TextPicker.this.getIntent().putExtra("TEXTO", textField.getText().toString());
						resultCode = RESULT_OK;
						TextPicker.this.setResult(RESULT_OK, getIntent());
						finish();
					}
				}
			});
		}
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					resultCode = TextPicker.this.RESULT_CANCELED;
					setResult(RESULT_CANCELED, getIntent());
					finish();
				}
			});
		}
	}

	
	
	private void initSpeechRecognizer() {
		
		recognizer = SpeechRecognizer.createSpeechRecognizer(this);
		
		recognizer.setRecognitionListener(new RecognitionListener() {

			@Override
			public void onBeginningOfSpeech() {
			}

			@Override
			public void onReadyForSpeech(Bundle arg0) {
				// Tells the user to speak once the recognizer is ready, using the error snackbar
				// helper.
				AppUtils.showErrorSnackbar(listenButton, TextPicker.this.getString(R.string.hable_ahora));
			}

			@Override
			public void onRmsChanged(float rmsdB) {
			}

			@Override
			public void onEndOfSpeech() {
			}

			@Override
			public void onPartialResults(Bundle arg0) {
			}

			@Override
			public void onEvent(int eventType, Bundle params) {
			}

			@Override
			public void onResults(Bundle results) {
				// Only the first match is used: it is upper-cased and joined to any existing text
				// with one space, e.g. "CALLE" plus "mayor" gives "CALLE MAYOR".
				ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
				if (textField != null) {
					String campo = textField.getText().toString();
					textField.setText(campo + (AppUtils.isNullOrEmpty(campo) ? "" : " ") + matches.get(0).toUpperCase());
				}
			}

			@Override
			public void onError(int error) {
			}

			@Override
			public void onBufferReceived(byte[] buffer) {
			}
		});
	}

	@Override
	public void finish() {
		// Replaces any earlier setResult with resultCode, so the OK path sets resultCode before it
		// calls finish.
		setResult(resultCode, getIntent());
		super.finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_text_picker);

		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		
		okButton = (FloatingActionButton) findViewById(R.id.fab_ok);

		cancelButton = (FloatingActionButton) findViewById(R.id.fab_cancel);

		listenButton = (FloatingActionButton) findViewById(R.id.fab_listen);

		textField = (EditText) findViewById(R.id.txtTexto);
		
		// Defaults to required when the caller does not send the extra.
		required = getIntent().getBooleanExtra("OBLIGATORIO", true);
		
		
		if(!AppUtils.isNullOrEmpty(getIntent().getStringExtra("HINT"))){
			textField.setHint(getIntent().getStringExtra("HINT"));
		} else {
			textField.setHint("");
		}
		
		if(!AppUtils.isNullOrEmpty(getIntent().getStringExtra("TEXTO"))){
			textField.setText(getIntent().getStringExtra("TEXTO"));
		}
		
		this.setTitle(getIntent().getStringExtra("TITULO"));
		
		initSpeechRecognizer();
		bindButtons();
	}



	@Override
	protected void onDestroy() {
		// Frees the recognizer; nulling the field turns later startListening calls into no-ops.
		if (recognizer != null) {
			recognizer.destroy();
			recognizer = null;
		}
		super.onDestroy();
	}

	public void startListening() {
		if (recognizer != null) {
			// Free-form language model in the device's default locale; results arrive through the
			// listener set in initSpeechRecognizer.
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault());
			recognizer.startListening(intent);
		}
	}

}
