package fish.wof.wof;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
