package io.confluent.connect.hub.cli;

/** The process exits with the ordinal of its code. */
public enum ExitCode {
  SUCCESSFUL_COMPLETION,
  UNEXPECTED_ERROR,
  BAD_INPUT,
  ALREADY_INSTALLED,
  LICENSE_REJECTED
}
