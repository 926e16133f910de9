package kairo.app.config;

/** Stands in for the engine's app settings: the debug switch. */
public final class AppConfig {
    private AppConfig() {}

    public static boolean debugMode;
}
