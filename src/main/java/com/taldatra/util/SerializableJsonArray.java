package com.taldatra.util;

import java.io.Serializable;

import org.json.JSONArray;

public class SerializableJsonArray extends JSONArray implements Serializable
{
	private transient JSONArray wrappedArray;
	public SerializableJsonArray(JSONArray arrayToWrap) {
		this.wrappedArray = arrayToWrap;
	}
	public JSONArray getWrappedArray()
	{
		return wrappedArray;
	}
}
