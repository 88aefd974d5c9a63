/*
 * Tests that PlatformInspector.detectConfigs finds Connect worker config files through a mocked
 * Storage, in two install layouts. One is an extracted archive, whose configs sit under the parent
 * of the bin directory, plus a current-run directory named in a confluent.current file. The other
 * is a package install under /usr/bin, whose configs sit at absolute paths. Each test sets the
 * bin.abs.path system property and stubs Storage before it calls detectConfigs, then checks only
 * how many pairs come back.
 */
import io.confluent.connect.hub.io.Storage;
import io.confluent.connect.hub.platform.PlatformInspector;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class PlatformInspectorTest {

  /**
   * Both tests set this system property to a bin directory path before they construct the
   * inspector.
   */
  private static final String BIN_ABS_PATH_OPTION_NAME = "bin.abs.path";
  /**
   * The archive test appends these standard paths to the archive root, and the package test stubs
   * them as absolute paths.
   */
  private static final String STANDARD_DISTRIBUTED_CONFIG = "/etc/kafka/connect-distributed.properties";
  private static final String STANDARD_STANDALONE_CONFIG = "/etc/kafka/connect-standalone.properties";
  private static final String STANDARD_SCHEMA_REGISTRY_STANDALONE_CONFIG = "/etc/schema-registry/connect-avro-standalone.properties";
  private static final String STANDARD_SCHEMA_REGISTRY_DISTRIBUTED_CONFIG = "/etc/schema-registry/connect-avro-distributed.properties";
  private static final String TMPDIR_ENV_VAR = "TMPDIR";
  private static final String TEMP_DIR_DEFAULT = "/tmp/";
  private static final String CONFLUENT_CURRENT_PROPERTIES_FILE_NAME = "confluent.current";
  /**
   * This path is relative to the current-run directory read from confluent.current.
   */
  private static final String ARCHIVE_CONFLUENT_CURRENT_CONFIG = "/connect/connect.properties";

  @Test
  public void testDetectConfigsArchiveNoProcesses() {
    // Given...
    Storage storageMock = mock(Storage.class);
    String binAbsPathParent = "/path/to/extracted/archive/confluent-X.Y.Z-SNAPSHOT";
    String binAbsPath = binAbsPathParent + "/bin";
    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);
    // The parent of bin, here "/path/to/extracted/archive/confluent-X.Y.Z-SNAPSHOT", is the root
    // that the four standard config paths are stubbed under.
    when(storageMock.getParentDirectoryPath(eq(binAbsPath)))
        .thenReturn(binAbsPathParent);
    when(storageMock.exists(eq(binAbsPathParent + STANDARD_DISTRIBUTED_CONFIG)))
        .thenReturn(true);
    when(storageMock.exists(eq(binAbsPathParent + STANDARD_STANDALONE_CONFIG)))
        .thenReturn(true);
    when(storageMock.exists(eq(binAbsPathParent + STANDARD_SCHEMA_REGISTRY_DISTRIBUTED_CONFIG)))
        .thenReturn(true);
    when(storageMock.exists(eq(binAbsPathParent + STANDARD_SCHEMA_REGISTRY_STANDALONE_CONFIG)))
        .thenReturn(true);

    PlatformInspector inspector = new PlatformInspector(storageMock);

    // TMPDIR is used when it is set and non-empty, otherwise "/tmp/", so by default currentPath is
    // "/tmp/confluent.current".
    String tempDir = getEnvVar(TMPDIR_ENV_VAR, TEMP_DIR_DEFAULT);
    String currentPath = tempDir + CONFLUENT_CURRENT_PROPERTIES_FILE_NAME;
    String currentName = "confluent.XXX";
    String currentConfigPath = tempDir + currentName + ARCHIVE_CONFLUENT_CURRENT_CONFIG;
    when(storageMock.exists(currentPath)).thenReturn(true);
    // The file's one line names the current-run directory, e.g. "/tmp/confluent.XXX", and its
    // config at "/tmp/confluent.XXX/connect/connect.properties" is stubbed to exist, so five
    // configs are expected: the four standard ones plus this one.
    when(storageMock.readLines(currentPath)).thenReturn(Collections.singletonList(tempDir + currentName));
    when(storageMock.exists(tempDir + currentName)).thenReturn(true);
    when(storageMock.exists(currentConfigPath)).thenReturn(true);

    // When...
    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs();

    // Then...
    assertEquals(5, detectedConfigs.size());
  }

  @Test
  public void testDetectConfigsPackageNoProcesses() {
    // Given...
    Storage storageMock = mock(Storage.class);
    // getParentDirectoryPath is not stubbed here, so the mock returns null for it.
    String binAbsPath = "/usr/bin";
    System.setProperty(BIN_ABS_PATH_OPTION_NAME, binAbsPath);
    when(storageMock.exists(eq(STANDARD_STANDALONE_CONFIG)))
        .thenReturn(true);
    when(storageMock.exists(eq(STANDARD_DISTRIBUTED_CONFIG)))
        .thenReturn(true);
    when(storageMock.exists(eq(STANDARD_SCHEMA_REGISTRY_STANDALONE_CONFIG)))
        .thenReturn(true);
    when(storageMock.exists(eq(STANDARD_SCHEMA_REGISTRY_DISTRIBUTED_CONFIG)))
        .thenReturn(true);

    // Nothing is stubbed for confluent.current, so exists returns false for it by Mockito default,
    // and only the four absolute configs are expected.
    PlatformInspector inspector = new PlatformInspector(storageMock);

    // When...
    List<Pair<String, String>> detectedConfigs = inspector.detectConfigs();

    // Then...
    assertEquals(4, detectedConfigs.size());
  }

  /**
   * An empty value counts as unset and yields the default.
   */
  private String getEnvVar(String name, String defaultValue) {
    String value = System.getenv(name);
    return value != null && !value.isEmpty() ? value : defaultValue;
  }
}
