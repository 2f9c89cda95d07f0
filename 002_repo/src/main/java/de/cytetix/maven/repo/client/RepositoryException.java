package de.cytetix.maven.repo.client;

/**
 * Signals that a project cannot be read from the repository; it wraps the
 * embedder's exceptions so that callers do not depend on them.
 */
public class RepositoryException extends Exception {
  // **********************************************************************
  // CONSTANTS
  // **********************************************************************

  private static final long serialVersionUID = 1L;

  // **********************************************************************
  // CONSTRUCTION
  // **********************************************************************

  public RepositoryException(final String message, final Throwable cause) {
    // The cause keeps the embedder's original failure and stack trace, while callers only ever
    // have to catch this type.
    super(message, cause);
  }

}
