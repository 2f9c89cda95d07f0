/*
 * Reads the Maven plugin descriptor from a fixed entry path inside an archive, through the
 * supplied extractor, and parses it into a PluginDescriptor. A missing entry yields null rather
 * than an error. Read and parse failures are both wrapped in ReportException, with separate
 * messages.
 */
package de.cytetix.maven.repo.plugin;

import de.cytetix.maven.repo.artifact.ArchiveExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import javax.annotation.CheckForNull;

import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.plugin.descriptor.PluginDescriptorBuilder;
import org.codehaus.plexus.configuration.PlexusConfigurationException;
import org.codehaus.plexus.util.IOUtil;

/**
 * Extracts the plugin description from an archive.
 */
public class PluginDescriptorHelper {
  // --- constants ------------------------------------------------------------

  private static final String PLUGIN_XML = "META-INF/maven/plugin.xml";

  // --- members --------------------------------------------------------------

  private final ArchiveExtractor extractor;

  // --- construction ---------------------------------------------------------

  public PluginDescriptorHelper(ArchiveExtractor extractor) {
    this.extractor = extractor;
  }

  // --- business -------------------------------------------------------------

  @CheckForNull
  public PluginDescriptor loadDescriptor() throws ReportException {
    // Declared outside the try so that the finally block can close it; it stays null on the early
    // return.
    Reader reader = null;
    try {
      final InputStream input = extractor.open(PLUGIN_XML);
      // A null stream means the extractor has no entry at that path.
      if (input == null) {
        return null;
      } else {
        // Decodes as UTF-8, the encoding plugin descriptors are written in, whatever the
        // platform's default charset.
        reader = new InputStreamReader(input, StandardCharsets.UTF_8);
        final PluginDescriptorBuilder builder = new PluginDescriptorBuilder();
        return builder.build(reader, PLUGIN_XML);
      }
    } catch (final IOException e) {
      throw new ReportException("Cannot load plugin descriptor.", e);
    } catch (final PlexusConfigurationException e) {
      throw new ReportException("Cannot parse plugin descriptor.", e);
    } finally {
      // Closing the reader also closes the wrapped input stream, and IOUtil.close ignores a null
      // reader.
      IOUtil.close(reader);
    }
  }

}
