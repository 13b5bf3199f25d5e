package eu.melrito.model;

/**
 * Holds a camera's description text.
 */
public class Camera {
	public String description;
	public Camera(String description, String snapshotUrl) {
		this.description = description; 
	}
	public String getDescription() {
		return description;
	}
}
