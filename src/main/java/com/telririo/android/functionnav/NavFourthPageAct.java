/*
 * Tour page whose back button finishes it; NavGroupAct adds it after the sixth page, at screen
 * index 4.
 */
package com.telririo.android.functionnav;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.telririo.android.R;

public class NavFourthPageAct extends Activity{
	private Button backBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nav_4_page);
		
		backBtn = (Button)findViewById(R.id.back_btn);
		// The button shows only when pageCount is exactly 5; at any other count it is GONE and
		// takes no space.
		if(ScrollLayout.pageCount == 5){
			backBtn.setVisibility(View.VISIBLE);
		}else{
			backBtn.setVisibility(View.GONE);
		}
		
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NavFourthPageAct.this.finish();
			}
		});
	}
}
