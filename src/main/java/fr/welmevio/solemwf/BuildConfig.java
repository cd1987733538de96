package fr.welmevio.solemwf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.toro.tempusdc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "TORO";
  public static final int VERSION_CODE = 10106;
  public static final String VERSION_NAME = "1.1.3";
  public static final boolean TOOLBOX_MODE = false;
  public static final String SERVER = "P";
  public static final String HTTP = "https://";
}
