/*
 * Shows a single JavaScript-enabled WebView over the Unity activity and drives it from callers
 * that are not on the UI thread. Each public method packs its arguments into a Message and posts
 * it to MainHandler, which is bound to the main looper, so every WebView change happens on the UI
 * thread in the order the calls were made. Initialize must run first: it alone creates the
 * handler, and the other methods post to it without checking. The handler keeps the WebView and
 * the default width and height, which SetMargin later uses to scale margins to the real screen
 * size.
 */
package com.meltabex.libs;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout.LayoutParams;

import com.unity3d.player.UnityPlayer;

public class lib_InGameWeb
{	
	/**
	 * Message ids shared by the posting methods and MainHandler's switch; each public method sends
	 * exactly one of them.
	 */
	private final int MSGID_INITIALIZE = 0;
	private final int MSGID_OPENURL = 1;
	private final int MSGID_HIDE = 2;
	private final int MSGID_SETMARGIN = 3;
	private final int MSGID_GOBACK = 4;
	private final int MSGID_GOFORWARD = 5;
	
	/**
	 * Null until the first Initialize; a second Initialize finds it set and posts nothing, so the
	 * WebView is built only once.
	 */
	private MainHandler m_MainHandler = null;
	
	public lib_InGameWeb() {
	}
	
	/**
	 * The width and height travel in arg1 and arg2, and the handler stores them as the reference
	 * size that SetMargin values are expressed in.
	 */
	public void Initialize(int arg_DefaultWidth, int arg_DefaultHeight){
		Log.d("Meltabex", "lib_InGameWeb - Initialize");
		Message tmp_Message = new Message();
		if ( null == m_MainHandler ){
			m_MainHandler = new MainHandler(Looper.getMainLooper());
			tmp_Message.what = MSGID_INITIALIZE;
			tmp_Message.arg1 = arg_DefaultWidth;
			tmp_Message.arg2 = arg_DefaultHeight;
			m_MainHandler.sendMessage(tmp_Message);			
		} else {
			Log.d("Meltabex", "lib_InGameWeb - Alreadt initialized");
		}
	}
	
	/**
	 * The URL rides in obj; the handler makes the view visible before loading and then requests
	 * focus so the page can take input.
	 */
	public void OpenUrl(String arg_Url, int arg_Option){
		Log.d("Meltabex", "lib_InGameWeb - OpenUrl");
		Message tmp_Message = new Message();
		tmp_Message.what = MSGID_OPENURL;
		tmp_Message.arg1 = arg_Option;
		tmp_Message.obj = arg_Url;
		m_MainHandler.sendMessage(tmp_Message);
	}
	
	public void Hide(){
		Log.d("Meltabex", "lib_InGameWeb - Hide");
		Message tmp_Message = new Message();
		tmp_Message.what = MSGID_HIDE;
		m_MainHandler.sendMessage(tmp_Message);
	}
	
	/**
	 * The Rect is only a carrier for four numbers: each field is a margin on that side, not a
	 * corner, and is scaled on the UI thread.
	 */
	public void SetMargin(int arg_Left, int arg_Top, int arg_Right, int arg_Bottom){
		Log.d("Meltabex", "lib_InGameWeb - SetMargin");
		Message tmp_Message = new Message();
		Rect rc = new Rect(arg_Left, arg_Top, arg_Right, arg_Bottom);
		tmp_Message.what = MSGID_SETMARGIN;
		tmp_Message.obj = rc;
		m_MainHandler.sendMessage(tmp_Message);
	}
	
	public void GoBack(){
		Log.d("Meltabex", "lib_InGameWeb - GoBack");
		Message tmp_Message = new Message();
		tmp_Message.what = MSGID_GOBACK;
		m_MainHandler.sendMessage(tmp_Message);
	}
	
	public void GoForward(){
		Log.d("Meltabex", "lib_InGameWeb - GoForawrd");
		Message tmp_Message = new Message();
		tmp_Message.what = MSGID_GOFORWARD;
		m_MainHandler.sendMessage(tmp_Message);
	}
	
	//Dispatcher
	private class MainHandler extends Handler {
		/**
		 * Set when the INITIALIZE message is handled; Initialize posts that message as soon as the
		 * handler exists, and messages are handled in posting order, so the later cases can use
		 * these fields.
		 */
		private WebView m_WebView;
		private int m_DefaultWidth;
		private int m_DefaultHeight;
		
		MainHandler(Looper arg_Looper){
			super(arg_Looper);
		}
		
		@Override
		public void handleMessage(Message msg) {		
			Log.d("Meltabex","lib_IAP : Dispatch");
			super.handleMessage(msg);
			switch(msg.what){
				case MSGID_INITIALIZE:{
						m_DefaultWidth 	= msg.arg1;
						m_DefaultHeight = msg.arg2;
						
						// Built from the application context and laid over the Unity content at
						// full width and content height; it starts hidden until OpenUrl shows it.
						m_WebView = new WebView(UnityPlayer.currentActivity.getApplicationContext());
						m_WebView.setWebViewClient( new WebViewClientClass());
						m_WebView.getSettings().setJavaScriptEnabled(true);
						UnityPlayer.currentActivity.addContentView( m_WebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY ) );

						m_WebView.setVisibility(View.INVISIBLE);
					}
					break;
					
				case MSGID_OPENURL:{
						m_WebView.setVisibility(View.VISIBLE);
						m_WebView.loadUrl((String)msg.obj);
						m_WebView.requestFocus();
					}
					break;
					
				case MSGID_HIDE:{
						m_WebView.setVisibility(View.INVISIBLE);
					}
					break;
				
				case MSGID_SETMARGIN:{
						Rect rc = (Rect)msg.obj;
						// A fresh LayoutParams replaces the previous one, so each call sets all
						// four margins outright instead of adding to earlier ones.
						LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.NO_GRAVITY );
						
						DisplayMetrics displayMetrics = new DisplayMetrics();
						WindowManager wm = (WindowManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
						wm.getDefaultDisplay().getMetrics(displayMetrics);

						float RatioWidth, RatioHeight;
						// Compared against ActivityInfo constants, so it depends on
						// getScreenOrientation turning the raw rotation into portrait or
						// landscape.
						int Rotation = getScreenOrientation();
						int width = 0, height = 0;
						// The default size is taken as portrait, so in landscape the screen axes
						// are swapped. For example, a 720x1280 default on a 1920x1080 landscape
						// screen gives RatioWidth 1080/720=1.5 and RatioHeight 1920/1280=1.5, so a
						// left margin of 20 becomes 30 pixels.
						if (Rotation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || Rotation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
							width = displayMetrics.widthPixels;
							height = displayMetrics.heightPixels;
							// In portrait the axes line up directly: a 720x1280 default on a
							// 1080x1920 screen gives 1.5 for both ratios.
							RatioWidth = (float) width / m_DefaultWidth;
							RatioHeight = (float) height / m_DefaultHeight;
						} else {
							width = displayMetrics.widthPixels;
							height = displayMetrics.heightPixels;
							RatioWidth = (float) height / m_DefaultWidth;
							RatioHeight = (float) width / m_DefaultHeight;
						}
						Log.d("Meltabex", String.format("ScreenSize %d,%d", width, height));
						Log.d("Meltabex", String.format("Ratio %f,%f", RatioWidth, RatioHeight));
						Log.d("Meltabex", String.format("Ratio %d,%d,%d,%d", rc.left, rc.top, rc.right, rc.bottom));
						
						// Horizontal margins scale by RatioWidth and vertical margins by
						// RatioHeight; the int cast drops the fraction, so a top margin of 25 at
						// ratio 1.5 gives 37.5 and becomes 37.
						params.setMargins((int)(rc.left*RatioWidth), (int)(rc.top*RatioHeight), (int)(rc.right*RatioWidth), (int)(rc.bottom*RatioHeight));
						m_WebView.setLayoutParams(params);	
					}
					break;
				
				case MSGID_GOBACK:{
						m_WebView.goBack();
					}
					break;
					
				case MSGID_GOFORWARD:{
						m_WebView.goForward();
					}
					break;
			}
		}
		
		/**
		 * Loading the URL itself and returning true keeps links the page navigates to inside this
		 * WebView instead of handing them to another app.
		 */
		private class WebViewClientClass extends WebViewClient {
		  @Override
		  public boolean shouldOverrideUrlLoading(WebView view, String url) {
			  view.loadUrl(url);
		      return true;
		    }
		}
		
		/**
		 * Maps the display rotation to an ActivityInfo orientation constant, using the current
		 * width and height to decide whether the device is naturally portrait. For example,
		 * rotation 90 with a 1920x1080 display passes the first test and gives LANDSCAPE, while
		 * rotation 90 with a narrower-than-tall display is taken as naturally landscape and gives
		 * PORTRAIT. A square display fails both tests and uses the landscape table.
		 */
		private int getScreenOrientation()
		{
			final int rotation = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRotation();
			DisplayMetrics dm = new DisplayMetrics();
			UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			int width = dm.widthPixels;
			int height = dm.heightPixels;
			int orientation;
			// if the device's natural orientation is portrait:
			if ((rotation == Surface.ROTATION_0
					|| rotation == Surface.ROTATION_180) && height > width ||
					(rotation == Surface.ROTATION_90
					|| rotation == Surface.ROTATION_270) && width > height) {
				switch(rotation) {
					case Surface.ROTATION_0:
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					case Surface.ROTATION_90:
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					case Surface.ROTATION_180:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						break;
					case Surface.ROTATION_270:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
					default:
						Log.e("Meltabex", "Unknown screen orientation. Defaulting to " +
								"portrait.");
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
				}
			}
			// if the device's natural orientation is landscape or if the device
			// is square:
			else {
				switch(rotation) {
					case Surface.ROTATION_0:
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					case Surface.ROTATION_90:
						orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
						break;
					case Surface.ROTATION_180:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
					case Surface.ROTATION_270:
						orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						break;
					default:
						Log.e("Meltabex", "Unknown screen orientation. Defaulting to " +
								"landscape.");
						orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
				}
			}
			return orientation;
		}
	}
}
