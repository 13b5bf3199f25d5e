package eu.melrito;

/**
 * Build constants, written by hand because the generated BuildConfig belongs to the R package.
 */
public final class BuildConfig {
    /**
     * Servers offered on the login screen as "label;host". The first one is the default.
     */
    public static final String[] SERVERS = {
            "FleetCloud;mobile.fleetcloud.example",
            "AltServer;mobile.altserver.example"
    };

    private BuildConfig() {
    }
}
