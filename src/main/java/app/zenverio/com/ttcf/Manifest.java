package app.zenverio.com.ttcf;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  /**
   * Generated from the manifest's custom permission; change it there, not here.
   */
  public static final class permission {
    public static final String ttcf = "getui.permission.GetuiService.app.ttcf.com.ttcf";
  }
}
