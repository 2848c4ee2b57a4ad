/*
 * Shows a menu of twelve help entries, and tapping one opens Activity_AppDescription with that
 * entry's HTML path in the "fileName" extra. setUIControl registers the activity itself as the
 * click listener on all twelve TextViews. onClick maps the clicked view's id to one of the path
 * constants, and startAppDescriptionActivity builds and sends the Intent.
 */
package info.plus.dental.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import info.plus.dental.R;

public class Activity_Help extends Activity_Default implements View.OnClickListener{
	/**
	 * Entry N maps to "/N.html". Only this path is sent; nothing in this class adds a host or
	 * directory to it.
	 */
	private final String help_1 = "/1.html";
	private final String help_2 = "/2.html";
	private final String help_3 = "/3.html";
	private final String help_4 = "/4.html";
	private final String help_5 = "/5.html";
	private final String help_6 = "/6.html";
	private final String help_7 = "/7.html";
	private final String help_8 = "/8.html";
	private final String help_9 = "/9.html";
	private final String help_10 = "/10.html";
	private final String help_11 = "/11.html";
	private final String help_12 = "/12.html";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		setUIControl();
	}
	
	private void setUIControl() {
		TextView tmp_textView1 = (TextView)findViewById(R.id.activity_help_textView_1);
		TextView tmp_textView2 = (TextView)findViewById(R.id.activity_help_textView_2);
		TextView tmp_textView3 = (TextView)findViewById(R.id.activity_help_textView_3);
		TextView tmp_textView4 = (TextView)findViewById(R.id.activity_help_textView_4);
		TextView tmp_textView5 = (TextView)findViewById(R.id.activity_help_textView_5);
		TextView tmp_textView6 = (TextView)findViewById(R.id.activity_help_textView_6);
		TextView tmp_textView7 = (TextView)findViewById(R.id.activity_help_textView_7);
		TextView tmp_textView8 = (TextView)findViewById(R.id.activity_help_textView_8);
		TextView tmp_textView9 = (TextView)findViewById(R.id.activity_help_textView_9);
		TextView tmp_textView10 = (TextView)findViewById(R.id.activity_help_textView_10);
		TextView tmp_textView11 = (TextView)findViewById(R.id.activity_help_textView_11);
		TextView tmp_textView12 = (TextView)findViewById(R.id.activity_help_textView_12);
	
		// All twelve views share this one listener, so onClick must tell them apart by view id.
		tmp_textView1.setOnClickListener(this);
		tmp_textView2.setOnClickListener(this);
		tmp_textView3.setOnClickListener(this);
		tmp_textView4.setOnClickListener(this);
		tmp_textView5.setOnClickListener(this);
		tmp_textView6.setOnClickListener(this);
		tmp_textView7.setOnClickListener(this);
		tmp_textView8.setOnClickListener(this);
		tmp_textView9.setOnClickListener(this);
		tmp_textView10.setOnClickListener(this);
		tmp_textView11.setOnClickListener(this);
		tmp_textView12.setOnClickListener(this);
	}
	
	private void startAppDescriptionActivity(String p_fileName){
		Intent tmp_intent = new Intent(this, Activity_AppDescription.class);
		// If an Activity_AppDescription is already at the top of the task,
		// FLAG_ACTIVITY_SINGLE_TOP hands it the new intent through onNewIntent instead of stacking
		// a second instance.
		tmp_intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		tmp_intent.putExtra("fileName", p_fileName);
		startActivity(tmp_intent);
	}
	
	@Override
	public void onClick(View p_view) {
		if(p_view.getId() == R.id.activity_help_textView_1){
			startAppDescriptionActivity(help_1);
			
		}else if(p_view.getId() == R.id.activity_help_textView_2){
			startAppDescriptionActivity(help_2);
		
		}else if(p_view.getId() == R.id.activity_help_textView_3){
			startAppDescriptionActivity(help_3);
			
		}else if(p_view.getId() == R.id.activity_help_textView_4){
			startAppDescriptionActivity(help_4);
		
		}else if(p_view.getId() == R.id.activity_help_textView_5){
			startAppDescriptionActivity(help_5);
			
		}else if(p_view.getId() == R.id.activity_help_textView_6){
			startAppDescriptionActivity(help_6);
		
		}else if(p_view.getId() == R.id.activity_help_textView_7){
			startAppDescriptionActivity(help_7);
			
		}else if(p_view.getId() == R.id.activity_help_textView_8){
			startAppDescriptionActivity(help_8);
		
		}else if(p_view.getId() == R.id.activity_help_textView_9){
			startAppDescriptionActivity(help_9);
			
		}else if(p_view.getId() == R.id.activity_help_textView_10){
			startAppDescriptionActivity(help_10);
		
		}else if(p_view.getId() == R.id.activity_help_textView_11){
			startAppDescriptionActivity(help_11);
			
		}else if(p_view.getId() == R.id.activity_help_textView_12){
			startAppDescriptionActivity(help_12);
		}
	}
}
