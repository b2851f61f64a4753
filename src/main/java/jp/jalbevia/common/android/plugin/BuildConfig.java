package jp.jalbevia.common.android.plugin;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "jp.jalbevia.common.android.plugin";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "spyce";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.0";
  public static final boolean DEBUG_FLAG = true;
  public static final String PREF_NAME = "spyce_pref";
}
