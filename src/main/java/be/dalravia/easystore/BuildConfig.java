package be.dalravia.easystore;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "be.dalravia.easystore";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.2.359-kiosk7";
    public static final int VERSION_CODE = 587;
}
