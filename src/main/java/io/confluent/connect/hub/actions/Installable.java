package io.confluent.connect.hub.actions;

import io.confluent.pluginregistry.rest.entities.PluginLicense;

import java.util.List;
import java.util.function.Function;

/** What to install and where, and how to ask the user. */
public interface Installable {
  /** A local zip path, owner/name:version or owner/name:latest. */
  String getComponent();

  String getComponentDir();

  List<String> getWorkerConfigs();

  Function<PluginLicense, Boolean> getLicenseAcceptedConfirmation();

  /** Asked with the folder of the existing install. */
  Function<String, Boolean> getForce();
}
