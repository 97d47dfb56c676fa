/*
 * Holds the purchaser-type codes and purchase-state codes shared by all purchase managers and the
 * native bridge. It also has two helpers: one reads a key/value table from an app asset, and one
 * sleeps while ignoring interruption.
 */
package com.jalrorel.abilling;

import com.jalrorel.hcsdk.Game;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

public class Const {
	public final static int ABILLING_TYPE_UNKNOWN = 0;
	public final static int ABILLING_TYPE_SMS = 1;
	public final static int ABILLING_TYPE_SAMSUNG = 2;
	public final static int ABILLING_TYPE_AMAZON = 3;
	public final static int ABILLING_TYPE_GOOGLEPLAY = 4;
	
	public final static int ABILLING_PURCHASE_STATE_PURSCHASING = 0;
	public final static int ABILLING_PURCHASE_STATE_PURCHASED = 1;
	public final static int ABILLING_PURCHASE_STATE_FAILED = 2;
	public final static int ABILLING_PURCHASE_STATE_RESTORED = 3;
	public final static int ABILLING_PURCHASE_STATE_REFUNDED = 4;
	
	/**
	 * Reads modified-UTF strings until available() reports 0. Each entry is split at the first
	 * delimiter, and the value starts two characters after it, so "title= Shop" with '=' gives key
	 * "title" and value "Shop". Any exception, including an entry with no delimiter, ends reading,
	 * and the entries read so far are returned.
	 */
	public static Hashtable<String,String> loadStringManager(String name, char cDelim){		
		Hashtable<String,String> res = new Hashtable<String,String>();
		DataInputStream dis = null;
		try
		{
			InputStream f = Game.getActivity().getAssets().open(name);
				
			dis = new DataInputStream(f);				
	
			while(dis.available() > 0) {
				String val  = dis.readUTF();
				int i = val.indexOf(cDelim);
				String sName = val.substring(0, i);
				String sVal = val.substring(i+2);				         
				res.put(sName, sVal);
				
			}
		}
		catch(Exception e){}
		finally
		{				
			if (dis != null)
				try { 					
					dis.close(); 
				} 
				catch (Exception ex) 
				{
					
				}
		}
		return res;
	}

	public static void sleep(long time) {
		try {
			Thread.sleep(time);
		} catch (Exception e) {
		}
	}		
	
}
