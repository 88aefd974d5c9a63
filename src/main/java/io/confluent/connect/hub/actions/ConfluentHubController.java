/*
 * Installs one plugin by reading its manifest from a local zip or from the hub, then asking the
 * Installable whether to replace an existing install and whether each license is accepted. It then
 * unpacks the zip into componentDir and adds componentDir to plugin.path in each worker config.
 * Storage does all file work and Repository all hub requests. The finally block removes any
 * temporary folder, however handle ends.
 */
package io.confluent.connect.hub.actions;

import io.confluent.connect.hub.cli.ExitCode;
import io.confluent.connect.hub.io.Storage;
import io.confluent.connect.hub.platform.InstallationTypeConsumer;
import io.confluent.connect.hub.rest.Repository;
import io.confluent.pluginregistry.rest.entities.PluginLicense;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;
import java.util.List;

import static io.confluent.connect.hub.utils.NamingUtils.getArchiveName;
import static io.confluent.connect.hub.utils.NamingUtils.getArchivePath;
import static io.confluent.connect.hub.utils.NamingUtils.getInstallToComponentFolder;
import static io.confluent.connect.hub.utils.NamingUtils.getManifestPath;
import static io.confluent.connect.hub.utils.NamingUtils.getPathForComponent;

/** Installs a plugin from a local zip or the hub and adds its folder to the workers' plugin.path. */
public class ConfluentHubController {
  private static final String TMP_DIR_PREFIX = "confluent-hub-tmp";
  private static final String PLUGIN_PATH_CONFIG = "plugin.path";

  private final Storage storage;
  private final Repository repository;

  public ConfluentHubController(Storage storage, Repository repository) {
    this.storage = storage;
    this.repository = repository;
  }

  public ExitCode handle(Installable installable) {
    String component = installable.getComponent();
    String componentDir = installable.getComponentDir();
    File tmp = null;
    try {
      // Any path that exists is taken as a local zip, and any other string, such as o/n:1.0, as a
      // hub coordinate.
      boolean local = storage.exists(component);
      File zip = new File(component);
      PluginManifest manifest;
      if (local) {
        tmp = storage.createTmpDir(TMP_DIR_PREFIX);
        storage.unzip(zip, tmp);
        manifest = storage.loadManifest(getManifestPath(tmp.getPath()));
      } else {
        manifest = repository.getManifest(getPathForComponent(component));
      }
      // The folder name holds no version, e.g. componentDir /opt/p with owner o and name n gives
      // /opt/p/o-n, so an older version of the plugin counts as installed.
      String installFolder = getInstallToComponentFolder(componentDir, manifest);
      System.out.println("Installing " + manifest.getPluginId() + " into " + installFolder);

      InstallationTypeConsumer installation = new InstallationTypeConsumer(installFolder);
      if (storage.exists(componentDir)) {
        storage.list(componentDir, installation, false);
      }
      // Replacing is asked before any license, and a refusal ends the install before componentDir
      // changes.
      if (installation.isInstalled() && !installable.getForce().apply(installFolder)) {
        return ExitCode.ALREADY_INSTALLED;
      }
      for (PluginLicense license : manifest.getLicenses()) {
        if (!installable.getLicenseAcceptedConfirmation().apply(license)) {
          return ExitCode.LICENSE_REJECTED;
        }
      }

      if (!local) {
        tmp = storage.createTmpDir(TMP_DIR_PREFIX);
        zip = new File(tmp.getPath() + File.separatorChar + getArchiveName(manifest));
        storage.verifiedCopy(
            repository.getResourceAsStream(getArchivePath(manifest)),
            zip.getPath(),
            manifest.getArchive());
      }
      // For a hub plugin, the old folder is removed only after the download passed its checksum,
      // so a failed download leaves it in place. Removing it also keeps files the new version
      // dropped from lingering.
      if (installation.isInstalled()) {
        storage.delete(installFolder);
      }
      storage.createDirectories(componentDir);
      storage.unzip(zip, new File(installFolder));

      for (String config : installable.getWorkerConfigs()) {
        List<String> pluginPath = storage.getPropertyValues(config, PLUGIN_PATH_CONFIG);
        // componentDir, not the plugin folder, goes into plugin.path, so later plugins in the same
        // dir need no new entry.
        if (!pluginPath.contains(componentDir)) {
          pluginPath.add(componentDir);
          storage.updateConfig(config, PLUGIN_PATH_CONFIG, pluginPath);
          System.out.println("Added " + componentDir + " to " + PLUGIN_PATH_CONFIG + " in " + config);
        }
      }
      return ExitCode.SUCCESSFUL_COMPLETION;
    } finally {
      if (tmp != null) {
        storage.delete(tmp.getPath());
      }
    }
  }
}
