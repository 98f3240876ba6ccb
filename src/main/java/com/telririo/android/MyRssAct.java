/*
 * Screen with one switch that stores the "black" flag in the application preferences, on by
 * default. The switch reports changes through OnChanged with the name it was registered under, and
 * the handler commits the new value.
 */
package com.telririo.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;

public class MyRssAct extends Activity implements OnChangedListener{

	private SlipButton blackhorse = null;
	private telriRioApplication iApp;
	private SharedPreferences iPre;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.myrss);
		

		iApp = (telriRioApplication) getApplicationContext();
		iPre = telriRioApplication.iPref;
		
		findViewById(R.id.back_btn).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						MyRssAct.this.finish();
					}
				}
		);	
        blackhorse = (SlipButton) findViewById(R.id.black);
        
        // A missing key reads as true, so the switch starts on until the user turns it off.
        boolean blackHorseOn = iPre.getBoolean("black", true);
        blackhorse.setChecked(blackHorseOn);
        // The name given here is what OnChanged receives back, so it must match the check there.
        blackhorse.SetOnChangedListener("black", this);
        

	}
	 @Override
	  public void OnChanged(String strName, boolean CheckState) {
		  if(strName.equals("black")){
	   // Posts to the handler instead of writing directly: 1 means on and 2 means off.
	   if (CheckState) {
		    handler.sendEmptyMessage(1);
		   System.out.println("open");
	   } else {
		    handler.sendEmptyMessage(2);
		   System.out.println("close");
	   }
	  }
	  }
	 Handler handler = new Handler(){
		 @Override
		public void handleMessage(Message msg) {
			 super.handleMessage(msg);
			 switch(msg.what){
			 	case 1: 
				 	// commit() writes to storage before returning, so the value is saved even if
				 	// the screen closes right after.
				 	SharedPreferences.Editor editor = iPre.edit();
				 	editor.putBoolean("black", true);
				 	editor.commit();
				 	break;
			 	case 2: 
			 		SharedPreferences.Editor editor2 = iPre.edit();
			 		editor2.putBoolean("black", false);
				 	editor2.commit();
			 		break;
			 }
			}
	 };
}
