/*
 * Lists worker configs for the install command when none are named. It checks the standard config
 * paths under the platform's root, then connect.properties in each folder named in a
 * confluent.current file in the temp directory. Each entry pairs a path with a note of where it
 * was found, which the command prints.
 */
package io.confluent.connect.hub.platform;

import io.confluent.connect.hub.io.Storage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/** Finds the worker configs of the platform that the launcher was started from. */
public class PlatformInspector {
  private static final String PACKAGE_BIN_PATH = "/usr/bin";
  private static final List<String> STANDARD_CONFIGS = List.of(
      "/etc/kafka/connect-distributed.properties",
      "/etc/kafka/connect-standalone.properties",
      "/etc/schema-registry/connect-avro-distributed.properties",
      "/etc/schema-registry/connect-avro-standalone.properties");

  private final Storage storage;
  private final String binAbsPath;

  public PlatformInspector(Storage storage) {
    this.storage = storage;
    this.binAbsPath = System.getProperty("bin.abs.path");
  }

  /** Each existing config path, with where it was found. */
  public List<Pair<String, String>> detectConfigs() {
    List<Pair<String, String>> configs = new ArrayList<>();
    boolean packageInstall = PACKAGE_BIN_PATH.equals(binAbsPath);
    // When bin.abs.path is /usr/bin, the configs are looked up at their absolute /etc paths.
    // Otherwise they are looked up under its parent, e.g. /opt/c/bin gives
    // /opt/c/etc/kafka/connect-distributed.properties.
    String root = packageInstall ? "" : storage.getParentDirectoryPath(binAbsPath);
    for (String config : STANDARD_CONFIGS) {
      if (storage.exists(root + config)) {
        configs.add(Pair.of(root + config, packageInstall ? "package install" : "archive " + root));
      }
    }
    // TMPDIR is joined with no separator, so /var/tmp/ gives /var/tmp/confluent.current.
    String currentPath = StringUtils.defaultIfEmpty(System.getenv("TMPDIR"), "/tmp/") + "confluent.current";
    if (storage.exists(currentPath)) {
      for (String current : storage.readLines(currentPath)) {
        String config = current + "/connect/connect.properties";
        if (storage.exists(config)) {
          configs.add(Pair.of(config, currentPath));
        }
      }
    }
    return configs;
  }
}
