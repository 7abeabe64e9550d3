/*
 * Holds a user's login and device details and turns them into a JSON string with toJson. Setters
 * fill the fields, and toJson adds a nested device object from buildDeviceInfo and writes some
 * keys only when their values are set. The key used for the user name depends on whether a
 * platform was given.
 */
package com.tordenex.main.user;

import org.json.JSONObject;

public class Account {
	public String name;
	public String id;
	public String organizationCode;
	public Boolean loggedIn;

	private String password;
	private String role;
	private String email;
	private String imageUrl;
	private String deviceId;
	private String platform;
	private String deviceName;
	private boolean verified;
	/**
	 * Starts as an empty string, so getLanguage returns "" rather than null until it is set.
	 */
	private String language = "";
	private String userAgent;
	
	private String userReference;
	
	public String getLanguage() {
		return language;
	}


	public void setLanguage(String language) {
		this.language = language;
	}
	private String authenticationMode = null;
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String value) {
		this.name = value;
	}


	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return this.deviceName;
	}


	public String getId() {
		return this.id;
	}

	public void setId(String value) {
		this.id = value;
	}

	public String getOrganizationCode() {
		return this.organizationCode;
	}

	public void setOrganizationCode(String value) {
		this.organizationCode = value;
	}

	public Boolean getLoggedIn() {
		return this.loggedIn;
	}

	public void setLoggedIn(Boolean value) {
		this.loggedIn = value;
	}


	public Boolean isVerified() {
		return this.verified;
	}

	/**
	 * The argument is unboxed into the primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setVerified(Boolean value) {
		this.verified = value;
	}

	public String getPassword(){
		return this.password;
	}

	public void setPassword(String value){
		this.password = value;
	}
	
	public void setAuthenticationMode(String value) {this.authenticationMode = value;}

	/**
	 * Android's JSONObject.put removes a key whose value is null, so unset fields such as email
	 * are absent from the output. If a put throws, the exception is printed and the partly built
	 * object is still returned as a string.
	 */
	public String toJson() {
		JSONObject data = new JSONObject();
		JSONObject device;

		try {
			// With a platform set, the name goes under "name" next to "platform". Without one, it
			// goes under "userName" and no platform key is written.
			if(this.platform != null) {
				data.put("name", this.name);
				data.put("platform", this.platform);
			} else {
				data.put("userName", this.name);
			}	

			data.put("password", this.password);
			data.put("organizationCode", this.organizationCode);
			data.put("id", this.id);
			data.put("deviceId", this.deviceId);
			data.put("loggedIn", this.loggedIn);

			data.put("role", this.role);
			data.put("email", this.email);
			data.put("imageUrl", this.imageUrl);
			// A null or empty reference is left out entirely rather than sent as an empty value.
			if(userReference != null && !userReference.equals("")){
			    data.put("userReference", this.userReference);
            }
            if(authenticationMode != null) {
                data.put("authenticationMode", this.authenticationMode);
            }

			device = this.buildDeviceInfo();
			data.put("deviceInfo", device);
			
			// Zero is the default, so the key appears only for a nonzero type: 2 is written, 0 is
			// not.
			if(rapplesModelType != 0){
				data.put("rapplesModelType", this.rapplesModelType);
			}

		} catch(Exception e) {
			e.printStackTrace();
		}

		return data.toString(); 
	}
	
	/**
	 * Collects the device fields into the object nested under "deviceInfo"; its "tablet" entry
	 * carries the verified flag.
	 */
	private JSONObject buildDeviceInfo() {
		JSONObject device = new JSONObject();
		try {
			device.put("id", this.deviceId );
			device.put("name", this.getDeviceName());
			device.put("userAgent", this.userAgent);
			device.put("tablet", this.isVerified());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return device;
	}
	
	public void setAndroidVersion(String value) {
		// Prefixes the value, so "9" is stored as "Android 9" and later sent as the device
		// userAgent.
		this.userAgent = "Android " + value;
	}


	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}


	public String getRole() {
		return role;
	}


	public void setRole(String role) {
		this.role = role;
	}


	public String getEmail() {
		return email;
	}


	public void setEmail(String email) {
		this.email = email;
	}


	public String getImageUrl() {
		return imageUrl;
	}


	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}


	public void setPlatform(String platform) {
		this.platform = platform;
	}
	private int rapplesModelType = 0;
	public int getRapplesModelType() {
		return rapplesModelType;
	}


	public void setRapplesModelType(int rapplesModelType) {
		this.rapplesModelType = rapplesModelType;
	}

	public void setUserReference(String userReference) {
		this.userReference = userReference;
	}
}
