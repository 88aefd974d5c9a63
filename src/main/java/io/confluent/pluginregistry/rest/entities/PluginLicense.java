/*
 * Holds one license's name and URL as read from manifest JSON, with unknown keys ignored.
 */
package io.confluent.pluginregistry.rest.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginLicense {
  private String name;
  private String url;

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }
}
