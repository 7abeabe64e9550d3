package com.taldatra.event;

/**
 * An event handed to observers: a name and an optional payload. Readers use several field names
 * for the same two things, so every one of them is filled by the constructors.
 */
public class DataEvent {

	public String name;
	public String type;
	public String eventName;
	public String eventType;
	public String event;

	public Object data;
	public Object payload;
	public Object value;

	public DataEvent(String name) {
		this(name, null);
	}

	public DataEvent(String name, Object data) {
		this.name = name;
		this.type = name;
		this.eventName = name;
		this.eventType = name;
		this.event = name;
		this.data = data;
		this.payload = data;
		this.value = data;
	}
}
