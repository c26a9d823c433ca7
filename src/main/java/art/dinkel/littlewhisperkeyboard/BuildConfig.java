package art.dinkel.littlewhisperkeyboard;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "art.dinkel.littlewhisperkeyboard.dev";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "dev";
  public static final int VERSION_CODE = 8007;
  public static final String VERSION_NAME = "0.9.5-dev";
  public static final String BUILD_ENVIRONMENT = "dev";
}
