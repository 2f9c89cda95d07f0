package de.cytetix.maven.repo.client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.embedder.MavenEmbedder;
import org.apache.maven.embedder.MavenEmbedderException;
import org.apache.maven.project.InvalidProjectModelException;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuildingException;
import org.apache.maven.project.validation.ModelValidationResult;
import org.codehaus.plexus.util.IOUtil;

/**
 * Makes the usage of the Maven embedder easier by calling the right methods in
 * the embedder. In addition, it hides exceptions thrown by the embedder and
 * redirects them to {@link RepositoryException} to hide the additional
 * dependencies to that code.
 */
public class MavenClient {
  // **********************************************************************
  // CONSTANTS
  // **********************************************************************

  private static final Logger LOG =
      Logger.getLogger(MavenClient.class.getName());

  // **********************************************************************
  // VARIABLES
  // **********************************************************************

  private final MavenConfiguration configuration;
  private final MavenEmbedder maven;

  // **********************************************************************
  // CONSTRUCTION
  // **********************************************************************

  public MavenClient(final MavenConfiguration configuration) {
    this.configuration = configuration;

    // All embedder settings are copied from the configuration once; later configuration changes do
    // not reach this embedder.
    maven = new MavenEmbedder();
    maven.setAlignWithUserInstallation(configuration
        .getAlignWithUserInstallation());
    maven.setOffline(configuration.getOffline());
    maven.setClassLoader(configuration.getClassLoader());
    maven.setLogger(configuration.getLogger());
  }

  // **********************************************************************
  // FUNCTIONS
  // **********************************************************************

  public void start() throws MavenEmbedderException {
    maven.start();
  }

  public void stop() throws MavenEmbedderException {
    maven.stop();
  }

  // **********************************************************************
  // PROPERTIES
  // **********************************************************************

  public MavenConfiguration getConfiguration() {
    return configuration;
  }

  // **********************************************************************
  // UTILITY METHODS
  // **********************************************************************

  /**
   * Creates a {@link MavenProject} from a GAV string in the form
   * {@code <groupId>:<artifactId>:<version>}.
   *
   * @param gavString the GAV representation as a string.
   * @return the Maven project representing the artifact.
   */
  public MavenProject createProjectFromGav(final String gavString)
      throws RepositoryException, NullPointerException,
      IllegalArgumentException {
    // Exactly three colon-separated parts are accepted here, unlike resolveToFileFromGav, which
    // also takes type and classifier.
    final String[] gav = gavString.split(":");
    if (gav.length != 3) {
      throw new IllegalArgumentException("Cannot parse GAV string: "
          + gavString);
    }
    return createProjectFromGav(gav[0], gav[1], gav[2]);
  }

  /**
   * Creates a {@link MavenProject} with the given coordinates.
   *
   * @param groupId the group id of the artifact.
   * @param artifactId the artifact id of the artifact.
   * @param version the version of the artifact.
   * @return the Maven project representing the artifact.
   */
  public MavenProject createProjectFromGav(final String groupId,
      final String artifactId, final String version) throws RepositoryException {
    if (LOG.isLoggable(Level.FINE)) {
      LOG
          .fine("Read POM file with coordinates: " + groupId + ':' + artifactId
              + ':' + version + ":pom");
    }

    // A null classifier selects the primary POM of the coordinates.
    return createProjectFromGav(groupId, artifactId, version, "pom", null);
  }

  /**
   * Creates a {@link MavenProject} with the given coordinates.
   *
   * @param groupId the group id of the artifact.
   * @param artifactId the artifact id of the artifact.
   * @param version the version of the artifact.
   * @param type the type of the artifact.
   * @param classifier the optional classifier of the artifact; may be
   *          {@code null} to indicate the primary artifact of that type is
   *          addressed.
   * @return the Maven project representing the artifact.
   */
  public MavenProject createProjectFromGav(final String groupId,
      final String artifactId, final String version, final String type,
      final String classifier) throws RepositoryException {
    try {
      final File pomFile =
          resolveToFile(groupId, artifactId, version, type, classifier);

      return createProjectFromPom(pomFile);
    } catch (final InvalidProjectModelException e) {
      final ModelValidationResult validationResult = e.getValidationResult();
      final String message =
          String.format(
              "Cannot create artifact %s:%s:%s:%s:%s: %s",
              groupId,
              artifactId,
              version,
              type,
              classifier != null ? classifier : "",
              e.getMessage())
              + (validationResult.getMessageCount() > 0 ? '\n'
                  + validationResult.render("  ") : "");
      throw new RepositoryException(message, e);
    } catch (final Exception e) {
      throw new RepositoryException(String.format(
          "Cannot create artifact %s:%s:%s:%s:%s: %s",
          groupId,
          artifactId,
          version,
          type,
          classifier != null ? classifier : "",
          e.getMessage()), e);
    }
  }

  /**
   * Resolves an artifact from the given GAV string.
   *
   * @param gavString the GAV representation as a string.
   * @return the file of the artifact in the local repository.
   */
  public File resolveToFileFromGav(final String gavString)
      throws ArtifactNotFoundException, NullPointerException,
      IllegalArgumentException {
    // Accepted forms: g:a:v (jar), g:a:type:v, and g:a:type:classifier:v. For
    // "org.x:lib:jar:sources:1.0" the type is "jar", the classifier "sources" and the version
    // "1.0". The version is always the last part.
    final String[] gav = gavString.split(":");
    switch (gav.length) {
    case 3:
      return resolveToFile(gav[0], gav[1], gav[2]);
    case 4:
      return resolveToFile(gav[0], gav[1], gav[3], gav[2], null);
    case 5:
      return resolveToFile(gav[0], gav[1], gav[4], gav[2], gav[3]);
    default:
      throw new IllegalArgumentException("Cannot parse GAV string: "
          + gavString);
    }
  }

  /**
   * Resolves an JAR artifact with the coordinates given as arguments and
   * returns it as a local file.
   *
   * @param groupId the group id of the artifact.
   * @param artifactId the artifact id of the artifact.
   * @param version the version of the artifact.
   * @return the file of the artifact in the local repository.
   */
  public File resolveToFile(final String groupId, final String artifactId,
      final String version) throws ArtifactNotFoundException {
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("Resolve artifact with coordinates: " + groupId + ':'
          + artifactId + ':' + version + ":jar");
    }

    return resolveToFile(groupId, artifactId, version, "jar", null);
  }

  /**
   * Resolves an artifact with the coordinates given as arguments and returns it
   * as a local file.
   *
   * @param groupId the group id of the artifact.
   * @param artifactId the artifact id of the artifact.
   * @param version the version of the artifact.
   * @param type the type of the artifact.
   * @param classifier the optional classifier of the artifact; may be
   *          {@code null} to indicate the primary artifact of that type is
   *          addressed.
   * @return the file of the artifact in the local repository. If the artifact
   *         cannot be resolved, this method points to the expected artifact
   *         location in the local repository.
   */
  public File resolveToFile(final String groupId, final String artifactId,
      final String version, final String type, final String classifier)
      throws ArtifactNotFoundException {
    // A classifier needs a separate factory call; without one the artifact is created with compile
    // scope.
    final Artifact artifact =
        classifier != null ? maven.createArtifactWithClassifier(groupId,
            artifactId, version, type, classifier) : maven.createArtifact(
            groupId, artifactId, version, Artifact.SCOPE_COMPILE, type);

    // A new resolver per call is cheap, and it reads the current remote repositories from the
    // configuration each time.
    final ArtifactResolver resolver = new ArtifactResolver(configuration, maven);

    resolver.resolveArtifact(artifact);

    // This may be the expected local path of an unresolved artifact, not a downloaded file.
    return artifact.getFile();
  }

  /**
   * Creates a {@link MavenProject} from a POM in a file.
   *
   * @param pomFile the file containing the POM of the artifact.
   * @return the Maven project representing the artifact.
   */
  protected MavenProject createProjectFromPom(final File pomFile)
      throws ArtifactResolutionException, ArtifactNotFoundException,
      ProjectBuildingException {
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("Start reading POM file with dependencies.");
    }

    MavenProject project = null;
    try {
      // Dependencies are attempted first. If reading fails for any reason, the POM is read again
      // without them, so an unresolvable dependency never prevents getting the project itself.
      project = maven.readProjectWithDependencies(pomFile);

      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("Read POM file with dependencies successfully.");
      }
    } catch (final InvalidProjectModelException e) {
      if (LOG.isLoggable(Level.FINE)) {
        final ModelValidationResult validationResult = e.getValidationResult();
        final String message =
            String.format("Cannot read POM file '%s' with dependencies: %s",
                pomFile.getAbsolutePath(), e.getMessage())
                + (validationResult.getMessageCount() > 0 ? '\n'
                    + validationResult.render("  ") : "");
        LOG.fine(message);
      }

      // Failures from this plain read are not caught and propagate to the caller.
      project = maven.readProject(pomFile);

      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("Read POM file WITHOUT dependencies successfully.");
      }
    } catch (final Exception e) {
      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine(String
            .format("Cannot read POM file '%s' with dependencies: %s",
                pomFile.getAbsolutePath(), e.getMessage()));
      }

      project = maven.readProject(pomFile);

      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("Read POM file WITHOUT dependencies successfully.");
      }
    }

    return project;
  }

  /**
   * Creates a streamer to stream a Maven project into a writer.
   *
   * @return a writer for a Maven project.
   */
  public MavenProjectStreamer createStreamer() {
    return new MavenProjectStreamer(maven);
  }

  /**
   * Creates a Maven project from any given string as an URI, URL, or a
   * <i>Group Artifact Version</i> string.
   *
   * @param anyString either an URI, or a URL, or a string in the format
   *          {@code <groupId>:<artifactId>:<version>}.
   * @return a Maven project.
   * @throws RepositoryException if an error occurred while creating the project
   *           definition.
   */
  public MavenProject createProjectFrom(final String anyString)
      throws RepositoryException, IllegalArgumentException, NullPointerException {
    try {
      // Input that is not a valid URI, or whose URI cannot be loaded as a project, is retried as a
      // GAV string. For that reason the GAV error is the one the caller finally sees.
      return createProjectFrom(new URI(anyString));
    } catch (RepositoryException | URISyntaxException e) {
      return createProjectFromGav(anyString);
    }
  }

  /**
   * Creates a {@link MavenProject} from a POM in a file identified by an URI.
   *
   * @param uriToPom the URI of the POM.
   * @return the Maven project representing the artifact.
   */
  public MavenProject createProjectFrom(final URI uriToPom)
      throws RepositoryException {
    File pomFile = null;
    try {
      pomFile = readFileFrom(uriToPom);

      return createProjectFromPom(pomFile);
    } catch (final Exception e) {
      throw new RepositoryException(String.format(
          "Cannot create artifact from URI:%s",
          uriToPom != null ? uriToPom.toString() : null), e);
    } finally {
      // The downloaded POM is a temporary file and is removed whether or not parsing succeeded.
      // Null is tolerated when the download itself failed.
      delete(pomFile);
    }
  }

  /**
   * Creates a {@link MavenProject} from a POM in a file identified by an URL.
   *
   * @param urlToPom the URL of the POM.
   * @return the Maven project representing the artifact.
   */
  public MavenProject createProjectFromUrl(final String urlToPom)
      throws RepositoryException {
    File pomFile = null;
    try {
      pomFile = readFileFrom(urlToPom);

      return createProjectFromPom(pomFile);
    } catch (final Exception e) {
      throw new RepositoryException(String.format(
          "Cannot create artifact from URL: %s", urlToPom), e);
    } finally {
      delete(pomFile);
    }
  }

  private static File readFileFrom(final String urlToPom)
      throws URISyntaxException, IOException {
    return readFileFrom(new URI(urlToPom));
  }

  private static File readFileFrom(final URI uri) throws URISyntaxException,
      IOException {
    return readFileFrom(uri.toURL());
  }

  private static File readFileFrom(final URL url) throws URISyntaxException,
      IOException {
    if (LOG.isLoggable(Level.FINE)) {
      LOG.fine("Loading POM file from URL: " + url.toExternalForm());
    }

    InputStream input = null;
    OutputStream output = null;
    File tmpFile = null;
    try {
      final String fileName = url.getFile();
      // The URL path becomes part of the temp file prefix; createTempFile keeps only its last
      // name segment.
      tmpFile = File.createTempFile("projectdoc-" + fileName, null);
      // Marked for deletion on exit as a backstop in case the explicit delete after parsing fails.
      tmpFile.deleteOnExit();

      input = url.openStream();
      output = new FileOutputStream(tmpFile);
      IOUtil.copy(input, output);

      if (LOG.isLoggable(Level.FINE)) {
        LOG.fine("Loading POM as temporary file successfully.");
      }

      return tmpFile;
    } catch (final IOException e) {
      // The caller never gets the file, so it is removed here, after the output is closed.
      IOUtil.close(output);
      delete(tmpFile);
      throw e;
    } finally {
      // Both streams are closed even if opening or copying throws; either may still be null at
      // that point.
      IOUtil.close(input);
      IOUtil.close(output);
    }
  }

  private static void delete(final File pomFile) {
    if (pomFile != null) {
      final boolean deleted = pomFile.delete();
      // A failed delete is only logged, so cleanup never masks the result or exception of the
      // caller.
      if (!deleted) {
        LOG.warning("Cannot delete temporary file: "
            + pomFile.getAbsolutePath());
      }
    }
  }

  // **********************************************************************
  // CLASSES
  // **********************************************************************

}
