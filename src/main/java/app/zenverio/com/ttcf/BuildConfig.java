package app.zenverio.com.ttcf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.zenverio.com.ttcf";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "official_website_01";
  public static final int VERSION_CODE = 20160226;
  public static final String VERSION_NAME = "1.2.0";
}
