/*
 * Shows a settings screen whose four check boxes mirror boolean values held by MyPreferences,
 * along with the app version name and the stored e-mail ID. init loads each value into its box,
 * and the Done button writes every box state back before closing the screen. Nothing is saved
 * unless Done is pressed.
 */
package com.torteno;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.torteno.updatedDesign.BaseActivity;

public class Setting extends BaseActivity {

	/**
	 * Each box maps one-to-one to a MyPreferences getter/setter pair, read in init and written in
	 * the Done handler.
	 */
	CheckBox list_order_checkBox,last_use_checkBox,allow_threeG_checkBox,allow_twentyfour_checkBox;
	TextView version_txt,email_id_txt;
	Button doneButton;
	MyPreferences myPreferences;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_tab);
		myPreferences=new MyPreferences(this);
		init();
	}

	private void init() {

		last_use_checkBox=findViewById(R.id.lastUseCheckBox);
		list_order_checkBox =findViewById(R.id.listOrderCheckBox);
		allow_threeG_checkBox=findViewById(R.id.allowThreeGCheckBox);
		allow_twentyfour_checkBox=findViewById(R.id.allowTwentyfourCheckBox);
		version_txt=findViewById(R.id.versiontxt);
		email_id_txt=findViewById(R.id.email_id_txt);
		doneButton =findViewById(R.id.done_button);
		
		// Both labels are filled inside the same try, so if the package lookup fails, the e-mail
		// label is also left unset.
		try {
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
		    String version = pInfo.versionName;
		    version_txt.setText("Version "+version);
		    String emailID = myPreferences.getEmailID();
		    email_id_txt.setText("Current User : "+emailID);
		} catch (PackageManager.NameNotFoundException e) {}
		
		
		
		// Each of the four blocks copies one stored flag into its box; together they give the
		// screen its starting state.
		if(myPreferences.getLIST_ORDER()==true)
		{
			list_order_checkBox.setChecked(true);
		}
		else
		{
			list_order_checkBox.setChecked(false);
		}

		if(myPreferences.getLAST_USE()==true)
		{
			last_use_checkBox.setChecked(true);
		}
		else
		{
			last_use_checkBox.setChecked(false);
		}
		
		if(myPreferences.getRESTRICT_MOBILEDATA()==true)
		{
			allow_threeG_checkBox.setChecked(true);
		}
		else
		{
			allow_threeG_checkBox.setChecked(false);
		}	
		
		if(myPreferences.getTWENTYFOUR_HOUR()==true)
		{
			allow_twentyfour_checkBox.setChecked(true);
		}
		else
		{
			allow_twentyfour_checkBox.setChecked(false);
		}	
		
	
		// Reads the boxes at click time, so toggling without pressing Done leaves the stored
		// values unchanged.
		doneButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(list_order_checkBox.isChecked()){
					myPreferences.setLIST_ORDER(true);
				}
				else{
					myPreferences.setLIST_ORDER(false);
				}
				if(last_use_checkBox.isChecked()){
					myPreferences.setLAST_USE(true);
				}
				else{
					myPreferences.setLAST_USE(false);
				}
				if(allow_threeG_checkBox.isChecked()){
					myPreferences.setRESTRICT_MOBILEDATA(true);
				}
				else{
					myPreferences.setRESTRICT_MOBILEDATA(false);
				}
				if(allow_twentyfour_checkBox.isChecked()){
					myPreferences.setTWENTYFOUR_HOUR(true);
				}
				else{
					myPreferences.setTWENTYFOUR_HOUR(false);
				}
				// Finishing only after all four setters have run means the caller never resumes
				// with partly saved settings.
				Setting.this.finish();
			}
		});
		
		
	}

	

}
