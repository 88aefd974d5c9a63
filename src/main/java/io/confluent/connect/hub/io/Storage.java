/*
 * Gives the installer file-system operations over java.nio, from temporary folders and zip
 * extraction to checksummed downloads and edits of a properties file. Operations that throw
 * checked exceptions run through io, which rethrows IOException as UncheckedIOException and
 * GeneralSecurityException as IllegalStateException.
 */
package io.confluent.connect.hub.io;

import io.confluent.pluginregistry.rest.entities.PluginArchive;
import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The file system, with IOException wrapped in UncheckedIOException. */
public class Storage {

  public boolean exists(String path) {
    return Files.exists(Paths.get(path));
  }

  public List<String> readLines(String path) {
    return io(() -> Files.readAllLines(Paths.get(path)));
  }

  public String getParentDirectoryPath(String path) {
    // For example, /opt/c/bin gives /opt/c. A bare name has no parent, so getParent returns null
    // and this throws.
    return Paths.get(path).getParent().toString();
  }

  public File createTmpDir(String prefix) {
    return io(() -> Files.createTempDirectory(prefix).toFile());
  }

  public void delete(String path) {
    io(() -> {
      try (Stream<Path> files = Files.walk(Paths.get(path))) {
        // Reverse order puts each child path before its parent directory, so directories are empty
        // by the time they are deleted. A plain file is walked as itself, and a missing path makes
        // walk throw.
        files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
      }
      return null;
    });
  }

  public void createDirectories(String path) {
    io(() -> Files.createDirectories(Paths.get(path)));
  }

  /** Hands each entry of dir, or of its whole tree when recursive, to consumer. */
  public void list(String dir, Consumer<Path> consumer, boolean recursive) {
    io(() -> {
      try (Stream<Path> entries = Files.walk(Paths.get(dir), recursive ? Integer.MAX_VALUE : 1)) {
        // walk yields dir itself first, which skip drops. Depth 1 keeps to direct children.
        entries.skip(1).forEach(consumer);
      }
      return null;
    });
  }

  public void unzip(File zip, File targetDir) {
    io(() -> {
      try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
          Path target = targetDir.toPath().resolve(entry.getName());
          // Parent folders come from each entry's own path, so a zip without directory entries
          // still unpacks and targetDir is created as needed.
          Files.createDirectories(entry.isDirectory() ? target : target.getParent());
          if (!entry.isDirectory()) {
            // ZipInputStream reports end of stream at the current entry's end, so this copies one
            // entry. Files.copy leaves the stream open for the next entry.
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
      }
      return null;
    });
  }

  public PluginManifest loadManifest(String path) {
    return io(() -> {
      try (InputStream in = Files.newInputStream(Paths.get(path))) {
        return PluginManifest.fromJson(in);
      }
    });
  }

  /** Copies in to targetPath; a file whose SHA-1 isn't the archive's is removed. */
  public void verifiedCopy(InputStream in, String targetPath, PluginArchive archive) {
    String sha1 = io(() -> {
      // The digest is updated as Files.copy reads, so it covers exactly the bytes written. Closing
      // digestIn also closes in.
      try (DigestInputStream digestIn = new DigestInputStream(in, MessageDigest.getInstance("SHA-1"))) {
        Files.copy(digestIn, Paths.get(targetPath), StandardCopyOption.REPLACE_EXISTING);
        return HexFormat.of().formatHex(digestIn.getMessageDigest().digest());
      }
    });
    // HexFormat writes lower case, so the case-insensitive compare also accepts an upper-case sha1
    // in the manifest.
    if (!sha1.equalsIgnoreCase(archive.getSha1())) {
      delete(targetPath);
      throw new IllegalStateException("Checksum mismatch for " + targetPath);
    }
  }

  /** The key's comma-separated value in a properties file, as a mutable list. */
  public List<String> getPropertyValues(String configPath, String key) {
    Properties properties = new Properties();
    io(() -> {
      try (Reader reader = Files.newBufferedReader(Paths.get(configPath))) {
        properties.load(reader);
      }
      return null;
    });
    // A missing key gives an empty string, whose one empty part is filtered out, leaving an empty
    // list. plugin.path = /a, /b gives [/a, /b].
    return Arrays.stream(properties.getProperty(key, "").split(","))
        .map(String::trim)
        .filter(value -> !value.isEmpty())
        .collect(Collectors.toCollection(ArrayList::new));
  }

  /** Writes key=values in place of the key's line, or appends it; other lines stay. */
  public void updateConfig(String configPath, String key, List<String> values) {
    String line = key + "=" + String.join(",", values);
    // The key is quoted so its dots match only dots. The whole line must match, so a comment such
    // as # plugin.path=/old is not a key line.
    Predicate<String> isKeyLine = Pattern.compile("\\s*" + Pattern.quote(key) + "\\s*[=:].*")
        .asMatchPredicate();
    List<String> lines = readLines(configPath);
    if (lines.stream().anyMatch(isKeyLine)) {
      // Every line for the key becomes the same new line, e.g. plugin.path=/a,/b.
      lines.replaceAll(existing -> isKeyLine.test(existing) ? line : existing);
    } else {
      lines.add(line);
    }
    io(() -> Files.write(Paths.get(configPath), lines));
  }

  private interface IoAction<T> {
    T run() throws IOException, GeneralSecurityException;
  }

  private static <T> T io(IoAction<T> action) {
    try {
      return action.run();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }
}
