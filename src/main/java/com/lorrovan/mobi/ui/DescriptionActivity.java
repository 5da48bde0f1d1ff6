/*
 * Shows an introduction text fetched from a server. onCreate loads the layout and wires the views,
 * then either starts getData or, with no network, hides the scroll view and shows the no-network
 * message and a toast. getData downloads on a worker thread, reads the message field of a JSON
 * object and posts the result to handler, so only the main thread touches the views. Any failure
 * is shown the same way as having no network.
 */
package com.lorrovan.mobi.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorrovan.mobi.R;
import com.lorrovan.mobi.module.Messageintro;
import com.ralreria.android.ui.util.AUtils;
import com.ralreria.android.util.NetworkDetector;

import org.json.JSONException;
import org.json.JSONObject;

public class DescriptionActivity extends BaseActivity {
	private TextView intro;
	private ScrollView scroll;
	private TextView nonetwork;
	private String path = "http://intro.example/api.php?o=client_intro";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		  setContentView(R.layout.activity_donate);
		// setupViews must run before the network check, since the offline branch uses scroll and
		// nonetwork.
		setupViews();
		 //判断是否有网
		if (NetworkDetector.detect(this)) {
			
			getData();
			
		} else {
			scroll.setVisibility(View.GONE);
			nonetwork.setVisibility(View.VISIBLE);
			NetworkDetector.showToast(this);
		}
		
		
	}
	@Override
	protected void setupViews() {
		super.setupViews();
		intro = (TextView) findViewById(R.id.content_text);
		nonetwork = (TextView) findViewById(R.id.txt_nonetwork);
		scroll = (ScrollView) findViewById(R.id.scro_discrip);

	    
	    // The title text is hidden; instead, the left button carries the screen name next to the
	    // back icon.
	    mTitleTextView.setVisibility(View.GONE);
	    
	    Drawable img_back = getResources().getDrawable(R.drawable.back);
	    // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are set
	    // here to the image's own minimum size.
	    img_back.setBounds(0, 0, img_back.getMinimumWidth(), img_back.getMinimumHeight());
	    mTitleLeftButton.setCompoundDrawables(img_back,null,null,null);
	    mTitleLeftButton.setBackgroundColor(0x00000fff);
	    
	    mTitleLeftButton.setText(R.string.descri);

		mTitleLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTitleLeftButton.setVisibility(View.VISIBLE);
		
		mTitleRightButton.setVisibility(View.GONE);
		
	}
	   /**
	    * Runs on the main thread, where views may be changed. what 1 carries a Messageintro. what
	    * 2 means the download returned nothing or no message.
	    */
	   private Handler handler =new Handler() {
		  
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
           switch (msg.what) {
		case 1:
			// msg.obj is cast to Messageintro, so a what 1 message must carry one, as getData's
			// messages do.
			intro.setText(((Messageintro)msg.obj).getMessage());
			break;
		case 2:
			 scroll.setVisibility(View.GONE);
			 nonetwork.setVisibility(View.VISIBLE);
			 NetworkDetector.showToast(DescriptionActivity.this);
		default:
			break;
		}
		}
	};
	//返回数据
	private void getData() {
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				// A null or empty body, a JSON error or a missing "message" key is handled like
				// having no network.
				byte[] respon = AUtils.download(path);
				if (respon != null && respon.length != 0) {
					// The bytes are decoded with the platform default charset.
					String msg = new String(respon);
					
				Messageintro intro = new Messageintro();
				
				try {
					JSONObject object = new JSONObject(msg);
					intro.setMessage(object.getString("message"));
					Message msg2 = new Message();
					msg2.what = 1;
					msg2.obj = intro;
					handler.sendMessage(msg2);
					
				} catch (JSONException e) {
					e.printStackTrace();
					Log.i("", "aa-------"+e);
					handler.sendEmptyMessage(2);
				}
				
				} else {
					Message msg1 =new Message();
					msg1.what = 2;
					handler.sendMessage(msg1);
				}
			}
		}).start();
	}
	@Override
	public void finish() {
		super.finish();
		// The slide animation is set after super.finish, so it replaces the default exit
		// transition.
		overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
	}
}
