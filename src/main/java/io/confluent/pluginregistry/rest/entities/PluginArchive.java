package io.confluent.pluginregistry.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** The plugin's zip, known by its SHA-1 in hex. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginArchive {
  private String sha1;

  public String getSha1() {
    return sha1;
  }
}
