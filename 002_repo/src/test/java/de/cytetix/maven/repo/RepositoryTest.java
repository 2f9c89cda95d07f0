/*
 * Integration tests that build a small file: remote repository in a temporary folder and drive one
 * shared MavenClient against it, with an empty local repository. Setup deploys four test.group
 * artifacts at version 1.0: first, which has a dependency on second and a sources jar; second;
 * plugin, whose jar holds a valid plugin.xml; and broken, whose plugin.xml is cut off. The client
 * is started once before all tests and stopped after them. Each test covers one job: resolving,
 * reading projects, XML and JSON streaming, archive access or descriptor loading.
 */
package de.cytetix.maven.repo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import de.cytetix.maven.repo.artifact.ArchiveClient;
import de.cytetix.maven.repo.artifact.ArchiveExtractor;
import de.cytetix.maven.repo.client.MavenClient;
import de.cytetix.maven.repo.client.MavenConfiguration;
import de.cytetix.maven.repo.client.MavenProjectStreamer;
import de.cytetix.maven.repo.client.RepositoryException;
import de.cytetix.maven.repo.plugin.PluginDescriptorHelper;
import de.cytetix.maven.repo.plugin.ReportException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.maven.artifact.repository.DefaultArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.artifact.resolver.ArtifactNotFoundException;
import org.apache.maven.model.Dependency;
import org.apache.maven.plugin.descriptor.MojoDescriptor;
import org.apache.maven.plugin.descriptor.PluginDescriptor;
import org.apache.maven.project.MavenProject;
import org.codehaus.plexus.util.IOUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the library's jobs against a tiny {@code file:} repository that is
 * written into a temporary folder, with an empty local repository.
 */
public class RepositoryTest {
  /**
   * deploy writes the plugin description at this path, and the archive tests read it back from
   * there.
   */
  private static final String PLUGIN_XML = "META-INF/maven/plugin.xml";
  /**
   * The two mojos are in a fixed order, so the descriptor test can expect hello at index 0 and bye
   * at index 1.
   */
  private static final String DESCRIPTOR = "<plugin>"
      + "<groupId>test.group</groupId><artifactId>plugin</artifactId>"
      + "<version>1.0</version><goalPrefix>demo</goalPrefix><mojos>"
      + "<mojo><goal>hello</goal><implementation>demo.Hello</implementation></mojo>"
      + "<mojo><goal>bye</goal><implementation>demo.Bye</implementation></mojo>"
      + "</mojos></plugin>";

  /**
   * As a class rule, the folder exists before startClient runs and is deleted only after
   * stopClient.
   */
  @ClassRule
  public static final TemporaryFolder FOLDER = new TemporaryFolder();

  /**
   * Both are static because startClient sets them up once and all tests share them.
   */
  private static File remote;
  private static MavenClient client;

  @BeforeClass
  public static void startClient() throws Exception {
    // The remote folder must exist before deploy, since pom and jar build their paths on it.
    remote = FOLDER.newFolder("remote");
    // first depends on second, and readsProjectFromGav checks exactly this one dependency.
    deploy("first", "<name>First</name><dependencies><dependency>"
        + "<groupId>test.group</groupId><artifactId>second</artifactId>"
        + "<version>1.0</version></dependency></dependencies>", null);
    // This runs after deploy, because jar creates no folders and relies on the version directory
    // that write made for the POM.
    jar("first", "-sources", "Sources.java", "class Sources {}");
    deploy("second", "", null);
    deploy("plugin", "<packaging>maven-plugin</packaging>", DESCRIPTOR);
    // The unclosed plugin element makes parsing fail, which loadsPluginDescriptor expects as
    // ReportException.
    deploy("broken", "", "<plugin><mojos>");

    final DefaultRepositoryLayout layout = new DefaultRepositoryLayout();
    // The local repository starts as an empty folder, so every resolved file has to be copied from
    // remote, which assertSameContent checks.
    client = new MavenClient(new MavenConfiguration.Builder()
        .withAlignWithUserInstallation(false)
        .withLocalRepository(new DefaultArtifactRepository("local", FOLDER
            .newFolder("local").toURI().toString(), layout))
        .addRemoteRepository(new DefaultArtifactRepository("remote", remote
            .toURI().toString(), layout)).build());
    client.start();
  }

  @AfterClass
  public static void stopClient() throws Exception {
    client.stop();
  }

  // --- resolving ------------------------------------------------------------

  @Test
  public void resolvesEachGavForm() throws Exception {
    // These cover the three GAV forms: group:artifact:version gives the jar,
    // group:artifact:type:version gives the pom, and group:artifact:type:classifier:version gives
    // the sources jar.
    assertSameContent("first/1.0/first-1.0.jar",
        client.resolveToFileFromGav("test.group:first:1.0"));
    assertSameContent("first/1.0/first-1.0.pom",
        client.resolveToFileFromGav("test.group:first:pom:1.0"));
    assertSameContent("first/1.0/first-1.0-sources.jar",
        client.resolveToFileFromGav("test.group:first:jar:sources:1.0"));

    // Two parts fit none of the GAV forms, so the call fails with an argument error rather than a
    // lookup error.
    assertThrows(IllegalArgumentException.class,
        () -> client.resolveToFileFromGav("test.group:first"));
    // A well-formed GAV with nothing behind it surfaces as ArtifactNotFoundException here, unlike
    // createProjectFromGav, which reports RepositoryException.
    assertThrows(ArtifactNotFoundException.class,
        () -> client.resolveToFileFromGav("test.group:missing:1.0"));
  }

  // --- reading projects -----------------------------------------------------

  @Test
  public void readsProjectFromGav() throws Exception {
    final MavenProject project = client.createProjectFromGav("test.group:first:1.0");

    assertEquals("First", project.getName());
    assertEquals(1, project.getDependencies().size());
    assertEquals("second",
        ((Dependency) project.getDependencies().get(0)).getArtifactId());

    // Reading a project accepts the three-part form only; the four-part pom form is refused.
    assertThrows(IllegalArgumentException.class,
        () -> client.createProjectFromGav("test.group:first:pom:1.0"));
    assertThrows(RepositoryException.class,
        () -> client.createProjectFromGav("test.group:missing:1.0"));
  }

  @Test
  public void readsProjectFromUrl() throws Exception {
    // This file: URL points straight at the POM in the remote folder, bypassing GAV resolution.
    final String url = pom("first").toURI().toString();

    assertEquals("First", client.createProjectFromUrl(url).getName());
    // createProjectFrom accepts both a URL and a GAV, as this line and the next check.
    assertEquals("First", client.createProjectFrom(url).getName());
    assertEquals("First", client.createProjectFrom("test.group:first:1.0").getName());

    assertThrows(RepositoryException.class, () -> client.createProjectFromUrl(
        new File(remote, "nowhere.pom").toURI().toString()));
  }

  @Test
  public void writesProjectAsXmlAndJson() throws Exception {
    // second has an empty POM body, so the output holds only the coordinates that deploy writes.
    final MavenProject project = client.createProjectFromGav("test.group:second:1.0");
    final MavenProjectStreamer streamer = client.createStreamer();
    final StringWriter xml = new StringWriter();
    final StringWriter json = new StringWriter();

    streamer.writeAsXml(xml, project);
    streamer.writeAsJson(json, project);

    assertTrue(xml.toString(), xml.toString().contains("<groupId>test.group</groupId>"));
    assertTrue(xml.toString(), xml.toString().contains("<artifactId>second</artifactId>"));
    assertTrue(json.toString(), json.toString().contains("\"groupId\":\"test.group\""));
    assertTrue(json.toString(), json.toString().contains("\"artifactId\":\"second\""));
    // This is a prefix match, so it passes whether the version is written as the number 1 or as
    // 1.0, but it fails if the version is quoted as a string.
    assertTrue(json.toString(), json.toString().contains("\"version\":1"));
  }

  // --- archives -------------------------------------------------------------

  @Test
  public void readsArchiveEntries() throws Exception {
    final ArchiveExtractor extractor =
        new ArchiveClient(client).resolveFromGav("test.group:plugin:1.0");

    // The comparison is byte for byte, so the entry must come back exactly as jar wrote it, in
    // UTF-8.
    assertArrayEquals(DESCRIPTOR.getBytes(StandardCharsets.UTF_8),
        IOUtil.toByteArray(extractor.open(PLUGIN_XML)));
    // open returns null for an absent entry instead of throwing.
    assertNull(extractor.open("missing.txt"));
  }

  @Test
  public void loadsPluginDescriptor() throws Exception {
    final ArchiveClient archives = new ArchiveClient(client);
    final PluginDescriptor descriptor = new PluginDescriptorHelper(
        archives.resolveFromGav("test.group:plugin:1.0")).loadDescriptor();

    assertEquals("demo", descriptor.getGoalPrefix());
    assertEquals(2, descriptor.getMojos().size());
    assertEquals("hello", ((MojoDescriptor) descriptor.getMojos().get(0)).getGoal());
    assertEquals("bye", ((MojoDescriptor) descriptor.getMojos().get(1)).getGoal());

    // second's jar holds only README.txt, so there is no plugin.xml and the result is null.
    assertNull(new PluginDescriptorHelper(
        archives.resolveFromGav("test.group:second:1.0")).loadDescriptor());
    assertThrows(ReportException.class, () -> new PluginDescriptorHelper(
        archives.resolveFromGav("test.group:broken:1.0")).loadDescriptor());
  }

  // --- test repository ------------------------------------------------------

  /** Writes the POM and the jar of test.group:artifactId:1.0. */
  private static void deploy(final String artifactId, final String pomBody,
      final String pluginXml) throws IOException {
    write(pom(artifactId), "<project><modelVersion>4.0.0</modelVersion>"
        + "<groupId>test.group</groupId><artifactId>" + artifactId
        + "</artifactId><version>1.0</version>" + pomBody + "</project>");
    // Without a plugin description the jar still gets one entry, README.txt, so every deployed
    // artifact has a jar to resolve.
    if (pluginXml != null) {
      jar(artifactId, "", PLUGIN_XML, pluginXml);
    } else {
      jar(artifactId, "", "README.txt", artifactId);
    }
  }

  private static File pom(final String artifactId) {
    // This follows the default layout, where the group's dots become folders, e.g. first gives
    // test/group/first/1.0/first-1.0.pom.
    return new File(remote, "test/group/" + artifactId + "/1.0/" + artifactId + "-1.0.pom");
  }

  /**
   * The classifier is empty or starts with a dash, e.g. -sources gives first-1.0-sources.jar.
   */
  private static void jar(final String artifactId, final String classifier,
      final String entry, final String content) throws IOException {
    final File file = new File(remote, "test/group/" + artifactId + "/1.0/"
        + artifactId + "-1.0" + classifier + ".jar");
    // The jar is complete only once this stream is closed.
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file))) {
      out.putNextEntry(new ZipEntry(entry));
      out.write(content.getBytes(StandardCharsets.UTF_8));
    }
  }

  private static void write(final File file, final String content) throws IOException {
    // mkdirs creates the whole group/artifact/version path when the first file of an artifact is
    // written.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }

  private static void assertSameContent(final String path, final File file)
      throws IOException {
    // The file must lie under the local folder, which shows it was copied there rather than
    // returned from the remote folder.
    assertTrue(file.toString(), file.getPath().startsWith(
        new File(FOLDER.getRoot(), "local").getPath()));
    // path is relative to test/group in the remote folder, and equal bytes show the copy is exact.
    assertArrayEquals(Files.readAllBytes(new File(remote, "test/group/" + path).toPath()),
        Files.readAllBytes(file.toPath()));
  }
}
