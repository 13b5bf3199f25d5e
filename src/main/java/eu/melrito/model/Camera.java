package eu.melrito.model;

/**
 * Holds a camera's description text and the URL of its picture.
 */
public class Camera {
	public String description;
	public String snapshotUrl;
	public Camera(String description, String snapshotUrl) {
		this.description = description; 
		this.snapshotUrl = snapshotUrl;
	}
	public String getDescription() {
		return description;
	}
	public String getSnapshotUrl() {
		return snapshotUrl;
	}
}
