/*
 * Bridges Unity calls to in-app billing through IabHelper. Each public call stores its argument in
 * a field of one static MainHandler bound to the main looper, then posts a message. handleMessage
 * runs the matching IabHelper call on the main thread. Listeners report results to the Unity
 * object "IAPEventHandler" through UnitySendMessage. Initialize must come first, because the other
 * calls dereference the handler and its helper. The activity must also forward its results to
 * OnActivityResult, or a purchase flow never finishes.
 */
package com.meltabex.libs;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class lib_IAP {

	private static MainHandler m_MainHandler = null;
	
	/**
	 * Static so the hosting activity can call it without an instance. It passes the billing result
	 * to the helper, which in turn fires PurchaseListener. It needs an Initialize whose setup
	 * message has already been handled.
	 */
	public static void OnActivityResult (int requestCode, int resultCode, Intent data)
	{
		m_MainHandler.m_Helper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void Initialize (String arg_Base64EncodedPublicKey)
	{
		// Only the first call creates the handler; later calls are ignored, even when they pass a
		// different key.
		if (m_MainHandler == null)
		{
			// The main looper makes every IabHelper call and listener run on the UI thread.
			m_MainHandler = new MainHandler (Looper.getMainLooper ());
			Message tmp_Message = new Message ();
			tmp_Message.what = MSGID_INITIALIZE;
			tmp_Message.obj = arg_Base64EncodedPublicKey;
			
			m_MainHandler.sendMessage (tmp_Message);
		}
	}
	
	public void Purchase (String arg_IAPID)
	{
		Log.d ("Meltabex :",  arg_IAPID);
		// The message carries no payload, so the handler reads whatever product id the latest
		// Purchase call stored when it processes the message.
		m_MainHandler.m_str_IAPID = new String (arg_IAPID);
		
		
		Message tmp_Message = new Message ();
		tmp_Message.what = MSGID_PURCHASE;		
		m_MainHandler.sendMessage (tmp_Message);
	}
	
	public void QueryItems (String arg_SKUSource)
	{
		// Takes SKUs separated by ';', for example "gem_10;gem_50". The same field serves
		// ConsumeAllItems.
		m_MainHandler.m_str_SKUSource = new String (arg_SKUSource);
		
		Message tmp_Message = new Message ();
		tmp_Message.what = MSGID_QUERY_ITEMS;		
		m_MainHandler.sendMessage (tmp_Message);
	}
	
	public void ConsumeAllItems (String arg_SKUSource)
	{
		Log.d ("Meltabex", "Consume all items");
		m_MainHandler.m_str_SKUSource = new String (arg_SKUSource);
		
		Message tmp_Message = new Message ();
		tmp_Message.what = MSGID_CONSUME_ALLITEMS;
		
		m_MainHandler.sendMessage (tmp_Message);
	}
	
	// Message Queue System
	private final int MSGID_INITIALIZE = 0;
	/**
	 * Each id is a compile-time constant, which lets the inner handler use it as a case label.
	 */
	private final int MSGID_PURCHASE = 1;
	private final int MSGID_CONSUME_ALLITEMS = 2;
	private final int MSGID_QUERY_ITEMS = 3;
    
    /**
     * An inner class, so it belongs to the lib_IAP instance that first called Initialize.
     */
    private class MainHandler extends Handler
    {
    	/**
    	 * Stays null until the MSGID_INITIALIZE message has been handled.
    	 */
    	public IabHelper m_Helper = null;
    	
    	// String buffer for SKU
    	private String m_str_IAPID; // Only one
    	private String m_str_SKUSource; // Multiple with delimiter
    	private String m_ResultSKU;
    	
    	// Numbers of consumed
    	public int m_i_cnt_Consumed = 0;
    	/**
    	 * Rebuilt on every consume-all query with the purchases found owned.
    	 */
    	private List<Purchase> m_list_SKUToConsume;
    	
    	MainHandler (Looper arg_Looper)
    	{
    		super (arg_Looper);
    	}
    	
    	public void handleMessage (Message arg_Message)
    	{
    		Log.d ("Meltabex", "lib_IAP : Dispatch");
    		
    		super.handleMessage (arg_Message);

    		switch (arg_Message.what)
    		{
    		case MSGID_INITIALIZE : {

    			Log.d ("Meltabex", "lib_IAP : Initialize");
    			
    			// Setup finishes asynchronously. Its result is only logged and no event reaches
    			// Unity, so a Purchase or query posted right after Initialize reaches the helper
    			// whether or not setup has finished.
    			m_Helper = new IabHelper (UnityPlayer.currentActivity.getApplicationContext (), (String) arg_Message.obj);    			
    			m_Helper.startSetup (new IabHelper.OnIabSetupFinishedListener ()
    			{
    				public void onIabSetupFinished (IabResult result)
    				{
    					if ( !result.isSuccess ())
    					{
    						Log.d ("codeovurer", "Problem setting up In-app Billing: " + result);
    					}
    					else
    					{
    						Log.d ("Meltabex", "IabHelper Installed");
    					}
    				}
    			});
    			
    		} break;
    		
    		case MSGID_PURCHASE : {
    			
    			Log.d ("Meltabex", "lib_IAP : Purchase");
    			
    			// Uses request code 1. The outcome comes back through OnActivityResult into
    			// PurchaseListener.
    			m_Helper.launchPurchaseFlow (UnityPlayer.currentActivity, m_str_IAPID, 1, PurchaseListener);
    			
    		} break;

    		case MSGID_CONSUME_ALLITEMS : {
    			
    			Log.d ("Meltabex", "lib_IAP : Consume all items" );
    			
    			// String.split drops trailing empty entries, so "a;b;" yields ["a","b"].
    			String [] SKU = m_str_SKUSource.split (";");
    			
    			for (int i = 0; i < SKU.length; i ++)
    			{
    				Log.d ("Meltabex", SKU [i]);
    			}
    			
    			// Passing the SKUs with querySkuDetails set to true puts those items in the
    			// inventory that mGotInventoryListener walks.
    			m_Helper.queryInventoryAsync (true/* querySkuDetails */,
    					Arrays.asList (SKU)/* moreSkus */,
    					mGotInventoryListener);
    		} break;
    		
    		case MSGID_QUERY_ITEMS : {
    			
    			Log.d ("Meltabex", "lib_IAP : Query items" );
    			
    			String [] SKU_QUERY = m_str_SKUSource.split (";");
    			m_Helper.queryInventoryAsync (true/* querySkuDetails */,
    					Arrays.asList (SKU_QUERY)/* moreSkus */,
    					m_listener_QueryInven);
    		} break;
    		
    		default:break;
    		
    		}
    	}

    	// Listener when user try to purchase an item
    	IabHelper.OnIabPurchaseFinishedListener PurchaseListener = new IabHelper.OnIabPurchaseFinishedListener ()
    	{
    		public void onIabPurchaseFinished (IabResult result, Purchase info)
    		{
    			if (result.isFailure ())
    			{
    				// The three failure branches differ only in what they log; each one sends the
    				// helper's message to Unity as PurchaseFailed.
    				if (result.getResponse () == 10)
    				{
    					Log.d ("Meltabex", "Purchasing failed! : Null Activity");
    					UnityPlayer.UnitySendMessage ("IAPEventHandler", "eventhandler_PurchaseFailed", result.getMessage ());
    				}
    				else if (result.getMessage ().equals ("Unable to buy item"))
    				{
    					Log.d ("Meltabex", "Purchasing failed! : " + result.getMessage ());
    					UnityPlayer.UnitySendMessage ("IAPEventHandler", "eventhandler_PurchaseFailed", result.getMessage ());
    				}
    				else
    				{
    					Log.d ("Meltabex", "Purchasing failed! : Normal");
    					UnityPlayer.UnitySendMessage ("IAPEventHandler", "eventhandler_PurchaseFailed", result.getMessage ());
    				}
    			}
    			else
    			{
    				Log.d ("Meltabex", "Purchasing Scuccess!");

    				Log.d ("Meltabex", "---------------------------");
    				Log.d ("Meltabex", info.getOrderId ());
    				Log.d ("Meltabex", info.getPackageName ());
    				Log.d ("Meltabex", "---------------------------");
    				
    				// The purchase is consumed at once so the item can be bought again. PurchaseOK
    				// reaches Unity only after the consume succeeds.
    				m_Helper.consumeAsync (info, mConsumeFinishedListener);
    			}
    		}
    	};

    	// Listener when user try to consume purchases item
    	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener ()
    	{
    		public void onConsumeFinished (Purchase purchase, IabResult result)
    		{
    			if (result.isSuccess ())
    			{
    				// Report token and order ID of the consumed purchase to Unity
    				UnityPlayer.UnitySendMessage ("IAPEventHandler", "eventhandler_PurchaseOK", purchase.getToken () + ";" + purchase.getOrderId ());
    			}
    			else
    			{
    				// A failed consume is only logged; Unity receives no event for it.
    				Log.d ("Meltabex", "ConsumeFailed");
    			}
    		}
    	};
    	
    	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener ()
    	{
    		
            public void onQueryInventoryFinished (IabResult result, Inventory inventory)
            {
            	// Resetting first means a failed query leaves an empty list, which then reports
            	// ConsumeOK with nothing consumed.
            	m_i_cnt_Consumed = 0;
            	m_list_SKUToConsume = new ArrayList<Purchase> ();
            	
                if (result.isFailure ())
                {
                	Log.d ("Meltabex", "Error to Query inventory");
                }
                else
                {
                	// Only SKUs present in the inventory's SKU map are checked for ownership.
                	Set <String> Keys = inventory.GetSKUMap ().keySet ();
                	Iterator<String>itr = Keys.iterator ();
                	
                	while (itr.hasNext ())
                	{
                		String SKU = itr.next ();
                		
                		Log.d ("Meltabex", SKU);
                		
                		boolean DoIPurchased = inventory.hasPurchase (SKU);
                        
                        if (DoIPurchased)
                        {
                        	Log.d ("Meltabex", "Purchased already: " + SKU);
                        	m_list_SKUToConsume.add (inventory.getPurchase (SKU));
                        }
                	}
                }

                // Sends an empty ConsumeOK when nothing is owned or the query failed, so Unity
                // always gets an answer.
                if (m_list_SKUToConsume.isEmpty ())
                {
                	UnityPlayer.UnitySendMessage ("IAPEventHandler", "eventhandler_ConsumeOK", "");	
                }
                else
                {
                	// Consumes every owned item in one batch and reports through
                	// OnConsumeMultiFinishedListener.
                	m_Helper.consumeAsync (m_list_SKUToConsume, OnConsumeMultiFinishedListener);
                }
            }
    		
    	};
    	
    	IabHelper.OnConsumeMultiFinishedListener OnConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener ()
    	{
			@Override
			public void onConsumeMultiFinished (List<Purchase> purchases,
					List<IabResult> results)
			{
				// Builds one string of SKUs, each followed by '_'. For items a and b it gives
				// "a_b_". The per-item results list is not read, so every purchase handed back is
				// reported.
				m_ResultSKU = "";
				
				Iterator<Purchase> itr = purchases.iterator ();
				
				while (itr.hasNext ())
				{
					Purchase P = itr.next ();
					m_ResultSKU += P.getSku () + "_";
				}
				
				UnityPlayer.UnitySendMessage ("IAPEventHandler", "eventhandler_ConsumeOK", m_ResultSKU);	
			}
    	};
    	
    	/**
    	 * Answers QueryItems with "<count>;<sku>=<price>;...". For two items this gives
    	 * "2;gem_10=$0.99;gem_50=$3.99;", with the price string as the store formats it.
    	 */
    	IabHelper.QueryInventoryFinishedListener m_listener_QueryInven = new IabHelper.QueryInventoryFinishedListener ()
    	{
			public void onQueryInventoryFinished (IabResult result,
					Inventory inventory)
			{
				if (!result.isFailure ())
                {
                	Set <String> Keys = inventory.GetSKUMap ().keySet ();
                	Iterator<String>itr = Keys.iterator ();
                	String Result = "";
                	int Counter = 0;
                	
                	while (itr.hasNext ())
                	{
                		// Counter counts every key in the SKU map, which makes it the number of
                		// sku=price pairs that follow.
                		++ Counter;
                		String SKU = itr.next ();
                		SkuDetails Detail = inventory.getSkuDetails (SKU); // Retrieve an information
                		
                		Result += SKU + "=" + Detail.getPrice () + ";";
                	}
                	
                	// Send message to Unity3D
                	UnityPlayer.UnitySendMessage ("IAPEventHandler", "eventhandler_QueryOK", String.format ("%d;%s",
                			Counter, Result));
                }
                else
                {
                	Log.d ("Meltabex", "Error to Query inventory");
                	// A failed query sends the helper's error message to Unity as QueryFailed.
                	UnityPlayer.UnitySendMessage ("IAPEventHandler", "eventhandler_QueryFailed", result.getMessage ());
                }
			}
    	};
    }
}
