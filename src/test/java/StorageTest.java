/*
 * Tests Storage against real files in a JUnit temporary folder. It covers checksum-verified
 * copying, rewriting one properties key while other lines stay, and unzipping a plugin before
 * loading its manifest. PluginArchive has no setter for sha1, so a Mockito mock supplies it.
 */
import io.confluent.connect.hub.io.Storage;
import io.confluent.connect.hub.utils.NamingUtils;
import io.confluent.pluginregistry.rest.entities.PluginArchive;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

public class StorageTest {
  private static final byte[] CONTENT = "hello".getBytes(StandardCharsets.UTF_8);
  /**
   * The hex SHA-1 that CONTENT must match for the first verifiedCopy to keep its file.
   */
  private static final String CONTENT_SHA1 = "aaf4c61ddcc5e8a2dabede0f3b482cd9aea9434d";

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private final Storage storage = new Storage();

  @Test
  public void verifiedCopyKeepsOnlyMatchingFile() {
    String target = folder.getRoot() + "/plugin.zip";
    storage.verifiedCopy(new ByteArrayInputStream(CONTENT), target, archive(CONTENT_SHA1));
    assertTrue(storage.exists(target));

    // The same target is written again and then removed, because replacing every a with b gives a
    // different hash.
    IllegalStateException e = assertThrows(IllegalStateException.class, () -> storage.verifiedCopy(
        new ByteArrayInputStream(CONTENT), target, archive(CONTENT_SHA1.replace('a', 'b'))));
    assertTrue(e.getMessage().contains(target));
    assertFalse(storage.exists(target));
  }

  @Test
  public void updateConfigReplacesOnlyTheKeyLine() throws IOException {
    Path config = folder.newFile("connect.properties").toPath();
    // The commented line must stay as it is, and the spaced key line shows that getPropertyValues
    // trims values.
    Files.write(config, Arrays.asList("# plugin.path=/old", "plugin.path = /a, /b", "group.id=connect"));

    List<String> pluginPath = storage.getPropertyValues(config.toString(), "plugin.path");
    pluginPath.add("/c");
    storage.updateConfig(config.toString(), "plugin.path", pluginPath);
    // This key is missing, so an empty mutable list comes back and updateConfig appends the new
    // line at the end.
    List<String> offsets = storage.getPropertyValues(config.toString(), "offset.storage.file");
    offsets.add("/tmp/offsets");
    storage.updateConfig(config.toString(), "offset.storage.file", offsets);

    assertEquals(Arrays.asList("/a", "/b", "/c"),
        storage.getPropertyValues(config.toString(), "plugin.path"));
    // The rewrite drops the spaces around = and after the commas, and keeps the line order.
    assertEquals(Arrays.asList("# plugin.path=/old", "plugin.path=/a,/b,/c", "group.id=connect",
        "offset.storage.file=/tmp/offsets"), Files.readAllLines(config));
  }

  @Test
  public void unzipThenLoadManifest() throws IOException {
    File zip = folder.newFile("plugin.zip");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("manifest.json"));
      // title is not a field of PluginManifest, so parsing this also checks that unknown keys are
      // ignored.
      out.write("{\"owner\":\"o\",\"name\":\"n\",\"version\":\"1.0\",\"title\":\"t\"}"
          .getBytes(StandardCharsets.UTF_8));
      // putNextEntry closes the previous entry, so no closeEntry calls are needed.
      out.putNextEntry(new ZipEntry("lib/plugin.jar"));
      out.write(CONTENT);
    }
    // The target folder does not exist yet, so unzip must create it and lib.
    File target = new File(folder.getRoot(), "plugins/o-n");

    storage.unzip(zip, target);

    assertArrayEquals(CONTENT, Files.readAllBytes(target.toPath().resolve("lib/plugin.jar")));
    PluginManifest manifest = storage.loadManifest(NamingUtils.getManifestPath(target.getPath()));
    assertEquals("o/n:1.0", manifest.getPluginId());
    // With no licenses key in the JSON, the list is empty rather than null.
    assertTrue(manifest.getLicenses().isEmpty());
  }

  private static PluginArchive archive(String sha1) {
    PluginArchive archive = mock(PluginArchive.class);
    when(archive.getSha1()).thenReturn(sha1);
    return archive;
  }
}
