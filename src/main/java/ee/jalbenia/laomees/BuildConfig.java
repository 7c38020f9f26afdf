package ee.jalbenia.laomees;

/**
 * Automatic build configuration file.
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ee.jalbenia.laomees";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "565";
  public static final int VERSION_CODE = 93;
}
