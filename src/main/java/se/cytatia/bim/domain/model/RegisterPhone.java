/*
 * Bundles an app id, an app GUID and a phone number for a phone registration. An instance is
 * either built empty and filled by setters, or filled all at once by the constructor.
 */
package se.cytatia.bim.domain.model;

public class RegisterPhone {

	private String appId;
	private String appGuid;
	private String phoneNumber;

	public RegisterPhone() {
	}

	public RegisterPhone(String aId, String appGuid, String phoneNumber) {
		this.appId = aId;
		this.appGuid = appGuid;
		this.phoneNumber = phoneNumber;

	}

	public String getAppGuid() {
		return appGuid;
	}

	public String getAppId() {
		return appId;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}



	public void setAppGuid(String appGuid) {
		this.appGuid = appGuid;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String toString() {
		// Labels are joined with no separator between fields, e.g.
		// "aId:7appGuid:gphoneNumber:123", and a null field prints as "null".
		return "aId:" + appId + "appGuid:" + appGuid + "phoneNumber:" + phoneNumber;
	}
}
