/*
 * Resolves one Maven artifact through the embedder and sets a file on it unless the artifact is
 * reported as not found. The local repository comes from the configuration and falls back to the
 * embedder's own. The remote repositories always come from the configuration. When resolution
 * fails with an ArtifactResolutionException, the artifact is pointed at its expected location in
 * the local repository instead, without checking that a file exists there.
 */
package de.cytetix.maven.repo.client;

import java.io.File;
import java.util.List;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.artifact.resolver.ArtifactResolutionException;
import org.apache.maven.embedder.MavenEmbedder;

class ArtifactResolver {
  // **********************************************************************
  // CONSTANTS
  // **********************************************************************

  // **********************************************************************
  // VARIABLES
  // **********************************************************************

  private final MavenConfiguration configuration;
  private final MavenEmbedder maven;

  // **********************************************************************
  // CONSTRUCTION
  // **********************************************************************

  public ArtifactResolver(final MavenConfiguration configuration,
      final MavenEmbedder maven) {
    this.configuration = configuration;
    this.maven = maven;
  }

  // **********************************************************************
  // FUNCTIONS
  // **********************************************************************

  void resolveArtifact(final Artifact artifact) throws ArtifactNotFoundException {
    // Fetched before the try block because the fallback in the catch needs the same repository.
    final ArtifactRepository localRepository = configuration.getLocalRepository(maven
        .getLocalRepository());

    try {
      final List<ArtifactRepository> remoteRepositories = configuration.getRemoteRepositories();
      // On success the embedder sets the artifact's file itself. ArtifactNotFoundException is not
      // caught here and reaches the caller.
      maven.resolve(artifact, remoteRepositories, localRepository);
    } catch (final ArtifactResolutionException e) {
      // Just use the expected target location in the local repository and
      // continue.
      final String localPath = localRepository.pathOf(artifact);
      // Example with the default layout: org.example:lib:1.0 of type jar gives
      // basedir/org/example/lib/1.0/lib-1.0.jar.
      artifact.setFile(new File(localRepository.getBasedir(), localPath));
    }
  }

  // **********************************************************************
  // PROPERTIES
  // **********************************************************************

  // **********************************************************************
  // UTILITY METHODS
  // **********************************************************************

  // **********************************************************************
  // CLASSES
  // **********************************************************************

}
