/*
 * Inflates the options layout into a focusable popup placed below an anchor point and wires six
 * menu entries to their actions. About Us, Terms and FAQs all open the same web-view activity,
 * passing a header, a bundled asset page and the calling code 7001. Feedback opens an email
 * chooser and Share sends a store link as plain text; both first record an analytics event. These
 * five entries play the slide-down transition and then dismiss the popup, while App Tour only
 * dismisses it. Each call replaces the popup and view fields with new instances.
 */
package com.elteren.npd.optionsMenu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.elteren.Vyucall.R;
import com.elteren.Vyucall.VyuCallApplication;
import com.elteren.npd.activities.WebViewNewActivity;

//Custom popup menu

public class OptionsMenuPopUpNew {

	private String TAG=getClass().getSimpleName();

	PopupWindow optionsMenuPopUp=null;
	TextView aboutUs=null;
	TextView tAndC=null;
	TextView FAQ=null;
	TextView Feedback=null;
	TextView AppTour=null;
	TextView Share=null;

	public void showOptionsMenu(final Activity context,Point p,int buttonHeight)
	{
		// Shifts the popup 20 pixels left of p and moves it down by buttonHeight, so it opens just
		// below the button that was tapped.
		int OFFSET_X = -20;
		int OFFSET_Y = buttonHeight;

		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.new_options_menu, null);

		optionsMenuPopUp=new PopupWindow(context);
		optionsMenuPopUp.setContentView(layout);
		optionsMenuPopUp.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		optionsMenuPopUp.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		optionsMenuPopUp.setFocusable(true);

		// A background drawable is set so the focusable popup can be closed by touching outside
		// it.
		optionsMenuPopUp.setBackgroundDrawable(new BitmapDrawable());
		// The final y also adds the action-bar padding dimension, rounded to whole pixels; for
		// example, p.y 100, buttonHeight 48 and padding 8.4 give 156.
		optionsMenuPopUp.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y + Math.round(context.getResources().getDimension((R.dimen.actionBarPadding))));

		aboutUs=(TextView)layout.findViewById(R.id.aboutUs);
		aboutUs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// dismiss is the last step inside the try, so if starting the activity throws, the
				// exception is only logged and the popup stays open.
				try
				{
					Intent i = new Intent(context.getApplicationContext(), WebViewNewActivity.class);		    	 
					i.putExtra("header", "About Us");
					i.putExtra("url", "file:///android_asset/htmls/aboutus.html");
					i.putExtra("callingActivity", 7001);
					context.startActivity(i);
					context.overridePendingTransition(R.anim.open_activity_slide_down,R.anim.close_activity_fade_out);
					optionsMenuPopUp.dismiss();

				}
				catch(Exception e)
				{
					Log.d(TAG,""+e);
				}
			}	
		});

		tAndC=(TextView)layout.findViewById(R.id.tAndC);
		tAndC.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Follows the same steps as About Us, but a failure here is caught without any
				// logging.
				try
				{
					Intent i = new Intent(context.getApplicationContext(), WebViewNewActivity.class);		    	 
					i.putExtra("header", "Terms & Conditions");
					i.putExtra("url", "file:///android_asset/htmls/tnc.html");
					i.putExtra("callingActivity", 7001);
					context.startActivity(i);
					context.overridePendingTransition(R.anim.open_activity_slide_down,R.anim.close_activity_fade_out);
					optionsMenuPopUp.dismiss();
				}
				catch(Exception e)
				{
				}
			}	
		});

		FAQ=(TextView)layout.findViewById(R.id.FAQ);
		FAQ.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					Intent i = new Intent(context.getApplicationContext(),WebViewNewActivity.class);		    	 
					i.putExtra("header", "FAQs");
					i.putExtra("url", "file:///android_asset/htmls/faq.html");
					i.putExtra("callingActivity", 7001);
					context.startActivity(i);
					context.overridePendingTransition(R.anim.open_activity_slide_down,R.anim.close_activity_fade_out);
					optionsMenuPopUp.dismiss();
				}
				catch(Exception e)
				{
				}
			}	
		});

		Feedback=(TextView)layout.findViewById(R.id.Feedback);
		Feedback.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				try
				{
					// The analytics event is recorded before the intent is built, so it is sent
					// even if no email app can handle the request.
					VyuCallApplication.getInstance().trackEvent("Going to provide feedback","true","");
					Intent intent = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to apps that can send email.
					intent.setType("message/rfc822") ;
					intent.putExtra(Intent.EXTRA_EMAIL , new String[]{"feedback@support.example"});
					intent.putExtra(Intent.EXTRA_SUBJECT , "VyuCall feedback ");
					intent.putExtra(Intent.EXTRA_TEXT , " ");
					context.startActivity(Intent.createChooser(intent, ""));
					context.overridePendingTransition(R.anim.open_activity_slide_down,R.anim.close_activity_fade_out);
					optionsMenuPopUp.dismiss();
				}
				catch(Exception e)
				{
					Log.d(TAG,""+e);
				}
			}
		});

		AppTour=(TextView)layout.findViewById(R.id.AppTour);
		AppTour.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				// Only closes the menu; no tour screen is started from here.
				optionsMenuPopUp.dismiss();
			}
		});

		Share=(TextView)layout.findViewById(R.id.Share);
		Share.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try
				{
					VyuCallApplication.getInstance().trackEvent("Going to Share App link","true","");

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					// The store link is built from the running app's package name, so it always
					// points to the package that is actually installed.
					String android_url = new StringBuilder()
					.append("https://play.google.com/store/apps/details?id=")
					.append(context.getPackageName()).toString();
					// The link is appended directly to the share-text string resource with no
					// separator added, so any spacing must come from the resource itself.
					shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.Share_text) + android_url);
					context.startActivity(Intent.createChooser(shareIntent, "share_via"));
					context.overridePendingTransition(R.anim.open_activity_slide_down,R.anim.close_activity_fade_out);
					optionsMenuPopUp.dismiss();
				}
				catch(Exception e)
				{
					Log.d(TAG,""+e);
				}
			}
		});

	}

}
