package io.confluent.connect.hub.platform;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

/** Notes whether one of the entries handed to it is the plugin's install folder. */
public class InstallationTypeConsumer implements Consumer<Path> {
  private final Path installFolderName;
  private boolean installed;

  public InstallationTypeConsumer(String installFolder) {
    this.installFolderName = Paths.get(installFolder).getFileName();
  }

  @Override
  public void accept(Path entry) {
    installed |= installFolderName.equals(entry.getFileName());
  }

  public boolean isInstalled() {
    return installed;
  }
}
