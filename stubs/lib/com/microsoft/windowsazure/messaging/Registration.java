package com.microsoft.windowsazure.messaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Azure Notification Hubs: a device's registration with a hub.
 */
public class Registration {
	private final String registrationId;
	private final String pnsHandle;
	private final List<String> tags;

	Registration(String registrationId, String pnsHandle, String[] tags) {
		this.registrationId = registrationId;
		this.pnsHandle = pnsHandle;
		this.tags = tags == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(tags));
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public String getPNSHandle() {
		return pnsHandle;
	}

	public List<String> getTags() {
		return new ArrayList<String>(tags);
	}
}
