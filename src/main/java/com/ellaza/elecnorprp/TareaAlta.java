/*
 * Form that adds or edits a task name. It takes an optional Entity from the ENTIDAD extra and, on
 * a save with a non-empty name, stores the name under Tarea and returns the entity with RESULT_OK.
 */
package com.ellaza.elecnorprp;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.model.Entity;

public class TareaAlta extends AppCompatActivity
{

	EditText tareaInput;
	FloatingActionButton fab;
	Entity entidad;

	/**
	 * An empty name only shows a field error and keeps the screen open.
	 */
	private void setupListeners()
	{

		//FAB GUARDAR
		if (fab != null)
		{
			fab.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{

					String sNombre = tareaInput.getText().toString();

					if (TextUtils.isEmpty(sNombre))
					{
						tareaInput.setError(getString(R.string.campo_vacio));
					}
					else
					{
						tareaInput.setError(null);
						if (entidad == null)
						{
							entidad = new Entity();
						}
						entidad.put("Tarea", tareaInput.getText().toString());

						// The incoming intent is reused as the result, so any other extras the
						// caller sent come back unchanged.
						getIntent().putExtra("ENTIDAD", entidad);

						setResult(Activity.RESULT_OK, getIntent());
						finish();
					}
				}
			});
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tarea_alta);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		//referenciar controles
		tareaInput = (EditText) findViewById(R.id.txtTarea);
		// Null when the caller sends no entity, in which case a new one is created on save.
		entidad = (Entity) getIntent().getSerializableExtra("ENTIDAD");

		//FAB
		fab = (FloatingActionButton) findViewById(R.id.fab);

		setupListeners();
	}
}
