/*
 * Unit tests for Streamer's XML-to-JSON conversion: repeated sibling elements become a JSON array,
 * and malformed XML throws JSONException.
 */
package de.cytetix.maven.repo.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.StringWriter;

import org.json.JSONException;
import org.junit.Test;

public class StreamerTest {
  @Test
  public void convertsXmlToJson() throws Exception {
    final StringWriter writer = new StringWriter();

    new Streamer().writeAsJson(writer, "<a><b>x</b><b>y</b><c>z</c></a>");

    assertEquals("{\"a\":{\"b\":[\"x\",\"y\"],\"c\":\"z\"}}", writer.toString());
  }

  @Test
  public void writesNothingForMalformedXml() throws Exception {
    final StringWriter writer = new StringWriter();

    assertThrows(JSONException.class,
        () -> new Streamer().writeAsJson(writer, "<a><b>x</a>"));
    // The writer stays empty on failure, so no partial JSON reaches it.
    assertEquals("", writer.toString());
  }
}
