/*
 * Opens hub resources by appending a path to the base URL, and parses manifests from them.
 */
package io.confluent.connect.hub.rest;

import io.confluent.pluginregistry.rest.entities.PluginManifest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;

/** The plugin hub's REST API. */
public class Repository {
  private final String baseUrl;

  public Repository(String baseUrl) {
    this.baseUrl = baseUrl;
  }

  /**
   * The caller must close the returned stream. An HTTP error status also surfaces here as an
   * IOException from openStream.
   */
  public InputStream getResourceAsStream(String path) {
    String url = baseUrl + path;
    try {
      return new URL(url).openStream();
    } catch (IOException e) {
      throw new UncheckedIOException("Cannot get " + url + " (" + e.getClass().getSimpleName() + ")", e);
    }
  }

  public PluginManifest getManifest(String path) {
    try (InputStream in = getResourceAsStream(path)) {
      return PluginManifest.fromJson(in);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
