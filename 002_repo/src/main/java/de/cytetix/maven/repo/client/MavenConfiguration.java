/*
 * Holds the settings a MavenClient needs: the class loader, alignment with the user installation,
 * offline mode, and the local and remote repositories. Instances come only from Builder.build(),
 * which first fills unset values with defaults and then hands itself to the private constructor.
 * The defaults are the calling thread's context class loader, alignment on and offline off. The
 * local repository is optional; getLocalRepository(default) lets callers supply the embedder's own
 * repository as a fallback. The remote repository list is the builder's own list, not a copy, so
 * repositories added to the builder after build() also show up in configurations already built.
 */
package de.cytetix.maven.repo.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.ArtifactRepositoryPolicy;
import org.apache.maven.embedder.MavenEmbedderConsoleLogger;
import org.apache.maven.embedder.MavenEmbedderLogger;

public class MavenConfiguration {
  // **********************************************************************
  // CONSTANTS
  // **********************************************************************

  // **********************************************************************
  // VARIABLES
  // **********************************************************************

  private final ClassLoader classLoader;

  /**
   * Stored as a primitive. build() has replaced a null Boolean from the builder before the
   * constructor unboxes it.
   */
  private final boolean alignWithUserInstallation;

  private final boolean offline;

  /**
   * May be null when the builder was given no local repository; see
   * getLocalRepository(ArtifactRepository).
   */
  private final ArtifactRepository localRepository;

  private final List<ArtifactRepository> remoteRepositories;

  // **********************************************************************
  // CONSTRUCTION
  // **********************************************************************

  private MavenConfiguration(final Builder builder) {
    this.classLoader = builder.classLoader;
    this.alignWithUserInstallation = builder.alignWithUserInstallation;
    this.offline = builder.offline;
    this.localRepository = builder.localRepository;
    this.remoteRepositories = builder.remoteRepositories;
  }

  // **********************************************************************
  // FUNCTIONS
  // **********************************************************************

  public static final class Builder {
    // **********************************************************************
    // VARIABLES
    // **********************************************************************

    private ClassLoader classLoader;

    /**
     * Boxed so that null can mean not set; build() replaces null with TRUE.
     */
    private Boolean alignWithUserInstallation;

    /**
     * Null until set; build() turns it into FALSE, so the default is online.
     */
    private Boolean offline;

    private ArtifactRepository localRepository;

    private final List<ArtifactRepository> remoteRepositories =
        new ArrayList<ArtifactRepository>();

    // **********************************************************************
    // FUNCTIONS
    // **********************************************************************

    public Builder withClassLoader(final ClassLoader classLoader) {
      this.classLoader = classLoader;
      return this;
    }

    public Builder withAlignWithUserInstallation(
        final Boolean alignWithUserInstallation) {
      this.alignWithUserInstallation = alignWithUserInstallation;
      return this;
    }

    public Builder withOffline(final Boolean offline) {
      this.offline = offline;
      return this;
    }

    public Builder withLocalRepository(final ArtifactRepository localRepository) {
      this.localRepository = localRepository;
      return this;
    }

    /**
     * Keeps insertion order and adds duplicates or null exactly as given, since nothing here
     * filters them.
     */
    public Builder addRemoteRepository(final ArtifactRepository repository) {
      this.remoteRepositories.add(repository);
      return this;
    }

    /**
     * Can be called more than once. Defaults are written back into the builder's fields, so a
     * later build() sees them as already set.
     */
    public MavenConfiguration build() {
      if (this.classLoader == null) {
        // Captured at build time from the thread that calls build(), not from the thread that
        // later uses the configuration.
        this.classLoader = Thread.currentThread().getContextClassLoader();
      }

      if (this.alignWithUserInstallation == null) {
        this.alignWithUserInstallation = Boolean.TRUE;
      }

      if (this.offline == null) {
        this.offline = Boolean.FALSE;
      }

      return new MavenConfiguration(this);
    }
  }

  // ---------------------------------------------------------------------------
  // Properties
  // ---------------------------------------------------------------------------

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public MavenEmbedderLogger getLogger() {
    // Returns a fresh console logger on every call; nothing is cached.
    return new MavenEmbedderConsoleLogger();
  }

  public boolean getOffline() {
    return offline;
  }

  public boolean getAlignWithUserInstallation() {
    return alignWithUserInstallation;
  }

  public ArtifactRepository getLocalRepository() {
    return localRepository;
  }

  public ArtifactRepository getLocalRepository(
      final ArtifactRepository defaultLocalRepository) {
    // Example: with no local repository set in the builder, getLocalRepository(embedderRepo)
    // returns embedderRepo. With one set, the argument is ignored.
    return localRepository != null ? localRepository : defaultLocalRepository;
  }

  public List<ArtifactRepository> getRemoteRepositories() {
    return remoteRepositories;
  }

  // **********************************************************************
  // UTILITY METHODS
  // **********************************************************************

  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder(256);
    buffer.append("Align with user installation: ").append(
        alignWithUserInstallation);
    buffer.append("\nOffline                     : ").append(offline);
    buffer.append("\nLocale Repository: ");
    toString(buffer, localRepository);

    buffer.append("\nRemote Repositories:");
    if (remoteRepositories != null) {
      for (final ArtifactRepository repository : remoteRepositories) {
        buffer.append('\n');
        toString(buffer, repository);
      }
    }

    return buffer.toString();
  }

  private void toString(final StringBuilder buffer,
      final ArtifactRepository repository) {
    // A null repository appends nothing, so the output ends right after its label, as in "Locale
    // Repository: ".
    if (repository != null) {
      buffer.append(repository.getId());
      buffer.append("\nBasedir    :").append(repository.getBasedir());
      buffer.append("\n  Key      : ").append(repository.getKey());
      buffer.append("\n  Protocol : ").append(repository.getProtocol());
      buffer.append("\n  URL      : ").append(repository.getUrl());
      buffer.append("\n  Releases : ");
      toString(buffer, repository.getReleases());
      buffer.append("\n  Snapshots: ");
      toString(buffer, repository.getSnapshots());
    }
  }

  private void toString(final StringBuilder buffer,
      final ArtifactRepositoryPolicy policy) {
    // Appends the three policy values on one line after the Releases or Snapshots label.
    buffer.append("enabled=").append(policy.isEnabled());
    buffer.append(", update=").append(policy.getUpdatePolicy());
    buffer.append(", checksum=").append(policy.getChecksumPolicy());
  }

  // **********************************************************************
  // CLASSES
  // **********************************************************************

}
