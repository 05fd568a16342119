package studio.solrevik.companion;

public final class BuildConfig {
  public static final String FLAVOR = "aster";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.7.2";
  public static final int VERSION_CODE = 3482416;
  public static final String APPLICATION_ID = "studio.solrevik.aster";
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APP_DISPLAY_NAME = "Aster";
  public static final boolean IS_ASTER = true;
  public static final String UPDATE_APK_PREFIX = "aster";
  public static final String UPDATE_MANIFEST_URL = "https://portal.example/downloads/aster/manifest.json";
}
