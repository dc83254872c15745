package com.microsoft.windowsazure.messaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Azure Notification Hubs: a device's registration with a hub.
 */
public class Registration {
	private final List<String> tags;

	Registration(String[] tags) {
		this.tags = tags == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(tags));
	}

	public List<String> getTags() {
		return new ArrayList<String>(tags);
	}
}
