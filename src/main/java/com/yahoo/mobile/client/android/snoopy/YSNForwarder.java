/*
 * Holds a project id and a space id set at construction; the project id can be read back.
 */
package com.yahoo.mobile.client.android.snoopy;

public class YSNForwarder {

	private String projectId;
	private String spaceId;

	public YSNForwarder(String projectId, String spaceId) {
		this.projectId = projectId;
		this.spaceId = spaceId;
	}

	public String getProjectId() {
		return projectId;
	}
}
