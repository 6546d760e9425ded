/*
 * Plain holder for one device's settings, filled by DeviceSettingsDatabase from a table row and
 * handed back to it for updates. The constructor sets the values a caller sees when no row
 * matched. The other methods are unchecked getters and setters plus a toString for logs.
 */
package com.valrolio.rtrivr2.database;

/**
 * 定义每条记录的类型
 */

public class DeviceSettingsRecord {

	/**
	 * Lookup key matching the DEVADDRESSAB column; it is null until set, and still null after a
	 * loadRecord that found no row.
	 */
	private String address;
	private boolean rtrivrNotification;
	private boolean mobileNotification;
	private boolean mobileVibrator;
	private boolean mobileLight;

	private boolean antilostZoonEnable;
	/**
	 * Defaults to 6, the same value addDevice stores.
	 */
	private int antilostLevel;
	private String mobileAlarmSrc;
	private String imageBackgroundPath;

	private String safezoonWifi;
	private boolean mobileDisconnection;
	private boolean cubeMobileDisconnection;
	/**
	 * Minutes past midnight, with -1 meaning unset. Example: 22:00 is 22*60 = 1320.
	 */
	private int safetimeStart;

	private int safetimeStop;
	/**
	 * Integer flag; after loading it is 0 or 1, because fillRecord maps any other value to 0.
	 */
	private int safetimeEnable;


	/**
	 * Safetime start and stop stay -1 here, since only fillRecord turns that marker into times.
	 * The two disconnection flags are not set and start false, as Java boolean fields do.
	 */
	public DeviceSettingsRecord() {
		this.setAddress(null);
		this.setRtrivrNotification(false);
		this.setMobileNotification(true);

		this.setMobileVibrator(true);
		this.setMobileLight(false);
		this.setAntilostZoonEnable(false);

		this.setAntilostLevel(6);
		this.setMobileAlarmSrc("");
		this.setImageBackgroundPath("");

		this.setSafezoonWifi("");
		this.setSafetimeEnable(0);
		this.setSafetimeStart(-1);

		this.setSafetimeStop(-1);
	}
	
	
	public String getAddress() {
		return address;
	}

	

	public int getAntilostLevel() {
		return antilostLevel;
	}


	public void setMobileAlarmSrc(String mobileAlarmSrc) {
		this.mobileAlarmSrc = mobileAlarmSrc;
	}

	public void setMobileLight(boolean mobileLight) {
		this.mobileLight = mobileLight;
	}

	public void setMobileNotification(boolean mobileNotification) {
		this.mobileNotification = mobileNotification;
	}

	public void setMobileVibrator(boolean mobileVibrator) {
		this.mobileVibrator = mobileVibrator;
	}

	public void setRtrivrNotification(boolean rtrivrNotification) {
		this.rtrivrNotification = rtrivrNotification;
	}

	public String getSafezoonWifi() {
		return safezoonWifi;
	}

	public boolean isAntilostZoonEnable() {
		return antilostZoonEnable;
	}


	public boolean isCubeMobileDisconnection() {
		return cubeMobileDisconnection;
	}


	public boolean isMobileDisconnection() {
		return mobileDisconnection;
	}


	public boolean isMobileLight() {
		return mobileLight;
	}

	public boolean isMobileNotification() {
		return mobileNotification;
	}

	public boolean isMobileVibrator() {
		return mobileVibrator;
	}

	public boolean isRtrivrNotification() {
		return rtrivrNotification;
	}

	/**
	 * Prints all fifteen fields for logs, with the string fields in quotes.
	 */
	@Override
	public String toString() {
		return "BleSettingsRecordData{" +
				"address='" + address + '\'' +
				", rtrivrNotification=" + rtrivrNotification +
				", mobileNotification=" + mobileNotification +
				", mobileVibrator=" + mobileVibrator +
				", mobileLight=" + mobileLight +
				", mobileDisconnection=" + mobileDisconnection +
				", cubeMobileDisconnection=" + cubeMobileDisconnection +
				", antilostZoonEnable=" + antilostZoonEnable +
				", antilostLevel=" + antilostLevel +
				", mobileAlarmSrc='" + mobileAlarmSrc + '\'' +
				", imageBackgroundPath='" + imageBackgroundPath + '\'' +
				", safezoon_wifi='" + safezoonWifi + '\'' +
				", safetime_start=" + safetimeStart +
				", safetime_stop=" + safetimeStop +
				", safetime_enable=" + safetimeEnable +
				'}';
	}

	public void setAddress(String address) {
		this.address = address;
	}


	public void setImageBackgroundPath(String imageBackgroundPath) {
		this.imageBackgroundPath = imageBackgroundPath;
	}


	public String getImageBackgroundPath() {
		return imageBackgroundPath;
	}


	public String getMobileAlarmSrc() {
		return mobileAlarmSrc;
	}


	public int getSafetimeEnable() {
		return safetimeEnable;
	}


	public int getSafetimeStart() {
		return safetimeStart;
	}


	public int getSafetimeStop() {
		return safetimeStop;
	}


	public void setAntilostZoonEnable(boolean antilostZoonEnable) {
		this.antilostZoonEnable = antilostZoonEnable;
	}


	public void setSafetimeEnable(int safetimeEnable) {
		this.safetimeEnable = safetimeEnable;
	}


	public void setSafetimeStart(int safetimeStart) {
		this.safetimeStart = safetimeStart;
	}


	public void setSafezoonWifi(String safezoonWifi) {
		this.safezoonWifi = safezoonWifi;
	}


	public void setAntilostLevel(int antilostLevel) {
		this.antilostLevel = antilostLevel;
	}


	public void setCubeMobileDisconnection(boolean cubeMobileDisconnection) {
		this.cubeMobileDisconnection = cubeMobileDisconnection;
	}


	public void setMobileDisconnection(boolean mobileDisconnection) {
		this.mobileDisconnection = mobileDisconnection;
	}


	public void setSafetimeStop(int safetimeStop) {
		this.safetimeStop = safetimeStop;
	}

}
