/*
 * Lets the user pick an hour and minute on a 24-hour TimePicker and returns them as HH:mm in the
 * HORA extra. onCreate seeds the picker from HORA or the current time, using the API 23 setters or
 * the older ones. The button reads the time back and pads it. When FECHA_HORA_MAX is given, the
 * button refuses any time that is later than that limit on the reference date.
 */
package com.ellaza.elecnorprp.framework;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TimePicker;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.utils.AppUtils;

public class time_picker extends DrawerActivity {

	TimePicker timePicker;
	String time = "12:00";
	String hour = "12";
	String minute = "12";
	String maxDateTime = "";
	String referenceDate = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_time_picker);

		// dos versiones de time picker segun versiones de android
		timePicker = (TimePicker) findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		
		
		time = this.getIntent().getStringExtra("HORA");
		referenceDate = this.getIntent().getStringExtra("FECHA_REFERENCIA");
		
		maxDateTime = this.getIntent().getStringExtra("FECHA_HORA_MAX");
		
		if( AppUtils.isNullOrEmpty(time) ){
			time = AppUtils.getCurrentTimeHourMinute();
		}
		
		// HORA must hold the hour and minute separated by a colon, e.g. "08:30" gives 8 and 30.
		hour = time.split(":")[0];
		minute = time.split(":")[1];
		
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			timePicker.setHour(Integer.parseInt(hour));
			timePicker.setMinute(Integer.parseInt(minute));
		}
		else {
			timePicker.setCurrentHour(Integer.parseInt(hour));
			timePicker.setCurrentMinute(Integer.parseInt(minute));
		}
		
		FloatingActionButton button = (FloatingActionButton) findViewById(R.id.fab);
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					hour = String.valueOf(timePicker.getHour());
					minute = String.valueOf(timePicker.getMinute());
				}
				else {
					hour = String.valueOf(timePicker.getCurrentHour());
					minute = String.valueOf(timePicker.getCurrentMinute());
				}

				// Pads single digits, e.g. 9 and 5 become "09:05".
				hour = hour.length() == 1 ? "0" + hour : hour;
				minute = minute.length() == 1 ? "0" + minute : minute;

				time = hour + ":" + minute;
				
				if( !AppUtils.isNullOrEmpty(maxDateTime) ){
					// Both sides are compared as plain numbers. Dashes are stripped from
					// FECHA_REFERENCIA and the colon from the time, e.g. yyyy-MM-dd plus 09:05
					// becomes yyyyMMdd0905. Slashes, colons and spaces are stripped from the
					// maximum, so both strings must list their fields in the same order.
					if( Long.parseLong(referenceDate.replace("-", "") + time.replace(":", "")) > Long.parseLong(maxDateTime.replace("/", "").replace(":", "").replace(" ", "")) ){
						// A time past the limit keeps the activity open with a message, with a
						// cancelled result preset in case the user leaves.
						time_picker.this.setResult(Activity.RESULT_CANCELED, time_picker.this.getIntent());
						AppUtils.showErrorSnackbar(view, time_picker.this.getString(R.string.hora_superior_actual));
					} else {
						time_picker.this.getIntent().putExtra("HORA", time);
						time_picker.this.setResult(Activity.RESULT_OK, time_picker.this.getIntent());
						time_picker.this.finish();
					}
				} else {
					time_picker.this.getIntent().putExtra("HORA", time);
					time_picker.this.setResult(Activity.RESULT_OK, time_picker.this.getIntent());
					time_picker.this.finish();
				}
			}
		});
	}

}
