/*
 * Command-line entry point for install. It parses the arguments into its own fields and, when no
 * worker configs are named, fills them in from PlatformInspector. It then passes itself as the
 * Installable to ConfluentHubController with a Repository at HUB_URL. Its license and replace
 * questions are answered on standard input.
 */
package io.confluent.connect.hub.cli;

import io.confluent.connect.hub.actions.ConfluentHubController;
import io.confluent.connect.hub.actions.Installable;
import io.confluent.connect.hub.io.Storage;
import io.confluent.connect.hub.platform.PlatformInspector;
import io.confluent.connect.hub.rest.Repository;
import io.confluent.pluginregistry.rest.entities.PluginLicense;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class InstallCommand implements Installable {
  private static final String USAGE = "Usage: hub install <zip path | owner/name:version | owner/name:latest>"
      + " --component-dir <dir> [--worker-configs <config>[,<config>...]]";
  /**
   * One Scanner serves the whole run, so each question reads the next input line. A Scanner reads
   * ahead, so a fresh one per question could lose lines the last one buffered.
   */
  private static final Scanner STDIN = new Scanner(System.in);

  private String component;
  private String componentDir;
  private List<String> workerConfigs;

  public static void main(String[] args) {
    InstallCommand command = new InstallCommand();
    // Options need a value after them. The first argument without a leading dash is the component,
    // and a second such argument or an unknown flag makes the input invalid. E.g. install
    // o/n:latest --component-dir /opt/p sets component o/n:latest and componentDir /opt/p.
    boolean valid = args.length > 0 && args[0].equals("install");
    for (int i = 1; valid && i < args.length; i++) {
      boolean hasValue = i + 1 < args.length;
      if (hasValue && args[i].equals("--component-dir")) {
        command.componentDir = args[++i];
      } else if (hasValue && args[i].equals("--worker-configs")) {
        command.workerConfigs = Arrays.asList(args[++i].split(","));
      } else if (command.component == null && !args[i].startsWith("-")) {
        command.component = args[i];
      } else {
        valid = false;
      }
    }
    if (!valid || command.component == null || command.componentDir == null) {
      System.err.println(USAGE);
      // BAD_INPUT exits with status 2.
      System.exit(ExitCode.BAD_INPUT.ordinal());
    }

    ExitCode exitCode;
    try {
      Storage storage = new Storage();
      // An explicit --worker-configs list turns detection off. If detection finds nothing, no
      // config file is touched.
      if (command.workerConfigs == null) {
        command.workerConfigs = new ArrayList<>();
        for (Pair<String, String> config : new PlatformInspector(storage).detectConfigs()) {
          System.out.println("Found worker config " + config.getLeft() + " (" + config.getRight() + ")");
          command.workerConfigs.add(config.getLeft());
        }
      }
      // An unset HUB_URL and an empty one both fall back to the local default.
      String url = StringUtils.defaultIfEmpty(System.getenv("HUB_URL"), "http://localhost:8080");
      exitCode = new ConfluentHubController(storage, new Repository(url)).handle(command);
    } catch (RuntimeException e) {
      System.err.println("Error: " + e.getMessage());
      exitCode = ExitCode.UNEXPECTED_ERROR;
    }
    System.exit(exitCode.ordinal());
  }

  @Override
  public String getComponent() {
    return component;
  }

  @Override
  public String getComponentDir() {
    return componentDir;
  }

  @Override
  public List<String> getWorkerConfigs() {
    return workerConfigs;
  }

  @Override
  public Function<PluginLicense, Boolean> getLicenseAcceptedConfirmation() {
    return license -> ask("Do you accept the license " + license.getName() + " (" + license.getUrl() + ")?");
  }

  @Override
  public Function<String, Boolean> getForce() {
    return folder -> ask(folder + " is already installed. Replace it?");
  }

  private static boolean ask(String question) {
    System.out.print(question + " [y/N] ");
    System.out.flush();
    // Only y or yes in any case, after trimming, counts as yes. An empty line or the end of input
    // gives no.
    return STDIN.hasNextLine() && STDIN.nextLine().trim().matches("(?i)y|yes");
  }
}
