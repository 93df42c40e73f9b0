/*
 * Gives Unity callers three device helpers: copying text to the clipboard, checking whether a
 * package is installed, and opening a fixed group listing in another app, or in the browser when
 * that app is missing. Clipboard and launch requests are posted as messages to a main-looper
 * handler that each posting method creates on demand, so no separate initialization step is
 * needed. IsAppInstalled instead answers synchronously on the caller's thread.
 */
package com.meltabex.libs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class lib_Util
{
	private final int MSGID_INITIALIZE = 0;
	private final int MSGID_SETCLIPBOARD = 1;
	private final int MSGID_OPENLOBI = 2;

	private MainHandler m_MainHandler = null;
	
	public lib_Util() {
	}
	
	/**
	 * Only ensures the handler exists; the dispatcher has no case for MSGID_INITIALIZE, so the
	 * posted message does nothing further.
	 */
	public void Initialize(){
		Log.d("Meltabex", "lib_Util : Initialize");
		Message tmp_Message = new Message();
		if ( null == m_MainHandler ){
			m_MainHandler = new MainHandler(Looper.getMainLooper());
		}
		tmp_Message.what = MSGID_INITIALIZE;
		m_MainHandler.sendMessage(tmp_Message);
	}
	
	public void SetClipboard(String arg_String) {
		Log.d("Meltabex", "lib_Util : SetClipboard");
		Log.d("Meltabex", arg_String);
		Message tmp_Message = new Message();
		if ( null == m_MainHandler ){
			m_MainHandler = new MainHandler(Looper.getMainLooper());
		}
		tmp_Message.what = MSGID_SETCLIPBOARD;
		tmp_Message.obj = arg_String;
		m_MainHandler.sendMessage(tmp_Message);
	}
	
	/**
	 * Spaces around the name are trimmed before the lookup, and any NameNotFoundException counts
	 * as not installed.
	 */
	public boolean IsAppInstalled(String  arg_PackageName) {
		boolean sInstalled = false;
		try {
			PackageManager pm 			= UnityPlayer.currentActivity.getPackageManager();
			pm.getPackageInfo(arg_PackageName.trim(), PackageManager.GET_ACTIVITIES);

			Log.d("Meltabex", "패키지가 설치 되어 있습니다.");
			sInstalled = true;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("Meltabex", "패키지가 설치 되어 있지 않습니다.");
			sInstalled = false;
		}
		return sInstalled;
	}
	
	public void OpenLobi(){
		Log.d("Meltabex", "lib_Util : OpenLobi");
		Message tmp_Message = new Message();
		if ( null == m_MainHandler ){
			m_MainHandler = new MainHandler(Looper.getMainLooper());
		}
		tmp_Message.what = MSGID_OPENLOBI;
		m_MainHandler.sendMessage(tmp_Message);
	}
	
	//Dispatcher
	private class MainHandler extends Handler {
		
		MainHandler(Looper arg_Looper){
			super(arg_Looper);
		}
		
		@SuppressLint("NewApi")
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void handleMessage(Message msg) {		
			Log.d("Meltabex","lib_IAP : Dispatch");
			super.handleMessage(msg);
			switch(msg.what){
				case MSGID_SETCLIPBOARD:{
				// API 11 and later use the ClipData clipboard, while older levels fall back to the
				// text-only android.text.ClipboardManager; the method annotations silence lint's
				// new-API warning for this guarded branch.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("label", (String)msg.obj);
				clipboard.setPrimaryClip(clip);} else 
				{android.text.ClipboardManager clipboard = (android.text.ClipboardManager)UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setText((String)msg.obj);}	
				}
				break;
				case MSGID_OPENLOBI:{
				
					final String LOBI_CATEGORY_ID = "218571";
					// The launch intent serves only as an installed check and is never started
					// itself.
					Intent launchIntent 		= UnityPlayer.currentActivity.getApplicationContext().getPackageManager()

													.getLaunchIntentForPackage("com.kayac.nakamap");
					String uri = "lobi://public_groups_tree?category=%s&backScheme=owlogue://owlogue01";
					if (launchIntent == null) {
						// もしlobiが入ってなかったら、Lobiをweb起動する
						uri = "https://web.lobi.co/category/%s?backScheme=owlogue://owlogue01";
					}
					// Each template has one %s, which is filled with the category id; ACTION_VIEW
					// leaves the choice of app or browser to the system.
					Intent it = new Intent(Intent.ACTION_VIEW,
							Uri.parse( String.format( uri, LOBI_CATEGORY_ID)  ) );
					// Needed because the activity is started from the application context rather
					// than from an activity.
					it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					UnityPlayer.currentActivity.getApplicationContext().startActivity(it);
				}
				break;

				}}}	
}
