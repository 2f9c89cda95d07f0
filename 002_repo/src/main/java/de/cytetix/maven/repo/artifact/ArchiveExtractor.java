/*
 * Opens one JAR or ZIP file when constructed and hands out streams for its entries, looked up by
 * exact name, until closed.
 */
package de.cytetix.maven.repo.artifact;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.CheckForNull;

/**
 * Reads named entries from a JAR or ZIP archive that is opened once and held until {@link #close()}.
 */
public class ArchiveExtractor implements Closeable {
    // **********************************************************************
    // CONSTANTS
    // **********************************************************************

    // **********************************************************************
    // VARIABLES
    // **********************************************************************
    private final JarFile archiveFile;

    // **********************************************************************
    // CONSTRUCTION
    // **********************************************************************
    public ArchiveExtractor(final File archiveFile) throws IOException {
        // The archive stays open after construction until close() is called.
        this.archiveFile = new JarFile(archiveFile);
    }

    // **********************************************************************
    // FUNCTIONS
    // **********************************************************************
    @CheckForNull
    public InputStream open(final String name) throws IOException {
        // Entry names are relative paths with forward slashes, such as META-INF/MANIFEST.MF. A
        // name that matches no entry yields null.
        final JarEntry entry = archiveFile.getJarEntry(name);
        if (entry != null) {
            // The stream reads from the shared open archive, so it fails once close() has run. The
            // caller should close the stream when done with it.
            return archiveFile.getInputStream(entry);
        } else {
            // A missing entry is reported by null, not by an exception, as @CheckForNull marks, so
            // callers must check the result.
            return null;
        }
    }

    public void close() throws IOException {
        // Closing the JarFile also closes every stream obtained from open() that is still open.
        archiveFile.close();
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
