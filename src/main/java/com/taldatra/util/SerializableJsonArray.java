/*
 * Wraps a JSONArray so it can pass through Java serialization, writing it out as its JSON text.
 * The content lives in wrappedArray, read through getWrappedArray, not in the inherited JSONArray,
 * which this constructor leaves empty.
 */
package com.taldatra.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;

public class SerializableJsonArray extends JSONArray implements Serializable
{
	// JSONArray is not Serializable, so the array travels as its JSON text (writeObject/readObject).
	private transient JSONArray wrappedArray;
	public SerializableJsonArray(JSONArray arrayToWrap) {
		this.wrappedArray = arrayToWrap;
	}
	public JSONArray getWrappedArray()
	{
		return wrappedArray;
	}
	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Default field data first and then the JSON string; readObject must read them in the same
		// order.
		out.defaultWriteObject();
		out.writeObject(wrappedArray == null ? null : wrappedArray.toString());
	}
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		String json = (String) in.readObject();
		try {
			// A null array round-trips as null, and malformed JSON becomes an IOException that
			// wraps the JSONException.
			wrappedArray = json == null ? null : new JSONArray(json);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
