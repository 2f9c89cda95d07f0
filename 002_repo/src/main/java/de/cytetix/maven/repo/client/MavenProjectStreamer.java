package de.cytetix.maven.repo.client;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.maven.embedder.MavenEmbedder;
import org.apache.maven.project.MavenProject;
import org.json.JSONObject;
import org.json.XML;

/**
 * Serializes a project's model to XML, or to JSON derived from that XML, using the embedder's
 * model writer.
 */
public class MavenProjectStreamer {
  // **********************************************************************
  // CONSTANTS
  // **********************************************************************

  // **********************************************************************
  // VARIABLES
  // **********************************************************************

  private final MavenEmbedder maven;

  // **********************************************************************
  // CONSTRUCTION
  // **********************************************************************

  MavenProjectStreamer(final MavenEmbedder maven) {
    this.maven = maven;
  }

  // **********************************************************************
  // FUNCTIONS
  // **********************************************************************

  /**
   * Writes the given project into the writer as XML.
   *
   * @param writer the writer to serialize the project to.
   * @param project the project to serialize.
   * @throws IOException if an error occurs while writing the project.
   */
  public void writeAsXml(final Writer writer, final MavenProject project)
      throws IOException {
    // Only the model of the project is written, not its resolved dependencies or other runtime
    // state.
    maven.writeModel(writer, project.getModel());
  }

  /**
   * Writes the given project into the writer as JSON.
   *
   * @param writer the writer to serialize the project to.
   * @param project the project to serialize.
   * @throws IOException if an error occurs while writing the project.
   */
  public void writeAsJson(final Writer writer, final MavenProject project)
      throws IOException {
    // JSON is produced by converting the rendered XML. The whole model is buffered in memory
    // first, and the XML element structure determines the JSON shape; repeated elements become
    // arrays.
    final StringWriter buffer = new StringWriter();
    writeAsXml(buffer, project);

    final String xml = buffer.toString();

    final JSONObject json = XML.toJSONObject(xml);
    // The JSON is written without indentation, and the writer is neither flushed nor closed here.
    writer.write(json.toString());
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
