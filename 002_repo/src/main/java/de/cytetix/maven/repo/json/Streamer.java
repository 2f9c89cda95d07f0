/*
 * Converts an XML string to JSON with org.json and writes the resulting text to the given writer.
 */
package de.cytetix.maven.repo.json;

import java.io.IOException;
import java.io.Writer;

import org.json.JSONObject;
import org.json.XML;

public class Streamer {

  // --- business -------------------------------------------------------------

  public void writeAsJson(Writer writer, String xml) throws IOException {
    final JSONObject json = XML.toJSONObject(xml);
    // The writer is neither flushed nor closed here; the caller owns it.
    writer.write(json.toString());
  }

}
