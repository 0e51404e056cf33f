package fr.belvivel.mediacenter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "fr.belvivel.mediacenter.audio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "audio";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "";
  public static final MediaType MEDIA_TYPE = MediaType.Audio;
  public static final boolean SHOW_TABS = false;
}
