/*
 * Lets the user pick one of two note sort orders, marked by a check image. Tapping a row only
 * moves the check. The choice reaches the caller only when the back view is clicked, as a
 * "sortType" string with result code 2, so leaving any other way returns no choice.
 */
package com.telririo.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telririo.utils.InfoConstants;

/**
 * 
 *	Note的排序列表页面
 */
public class MyNoteSortActivity extends Activity {
	private TextView mySort_back;
	private RelativeLayout rl1 = null;
	private RelativeLayout rl2 = null;
	private ImageView selectImg1 = null;
	private ImageView selectImg2 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mynote_sort_layout);
		mySort_back = (TextView) findViewById(R.id.mynote_sort_back);
		rl1 = (RelativeLayout) findViewById(R.id.rl_1);
		rl2 = (RelativeLayout) findViewById(R.id.rl_2);
		selectImg1 = (ImageView) findViewById(R.id.sort_img_1);
		selectImg2 = (ImageView) findViewById(R.id.sort_img_2);
		
		// Preselects from the shared whichOrder; any other value leaves both images as the layout
		// sets them.
		switch(InfoConstants.whichOrder){
		case 1:
			selectImg1.setVisibility(View.VISIBLE);
			selectImg2.setVisibility(View.INVISIBLE);
			break;
		case 2:
			selectImg2.setVisibility(View.VISIBLE);
			selectImg1.setVisibility(View.INVISIBLE);
			break;
		}
		
		mySort_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The result is "1" or "2" according to which check is visible, and "3" when
				// neither is visible.
				if(selectImg1.getVisibility() == View.VISIBLE){
					intent.putExtra("sortType", "1");
				}else if(selectImg2.getVisibility() == View.VISIBLE){
					intent.putExtra("sortType", "2");
				}else{
					intent.putExtra("sortType", "3");
				}
				
				MyNoteSortActivity.this.setResult(2, intent);
				MyNoteSortActivity.this.finish();
			}
		});

		// The rows are exclusive: selecting one hides the other row's check, so at most one is
		// visible once a row has been tapped.
		rl1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImg1.setVisibility(View.VISIBLE);
				selectImg2.setVisibility(View.INVISIBLE);

			}
		});

		rl2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				selectImg2.setVisibility(View.VISIBLE);
				selectImg1.setVisibility(View.INVISIBLE);
			}
		});

	}
}
