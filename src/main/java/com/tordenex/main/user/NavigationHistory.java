/*
 * Keeps a bounded stack of reading positions, each holding a book id, spine and anchor, so a
 * reader can step back to the previous one.
 */
package com.tordenex.main.user;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class NavigationHistory {
	private ArrayList<JSONObject> entries;
	/**
	 * Stays 0 until setLimit is called.
	 */
	private int limit;
	
	public NavigationHistory() {
		entries = new ArrayList<JSONObject>();
	}
	
	public void setLimit(int num) {
		limit = num;
	}
	
	/**
	 * All three keys are read before the list changes, so a missing key leaves the history as it
	 * was. With limit 3 and [A, B, C], pushing D drops A to give [B, C, D]; with isReplacing true,
	 * C is removed as well, giving [B, D].
	 */
	public void push(String id, JSONObject data) {
		JSONObject item = new JSONObject();
		
		try {
			Boolean replace = data.getBoolean("isReplacing");
			
			item.put("bookId", id);
			item.put("spineId", data.getString("spineId"));
			item.put("anchor", data.getString("anchor"));
		
			int i = entries.size();
			
			if(i != 0) {
				if(i >= limit) {
					entries.remove(0);
					i--;
				}
				
				if(replace) {
					entries.remove(i - 1);
				}
				entries.add(item);
			} else {
				entries.add(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the entry below the top and removes the top, so [A, B, C] yields B and leaves [A,
	 * B]. With one entry or none it returns null and changes nothing.
	 */
	public String pop() {
		int i = entries.size();
		
		if(i > 1) {
			String entry = entries.get(i-2).toString();
			
			entries.remove(i-1);
			
			return entry;
		} else {
			return null;
		}
	}
	
	public int size() {
		return entries.size();
	}
	
	public void clear() {
		entries.clear();
		entries = new ArrayList<JSONObject>();
	}
}
