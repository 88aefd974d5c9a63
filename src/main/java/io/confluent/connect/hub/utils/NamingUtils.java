/*
 * Derives a plugin's hub REST paths and its local file and folder names from its coordinate or
 * manifest.
 */
package io.confluent.connect.hub.utils;

import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class NamingUtils {
  private static final String PLUGINS_PATH = "/api/plugins/";
  private static final String LATEST_VERSION = "latest";

  private NamingUtils() {
  }

  /** Maps owner/name:version to its REST path; without a version part the hub answers the newest. */
  public static String getPathForComponent(String component) {
    String path = PLUGINS_PATH + StringUtils.substringBeforeLast(component, ":");
    String version = StringUtils.substringAfterLast(component, ":");
    // o/n:1.0 gives /api/plugins/o/n/versions/1.0, while o/n:latest gives /api/plugins/o/n.
    return LATEST_VERSION.equals(version) ? path : path + "/versions/" + version;
  }

  /**
   * The manifest's own version is used, so o/n:1.0 gives /api/plugins/o/n/versions/1.0/archive.
   */
  public static String getArchivePath(PluginManifest manifest) {
    return getPathForComponent(manifest.getPluginId()) + "/archive";
  }

  public static String getArchiveName(PluginManifest manifest) {
    return getFolderName(manifest) + "-" + manifest.getVersion() + ".zip";
  }

  public static String getManifestPath(String dir) {
    return dir + File.separatorChar + "manifest.json";
  }

  /**
   * The version is left out, so every version of a plugin lands in the same folder, which is how a
   * reinstall finds the old one.
   */
  public static String getInstallToComponentFolder(String componentDir, PluginManifest manifest) {
    return componentDir + File.separatorChar + getFolderName(manifest);
  }

  private static String getFolderName(PluginManifest manifest) {
    return manifest.getOwner() + "-" + manifest.getName();
  }
}
