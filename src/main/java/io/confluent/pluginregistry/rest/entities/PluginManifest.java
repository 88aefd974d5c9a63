/*
 * Plugin metadata, read from manifest JSON by one shared Jackson mapper that ignores keys it does
 * not know.
 */
package io.confluent.pluginregistry.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginManifest {
  /**
   * ObjectMapper is thread-safe once configured, so one static instance serves every call.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private String owner;
  private String name;
  private String version;
  /**
   * Starts empty, so a manifest without licenses yields an empty list and no questions.
   */
  private List<PluginLicense> licenses = new ArrayList<>();
  private PluginArchive archive;

  public static PluginManifest fromJson(InputStream json) throws IOException {
    return MAPPER.readValue(json, PluginManifest.class);
  }

  public String getOwner() {
    return owner;
  }

  public String getName() {
    return name;
  }

  public String getVersion() {
    return version;
  }

  public List<PluginLicense> getLicenses() {
    return licenses;
  }

  public PluginArchive getArchive() {
    return archive;
  }

  public String getPluginId() {
    // Gives owner/name:version, e.g. o/n:1.0, the same form getPathForComponent parses.
    return owner + "/" + name + ":" + version;
  }
}
