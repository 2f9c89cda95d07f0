/*
 * Turns a Maven coordinate string into a reader over the artifact's archive: resolveFromGav asks
 * the wrapped MavenClient for the artifact's local file and opens it as an ArchiveExtractor. start
 * and stop only forward to that client, whose embedder does the resolving, so resolving is meant
 * to happen between those two calls. The caller owns each returned extractor and has to close it
 * to release the open archive.
 */
package de.cytetix.maven.repo.artifact;

import de.cytetix.maven.repo.client.MavenClient;

import java.io.File;
import java.io.IOException;

import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.embedder.MavenEmbedderException;

public class ArchiveClient {
    // **********************************************************************
    // CONSTANTS
    // **********************************************************************
    // **********************************************************************
    // VARIABLES
    // **********************************************************************
    private final MavenClient mavenClient;

    // **********************************************************************
    // CONSTRUCTION
    // **********************************************************************
    public ArchiveClient(final MavenClient mavenClient) {
        this.mavenClient = mavenClient;
    }

    // **********************************************************************
    // FUNCTIONS
    // **********************************************************************
    public ArchiveExtractor resolveFromGav(final String gavString)
            throws ArtifactNotFoundException, NullPointerException,
            IllegalArgumentException, IOException {
        // Accepts g:a:v (type jar), g:a:type:v and g:a:type:classifier:v; for example
        // org.example:lib:zip:1.0 gives type zip and version 1.0. An artifact that could not be
        // resolved still yields its expected path in the local repository.
        final File file = mavenClient.resolveToFileFromGav(gavString);
        // If no file exists at that path, opening the JarFile throws an IOException. Otherwise the
        // archive is opened here and stays open.
        return new ArchiveExtractor(file);
    }

    // **********************************************************************
    // LIFE-CYCLE
    // **********************************************************************
    public void start() throws MavenEmbedderException {
        mavenClient.start();
    }

    public void stop() throws MavenEmbedderException {
        mavenClient.stop();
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
