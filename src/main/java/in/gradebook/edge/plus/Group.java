/*
 * Holds a group's name and id plus a map from package id to package name. The package methods
 * create the map on first use, but getPackages returns null until one of them or setPackages has
 * run.
 */
package in.gradebook.edge.plus;

import java.util.HashMap;

public class Group {
	private String groupName;
	private String groupId;

	private HashMap<String, String> packages;

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setPackages(HashMap<String, String> packages) {
		this.packages = packages;
	}

	public HashMap<String, String> getPackages() {
		return packages;
	}

	public void addPackage(String id, String name) {
		if (packages == null)
			packages = new HashMap<String, String>();
		packages.put(id, name);
	}

	public void removePackage(String id) {
		if (packages == null)
			packages = new HashMap<String, String>();
		if (packages.containsKey(id))
			packages.remove(id);
	}

	public String getPackageName(String id) {
		if (packages == null)
			packages = new HashMap<String, String>();

		// Returns null both for an unknown id and for an id mapped to null.
		return packages.containsKey(id) ? packages.get(id) : null;
	}

}
