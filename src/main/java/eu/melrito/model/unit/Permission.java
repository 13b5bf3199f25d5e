package eu.melrito.model.unit;

/**
 * An object with a permission mask.
 */
public interface Permission {
    /**
     * True when any of the requested permission bits is set.
     */
    boolean hasPermission(int permission);
}
