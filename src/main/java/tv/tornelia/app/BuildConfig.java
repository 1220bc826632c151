package tv.tornelia.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tv.tornelia.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "0.7.0-beta.9";
  public static final String DEFAULT_SERVER_URL = "https://beta.media-server.example";
}
