package vn.com.velvaro.pwa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vn.com.velvaro.pwa.warehouse";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "warehouse";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3.1";
  public static final String PWA_APP_KEY = "warehouse";
  public static final String PWA_HOME_URL = "https://pwa-host.example/mobile/warehouse";
  public static final String NATIVE_UA = "Example-Warehouse-Android";
}
