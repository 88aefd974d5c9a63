/*
 * Runs ConfluentHubController.handle against mocked Storage, Repository and Installable, then
 * checks the returned ExitCode and the exact storage and repository calls for installs from the
 * hub and from a local zip. Before each test, setup builds fresh mocks. The repository serves
 * manifests parsed from JSON test resources plus one dummy archive stream. Storage hands out a
 * fixed temp directory and a one-entry plugin.path. The installable names a single worker config
 * and a component directory. Each test then overrides the component name, force predicate, listing
 * or license answer and calls handle once.
 */
import io.confluent.connect.hub.actions.ConfluentHubController;
import io.confluent.connect.hub.actions.Installable;
import io.confluent.connect.hub.cli.ExitCode;
import io.confluent.connect.hub.io.Storage;
import io.confluent.connect.hub.platform.InstallationTypeConsumer;
import io.confluent.connect.hub.rest.Repository;
import io.confluent.connect.hub.utils.NamingUtils;
import io.confluent.pluginregistry.rest.entities.PluginArchive;
import io.confluent.pluginregistry.rest.entities.PluginLicense;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

import static io.confluent.connect.hub.utils.NamingUtils.getInstallToComponentFolder;
import static io.confluent.connect.hub.utils.NamingUtils.getPathForComponent;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.isA;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ConfluentHubControllerTest {
  /**
   * Resource names are relative, so getResourceAsStream resolves them against this class's
   * package, which is the default package here, making them classpath-root files.
   */
  private static final String REPLICATOR_MANIFEST_OLDEST =
      "kafka-connect-replicator-4.0.0.json";
  private static final String REPLICATOR_MANIFEST_NEWEST =
      "kafka-connect-replicator-4.1.0.json";
  private static final String REPLICATOR_MANIFEST_NEWEST_LOCAL =
      "kafka-connect-replicator-4.1.1-local.json";

  /**
   * Coordinates as typed by a user, owner/name:version; the "latest" form is expected to resolve
   * through the unversioned REST path below.
   */
  private static final String REPLICATOR_COMPONENT_HUB_OLDEST_VERSION =
      "confluentinc/kafka-connect-replicator:4.0.0";
  private static final String REPLICATOR_COMPONENT_HUB_NEWEST_VERSION =
      "confluentinc/kafka-connect-replicator:4.1.0";
  private static final String REPLICATOR_COMPONENT_HUB_LATEST_VERSION =
      "confluentinc/kafka-connect-replicator:latest";

  /**
   * The repository mock is stubbed on these literal strings, so the controller must build exactly
   * these paths; any other path gets Mockito's default null manifest.
   */
  private static final String REPLICATOR_LATEST_VERSION_REST =
      "/api/plugins/confluentinc/kafka-connect-replicator";
  private static final String REPLICATOR_OLDEST_VERSION_REST =
      "/api/plugins/confluentinc/kafka-connect-replicator/versions/4.0.0";
  private static final String REPLICATOR_NEWEST_VERSION_REST =
      "/api/plugins/confluentinc/kafka-connect-replicator/versions/4.1.0";

  private static final String REPLICATOR_ARCHIVE_OLDEST_REST =
      "/api/plugins/confluentinc/kafka-connect-replicator/versions/4.0.0/archive";
  private static final String REPLICATOR_ARCHIVE_NEWEST_REST =
      "/api/plugins/confluentinc/kafka-connect-replicator/versions/4.1.0/archive";

  /**
   * File names expected inside the temp directory, where each test verifies verifiedCopy writes to
   * tmp dir + separator + this name.
   */
  private static final String REPLICATOR_ARCHIVE_OLDEST =
      "confluentinc-kafka-connect-replicator-4.0.0.zip";
  private static final String REPLICATOR_ARCHIVE_NEWEST =
      "confluentinc-kafka-connect-replicator-4.1.0.zip";
  private static final String COMPONENT_DIR = "/usr/sample-user/plugins";
  /**
   * Folder created under COMPONENT_DIR by unzip; the list stubs also report this path to simulate
   * an existing install.
   */
  private static final String REPLICATOR_INSTALLED_NAME =
      "confluentinc-kafka-connect-replicator";

  /**
   * The trailing slash lets an archive name be appended directly to form a local component path.
   */
  private static final String LOCAL_COMPONENTS_PATH = "/usr/sample-user/downloads/";

  private static final String TMP_DIR_PREFIX = "confluent-hub-tmp";

  private static final String WORKER_CONFIG = "/opt/cp/etc/connect.properties";
  private static final String PLUGIN_PATH_CONFIG = "plugin.path";

  private Installable installable;
  private Storage storage;
  private Repository repository;
  private ConfluentHubController controller;

  /**
   * Kept as fields so verifications can compare archives and plugin ids with the very instances
   * the repository mock returns.
   */
  private PluginManifest newestManifest;
  private PluginManifest oldestManifest;
  private PluginManifest newestLocalManifest;

  @Before
  public void setup() throws IOException {
    installable = mockInstallable(Collections.singletonList(WORKER_CONFIG), COMPONENT_DIR);

    // One list instance feeds both the getPropertyValues answer and the eq matcher of the
    // updateConfig stub, so if the controller appends to the returned list, the stub's expected
    // value moves with it.
    List<String> pluginPath = new ArrayList<>();
    pluginPath.add("/dir1");
    storage = mockStorage(WORKER_CONFIG, PLUGIN_PATH_CONFIG, pluginPath);

    repository = mockRepository();

    // Storage and repository are fixed at construction, while the installable is supplied per call
    // to handle.
    controller = new ConfluentHubController(storage, repository);
  }

  private Repository mockRepository() throws IOException {
    Repository repositoryMock = mock(Repository.class);
    newestManifest =
            PluginManifest.fromJson(getClass().getResourceAsStream(REPLICATOR_MANIFEST_NEWEST));
    oldestManifest =
            PluginManifest.fromJson(getClass().getResourceAsStream(REPLICATOR_MANIFEST_OLDEST));
    newestLocalManifest =
        PluginManifest.fromJson(getClass().getResourceAsStream(REPLICATOR_MANIFEST_NEWEST_LOCAL));

    when(repositoryMock.getManifest(REPLICATOR_NEWEST_VERSION_REST))
            .thenReturn(newestManifest);
    when(repositoryMock.getManifest(REPLICATOR_OLDEST_VERSION_REST))
            .thenReturn(oldestManifest);

    // The unversioned path also yields the 4.1.0 manifest, so a "latest" install must download the
    // 4.1.0 archive.
    when(repositoryMock.getManifest(REPLICATOR_LATEST_VERSION_REST))
            .thenReturn(newestManifest);

    // One mocked stream serves both archives; its content does not matter because verifiedCopy,
    // the method it is handed to, is stubbed to do nothing.
    InputStream mockIs = mock(InputStream.class);
    when(repositoryMock.getResourceAsStream(REPLICATOR_ARCHIVE_OLDEST_REST))
            .thenReturn(mockIs);
    when(repositoryMock.getResourceAsStream(REPLICATOR_ARCHIVE_NEWEST_REST))
            .thenReturn(mockIs);
    return repositoryMock;
  }

  private Storage mockStorage(String configPath, String key, List<String> values) {
    Storage storageMock = mock(Storage.class);

    // Every temp-dir request, whatever the prefix, returns the same path, so tests can predict
    // copy targets, unzip sources and the final delete.
    when(storageMock.createTmpDir(anyString())).thenReturn(new File(getTmpDirName()));
    doNothing().when(storageMock).verifiedCopy(
            isA(InputStream.class),
            isA(String.class),
            isA(PluginArchive.class)
    );

    doNothing().when(storageMock).updateConfig(
        eq(configPath),
        eq(key),
        eq(values)
    );

    // Tests that need other existing plugin.path entries restub this call, as
    // doUpdateWorkerConfigsAppendTest does.
    when(storageMock.getPropertyValues(
            eq(configPath),
            eq(key)
    )).thenReturn(values);
    return storageMock;
  }

  private Installable mockInstallable(List<String> workerConfig, String componentDir) {
    Installable installableMock = mock(Installable.class);
    when(installableMock.getWorkerConfigs()).thenReturn(workerConfig);
    when(installableMock.getComponentDir()).thenReturn(componentDir);

    // Answers true for any PluginLicense, so the license gate passes unless a test replaces the
    // function, as licenseRejectedTest does.
    Function<PluginLicense, Boolean> licenseAcceptanceMock = mock(Function.class);
    when(licenseAcceptanceMock.apply(isA(PluginLicense.class))).thenReturn(true);
    when(installableMock.getLicenseAcceptedConfirmation())
            .thenReturn(licenseAcceptanceMock);
    return installableMock;
  }

  /**
   * Yields "/tmp/ConfluentHubControllerTest", since the class sits in the default package.
   */
  private String getTmpDirName() {
    return "/tmp/" + getClass().getName();
  }

  @Test
  public void installLatestFromHubTest() {
    // A "latest" coordinate should cause the following chain: a local-file exists check, then a
    // manifest fetch via the unversioned path, a scan of the component dir, a download of the
    // newest archive into temp, a verified copy, directory creation, an unzip into the installed
    // folder, and temp cleanup.
    when(installable.getComponent()).thenReturn(REPLICATOR_COMPONENT_HUB_LATEST_VERSION);
    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);
    ExitCode exitCode = controller.handle(installable);
    Assert.assertEquals(ExitCode.SUCCESSFUL_COMPLETION, exitCode);

    // The coordinate string itself is checked with exists, which lets the controller tell a local
    // archive path from a hub coordinate.
    verify(storage).exists(REPLICATOR_COMPONENT_HUB_LATEST_VERSION);
    verify(repository).getManifest(REPLICATOR_LATEST_VERSION_REST);
    verify(storage).list(eq(COMPONENT_DIR), isA(InstallationTypeConsumer.class), eq(false));
    verify(repository)
            .getResourceAsStream(REPLICATOR_ARCHIVE_NEWEST_REST);
    verify(storage).verifiedCopy(
            isA(InputStream.class),
            eq(getTmpDirName() + File.separatorChar + REPLICATOR_ARCHIVE_NEWEST),
            eq(newestManifest.getArchive())
    );
    verify(storage).createDirectories(eq(COMPONENT_DIR));
    verify(storage).unzip(
            eq(new File(getTmpDirName() + File.separatorChar + REPLICATOR_ARCHIVE_NEWEST)),
            eq(new File(COMPONENT_DIR + File.separatorChar + REPLICATOR_INSTALLED_NAME))
    );
    verify(storage).delete(eq(getTmpDirName()));
  }

  @Test
  public void doInstallFromLocalTest() {
    // Resolves to "/usr/sample-user/downloads/confluentinc-kafka-connect-replicator-4.1.0.zip",
    // which exists reports as present.
    String localComponentName = LOCAL_COMPONENTS_PATH + REPLICATOR_ARCHIVE_NEWEST;

    when(storage.exists(eq(localComponentName))).thenReturn(true);
    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);
    // The local flow first unzips the archive into the temp dir so the manifest can be read at
    // getManifestPath(tmp). That local manifest then names the install folder, and the same zip is
    // unzipped a second time straight into COMPONENT_DIR.
    when(storage.loadManifest(eq(NamingUtils.getManifestPath(getTmpDirName()))))
        .thenReturn(newestLocalManifest);
    when(installable.getComponent()).thenReturn(localComponentName);

    ExitCode exitCode = controller.handle(installable);
    Assert.assertEquals(ExitCode.SUCCESSFUL_COMPLETION, exitCode);

    verify(storage).exists(eq(LOCAL_COMPONENTS_PATH + REPLICATOR_ARCHIVE_NEWEST));
    verify(storage).createTmpDir(eq(TMP_DIR_PREFIX));
    verify(storage).unzip(
        eq(new File(LOCAL_COMPONENTS_PATH + REPLICATOR_ARCHIVE_NEWEST)),
        eq(new File(getTmpDirName()))
    );
    verify(storage).loadManifest(eq(NamingUtils.getManifestPath(getTmpDirName())));
    verify(storage).delete(eq(getTmpDirName()));
    verify(storage).list(eq(COMPONENT_DIR), isA(Consumer.class), eq(false));
    verify(storage).unzip(
        eq(new File(LOCAL_COMPONENTS_PATH + REPLICATOR_ARCHIVE_NEWEST)),
        eq(new File(COMPONENT_DIR + File.separatorChar + REPLICATOR_INSTALLED_NAME))
    );
  }

  @Test
  public void pluginPathFromWorkerConfigTest() {
    when(installable.getComponent()).thenReturn(REPLICATOR_COMPONENT_HUB_NEWEST_VERSION);
    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);
    ExitCode exitCode = controller.handle(installable);
    Assert.assertEquals(ExitCode.SUCCESSFUL_COMPLETION, exitCode);

    verify(storage).exists(REPLICATOR_COMPONENT_HUB_NEWEST_VERSION);
    // Passes only if getPathForComponent on the manifest's plugin id gives the same path the
    // controller requested, tying the naming helper to the stubbed REST path.
    verify(repository).getManifest(getPathForComponent(newestManifest.getPluginId()));
    verify(storage).list(eq(COMPONENT_DIR), isA(Consumer.class), eq(false));

    verify(repository).getResourceAsStream(eq(REPLICATOR_ARCHIVE_NEWEST_REST));
    verify(storage).verifiedCopy(
            isA(InputStream.class),
            eq(getTmpDirName() + File.separatorChar + REPLICATOR_ARCHIVE_NEWEST),
            eq(newestManifest.getArchive())
    );
    verify(storage).createDirectories(eq(COMPONENT_DIR));
    verify(storage).unzip(
            eq(new File(getTmpDirName() + File.separatorChar + REPLICATOR_ARCHIVE_NEWEST)),
            eq(new File(COMPONENT_DIR + File.separatorChar + REPLICATOR_INSTALLED_NAME))
    );
    verify(storage).delete(eq(getTmpDirName()));
  }

  @Test
  public void installExistingNoForce() {
    when(installable.getComponent()).thenReturn(REPLICATOR_COMPONENT_HUB_NEWEST_VERSION);

    // With force answering false for any input and an install already present, handle must return
    // ALREADY_INSTALLED.
    when(installable.getForce()).thenReturn(v -> false);

    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);
    // Makes list call the consumer at argument index 1 with
    // COMPONENT_DIR/confluentinc-kafka-connect-replicator, as if the directory scan found an
    // existing install.
    doAnswer(
            (x) -> {
              Consumer consumer = x.getArgument(1);
              consumer.accept(Paths.get(COMPONENT_DIR, REPLICATOR_INSTALLED_NAME));
              return null;
            }
    ).when(storage).list(eq(COMPONENT_DIR), isA(Consumer.class), eq(false));

    ExitCode exitCode = controller.handle(installable);

    Assert.assertEquals(ExitCode.ALREADY_INSTALLED, exitCode);

    // Only the lookup steps up to the scan are verified; nothing after the early exit is asserted
    // either way.
    verify(storage).exists(eq(REPLICATOR_COMPONENT_HUB_NEWEST_VERSION));
    verify(repository).getManifest(eq(getPathForComponent(newestManifest.getPluginId())));
    verify(storage).list(eq(COMPONENT_DIR), isA(Consumer.class), eq(false));
  }

  @Test
  public void installExistingForce() {
    when(installable.getComponent()).thenReturn(REPLICATOR_COMPONENT_HUB_OLDEST_VERSION);
    // Force answering true lets the install proceed over the existing folder, using the 4.0.0
    // coordinate to check that the oldest archive path is followed end to end.
    when(installable.getForce()).thenReturn(v -> true);
    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);
    doAnswer(
            (x) -> {
              Consumer consumer = x.getArgument(1);
              consumer.accept(Paths.get(COMPONENT_DIR, REPLICATOR_INSTALLED_NAME));
              return null;
            }
    ).when(storage).list(eq(COMPONENT_DIR), isA(Consumer.class), eq(false));

    ExitCode exitCode = controller.handle(installable);

    Assert.assertEquals(ExitCode.SUCCESSFUL_COMPLETION, exitCode);

    verify(storage).exists(eq(REPLICATOR_COMPONENT_HUB_OLDEST_VERSION));
    verify(repository).getManifest(eq(getPathForComponent(oldestManifest.getPluginId())));
    verify(storage).list(eq(COMPONENT_DIR), isA(Consumer.class), eq(false));
    // The old install folder is deleted here, and the temp dir is deleted separately at the end;
    // the two arguments differ, so each verify matches once.
    verify(storage).delete(eq(getInstallToComponentFolder(COMPONENT_DIR, oldestManifest)));

    verify(storage).createTmpDir(eq(TMP_DIR_PREFIX));
    verify(repository).getResourceAsStream(eq(REPLICATOR_ARCHIVE_OLDEST_REST));
    verify(storage).verifiedCopy(
            isA(InputStream.class),
            eq(getTmpDirName() + File.separatorChar + REPLICATOR_ARCHIVE_OLDEST),
            eq(oldestManifest.getArchive())
    );
    verify(storage).createDirectories(eq(COMPONENT_DIR));
    verify(storage).unzip(
            eq(new File(getTmpDirName() + File.separatorChar + REPLICATOR_ARCHIVE_OLDEST)),
            eq(new File(COMPONENT_DIR + File.separatorChar + REPLICATOR_INSTALLED_NAME))
    );
    verify(storage).delete(eq(getTmpDirName()));
  }

  @Test
  public void doUpdateWorkerConfigsAppendTest() {
    when(installable.getComponent()).thenReturn(REPLICATOR_COMPONENT_HUB_NEWEST_VERSION);
    when(installable.getForce()).thenReturn(v -> true);
    when(storage.exists(eq(COMPONENT_DIR))).thenReturn(true);

    // These two entries replace the "/dir1" list from setup for this test.
    List<String> existingConfigs = new ArrayList<>();
    existingConfigs.add("/usr/custom/location1");
    existingConfigs.add("/usr/custom/location2");

    // A copy is returned so that whatever the controller does to the returned list cannot alter
    // existingConfigs, which is reused to build the expected value.
    when(storage.getPropertyValues(
        eq(WORKER_CONFIG),
        eq(PLUGIN_PATH_CONFIG)
    )).thenReturn(new ArrayList<>(existingConfigs));


    ExitCode exitCode = controller.handle(installable);

    Assert.assertEquals(ExitCode.SUCCESSFUL_COMPLETION, exitCode);

    // Expected argument is ["/usr/custom/location1", "/usr/custom/location2",
    // "/usr/sample-user/plugins"]; List equality is ordered, so the component dir must be appended
    // last.
    List<String> updatedConfigs = new ArrayList<>(existingConfigs);
    updatedConfigs.add(COMPONENT_DIR);
    verify(storage).updateConfig(
        eq(WORKER_CONFIG),
        eq(PLUGIN_PATH_CONFIG),
        eq(updatedConfigs)
    );
  }

  @Test
  public void licenseRejectedTest() {
    String localComponentName = LOCAL_COMPONENTS_PATH + REPLICATOR_ARCHIVE_NEWEST;
    when(storage.exists(eq(localComponentName))).thenReturn(true);
    when(storage.loadManifest(eq(NamingUtils.getManifestPath(getTmpDirName()))))
        .thenReturn(newestLocalManifest);
    when(installable.getComponent()).thenReturn(localComponentName);
    // Replaces the accepting mock with a lambda that rejects every license, so handle should
    // return LICENSE_REJECTED after reading the local manifest.
    when(installable.getLicenseAcceptedConfirmation()).thenReturn(license -> false);

    Assert.assertEquals(ExitCode.LICENSE_REJECTED, controller.handle(installable));

    // The source is matched with any(), so the earlier unzip into the temp dir is still allowed;
    // only an unzip into the component folder is forbidden.
    verify(storage, never()).unzip(any(), eq(new File(
        getInstallToComponentFolder(COMPONENT_DIR, newestLocalManifest))));
    verify(storage, never()).updateConfig(anyString(), anyString(), any());
    // The temp directory is still deleted on the rejection path, so the manifest-extraction folder
    // does not outlive a rejected install.
    verify(storage).delete(eq(getTmpDirName()));
  }
}
