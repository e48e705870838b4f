/*
 * Lets the user pick a calendar date and returns it as text. onCreate reads FECHA, FORMATO and
 * FECHA_MAXIMA and splits the date according to the format into day, month and year. Those values
 * initialise the DatePicker, and an optional maximum date is applied. The button rebuilds a string
 * in the same format and returns it in the FECHA extra of the starting intent.
 */
package com.ellaza.elecnorprp.framework;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ellaza.elecnorprp.R;
import com.ellaza.elecnorprp.utils.AppUtils;

import java.util.Calendar;
import java.util.Locale;

public class date_picker extends DrawerActivity {

	private DatePicker datePicker;
	
	private String date = "";
	private String format = "";
	private String day = "";
	private String month = "";
	private String year = "";
	
	private String maxDate = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_date_picker);
		
		setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
		
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		
		date = this.getIntent().getStringExtra("FECHA");
		format = this.getIntent().getStringExtra("FORMATO");
		
		maxDate = this.getIntent().getStringExtra("FECHA_MAXIMA");
		
		// A missing format falls back to dd/MM/yyyy, and a missing or empty date becomes today's
		// date in that format.
		if( format == null ){
			format = "dd/MM/yyyy";
		}
		
		if( AppUtils.isNullOrEmpty(date) ){
			date = AppUtils.formatCurrentDate(format);
		}
		
		if( date.length() > 0 ){
			
			// Only four layouts are parsed; with any other format, day, month and year stay empty,
			// parseInt throws, and the catch logs it, leaving the picker on its default date.
			if( format.equals("dd/MM/yyyy") ){
				day = date.split("/")[0];
				month = date.split("/")[1];
				year = date.split("/")[2];
			}

			if( format.equals("dd-MM-yyyy") ){
				day = date.split("-")[0];
				month = date.split("-")[1];
				year = date.split("-")[2];
			}
			
			if( format.equals("yyyy-MM-dd") ){
				day = date.split("-")[2];
				month = date.split("-")[1];
				year = date.split("-")[0];
			}
			
			if( format.equals("yyyy/MM/dd") ){
				day = date.split("/")[2];
				month = date.split("/")[1];
				year = date.split("/")[0];
			}
				
			try{
				
				if( !AppUtils.isNullOrEmpty( maxDate ) ){
					Calendar calendar = Calendar.getInstance(Locale.GERMAN);
					// FECHA_MAXIMA is always read as year/month/day separated by slashes, whatever
					// FORMATO is; Calendar months are zero-based, so a month part of 03 becomes
					// index 2.
					calendar.set(Integer.parseInt(maxDate.split("/")[0]), Integer.parseInt(maxDate.split("/")[1]) - 1, Integer.parseInt(maxDate.split("/")[2]));
					datePicker.setMaxDate(calendar.getTimeInMillis());
				}
				
				datePicker.init(Integer.parseInt(year), Integer.parseInt(month) - 1, Integer.parseInt(day), null);
			} catch( NumberFormatException e ) {
				AppUtils.logException(e, date_picker.this);
			}
		}
		
		FloatingActionButton button = (FloatingActionButton)findViewById(R.id.fab);
		button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				month = String.valueOf(datePicker.getMonth()+1);
				day = String.valueOf(datePicker.getDayOfMonth());
				year = String.valueOf(datePicker.getYear());
				
				// Pads to two digits, e.g. day 5 becomes "05"; the dd, MM and yyyy tokens of the
				// format are then replaced in that order, so the result keeps the caller's layout.
				month = month.length() == 2 ? month : "0" + month;
				day = day.length() == 2 ? day : "0" + day;
				
				date = format.replace("dd", day);
				date = date.replace("MM", month);
				date = date.replace("yyyy", year);
				
							
				date_picker.this.getIntent().putExtra("FECHA", date);
				date_picker.this.setResult(Activity.RESULT_OK, date_picker.this.getIntent());
				date_picker.this.finish();
			}
		});
	}
	
}
