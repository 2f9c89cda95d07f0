/*
 * Command-line walk-through of the library, taking three arguments: the local repository folder,
 * the remote repository URL and a GAV string. It builds a MavenConfiguration from them and starts
 * a MavenClient. With that client it resolves the artifact to a file, reads its project and
 * streams it as JSON. It then opens the artifact's archive to print its plugin goals. The client
 * must be started before any of these calls, and the finally block stops it even when a step
 * throws.
 */
package de.cytetix.maven.repo;

import de.cytetix.maven.repo.artifact.ArchiveClient;
import de.cytetix.maven.repo.artifact.ArchiveExtractor;
import de.cytetix.maven.repo.client.MavenClient;
import de.cytetix.maven.repo.client.MavenConfiguration;
import de.cytetix.maven.repo.plugin.PluginDescriptorHelper;

import java.io.File;
import java.io.PrintWriter;

import org.apache.maven.artifact.repository.DefaultArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.PluginDescriptor;

/**
 * Example: resolves an artifact from a remote repository into a local one,
 * prints its file, its project as JSON and, for a plugin, its goals.
 * <p>
 * Arguments: the local repository folder, the remote repository URL and a GAV
 * string.
 */
public class Example {
  // **********************************************************************
  // FUNCTIONS
  // **********************************************************************

  public static void main(final String[] args) throws Exception {
    // Exits with status 1 before any array lookup, so a missing or extra argument never reaches
    // args[0] to args[2].
    if (args.length != 3) {
      System.err.println("Usage: Example <local repository folder> <remote repository URL> <groupId:artifactId:version>");
      System.exit(1);
    }
    final DefaultRepositoryLayout layout = new DefaultRepositoryLayout();
    // The local folder is turned into a file: URI string because DefaultArtifactRepository takes a
    // URL, which the remote argument already is.
    final MavenConfiguration configuration =
        new MavenConfiguration.Builder()
            .withAlignWithUserInstallation(false)
            .withLocalRepository(new DefaultArtifactRepository("local",
                new File(args[0]).toURI().toString(), layout))
            .addRemoteRepository(
                new DefaultArtifactRepository("remote", args[1], layout))
            .build();
    final MavenClient client = new MavenClient(configuration);

    client.start();
    try {
      System.out.println("File: " + client.resolveToFileFromGav(args[2]));

      // This PrintWriter does not flush automatically, so the flush below is what makes the JSON
      // appear before the later System.out lines.
      final PrintWriter out = new PrintWriter(System.out);
      out.print("Project: ");
      client.createStreamer().writeAsJson(out,
          client.createProjectFromGav(args[2]));
      out.println();
      out.flush();

      // The try-with-resources block closes the extractor even when loading the descriptor fails,
      // while the client itself is stopped separately in finally.
      try (ArchiveExtractor extractor =
          new ArchiveClient(client).resolveFromGav(args[2])) {
        final PluginDescriptor descriptor =
            new PluginDescriptorHelper(extractor).loadDescriptor();
        // loadDescriptor yields null for a jar without a plugin description, as the test for a
        // plain jar shows, so the goal listing is skipped.
        if (descriptor != null) {
          System.out.println("Goal prefix: " + descriptor.getGoalPrefix());
          // getMojos returns a raw list, hence the cast of each element.
          for (final Object mojo : descriptor.getMojos()) {
            System.out.println("Goal: " + ((MojoDescriptor) mojo).getGoal());
          }
        }
      }
    } finally {
      client.stop();
    }
  }

}
