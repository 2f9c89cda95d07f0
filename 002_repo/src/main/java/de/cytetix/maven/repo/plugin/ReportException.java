package de.cytetix.maven.repo.plugin;

/**
 * Signals that the plugin description of an archive cannot be read or parsed.
 */
public class ReportException extends Exception {
  // --- constants ------------------------------------------------------------

  private static final long serialVersionUID = 1L;

  // --- construction ---------------------------------------------------------

  public ReportException(String message, Throwable cause) {
    // The cause carries the underlying read or parse failure, so callers can catch this one type.
    super(message, cause);
  }

}
