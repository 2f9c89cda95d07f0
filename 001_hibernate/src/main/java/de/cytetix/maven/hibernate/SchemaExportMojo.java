/*
 * Maven goal that turns a JPA persistence unit into two SQL scripts, one that drops the schema and
 * one that creates it. execute first creates the parent folders of both output files. It then
 * silences System.out and points the thread's context class loader at the project's classpath. It
 * loads the unit's Hibernate configuration, applies the optional naming strategy, and runs one
 * SchemaExport twice, once for each file. Naming-strategy failures go into a list that the finally
 * block logs after restoring System.out; the class loader is restored after that.
 */
package de.cytetix.maven.hibernate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.project.MavenProject;
import org.hibernate.cfg.Configuration;
import org.hibernate.cfg.NamingStrategy;
import org.hibernate.ejb.Ejb3Configuration;
import org.hibernate.tool.hbm2ddl.SchemaExport;

/**
 * Generates the DDL commands to create or delete a database schema from Hibernate
 * mapping files or annotated classes.
 * 
 * @goal export
 *
 * @phase process-classes
 *
 * @requiresDependencyResolution compile
 * @requiresDependencyCollection compile
 */
public class SchemaExportMojo extends AbstractMojo
{
    // ------------------------- DEPENDENCY INJECTION -------------------------
    
    /**
     * The maven project.
     * @parameter expression="${project}"
     * @required
     * @readonly
     */
    private MavenProject project;

    /**
     * Hibernate Persistence unit name
     *
     * @parameter
     * @required
     */
    private String unitName;

    /**
     * The SQL delimiter
     *
     * @parameter expression="delimiter"
     * @required
     */
    private String delimiter;

    /**
     * Output file for the drop script
     *
     * @parameter expression="dropOutputFile"
     * @required
     */
    private String dropOutputFile;

    /**
     * Output file for the create script
     *
     * @parameter expression="createOutputFile"
     * @required
     */
    private String createOutputFile;
    
    /**
     * Naming Strategy
     * 
     * @parameter expression="namingStrategy"
     */
    private String namingStrategy;
    
    // ---------------------------- OPERATIONS --------------------------------
    public void execute() throws MojoExecutionException, MojoFailureException
    {
        getLog().info("Exporting '" + unitName + "'.");
        
        // Both folders must exist before SchemaExport writes the files; a bare file name has no
        // parent folder and needs nothing.
        ensureOutputFolder(dropOutputFile);
        ensureOutputFolder(createOutputFile);
        
        final Thread currentThread = Thread.currentThread();
        // Saved so the finally block can put them back even when the unit is missing or the export
        // throws.
        final PrintStream oldOut = System.out;
        final ClassLoader oldClassLoader = currentThread.getContextClassLoader();
        // Filled only by checkNamingStrategy, so a bad strategy class is reported instead of
        // stopping the export.
        final ArrayList<String> errorMessages = new ArrayList<String>();
        try
        {
            // Suppress the console output of the schema export
            System.setOut(new PrintStream(new ByteArrayOutputStream()));

            // Must precede configure, because the persistence descriptor and entity classes sit on
            // the project classpath, not the plugin's.
            currentThread.setContextClassLoader(getClassLoader(oldClassLoader));
            // configure returns null when no unit has this name; the null argument adds no extra
            // integration properties.
            final Ejb3Configuration jpaConfiguration = new Ejb3Configuration().configure(unitName, null);
            if (jpaConfiguration == null)
            {
                throw new MojoExecutionException("Persistence unit '" + unitName + "' not found.");
            }
            final Configuration cfg = jpaConfiguration.getHibernateConfiguration();
            
            // Set before SchemaExport is built, so that table and column names follow the
            // strategy.
            checkNamingStrategy(cfg, errorMessages);

            SchemaExport export = new SchemaExport(cfg);
            export.setDelimiter(delimiter);

            export.setOutputFile(dropOutputFile);
            // The flags are script, export, justDrop and justCreate: this writes drop statements
            // only and never connects to a database. The script flag also prints to System.out,
            // which is why output is silenced above.
            export.execute(true, false, true, false);

            export.setOutputFile(createOutputFile);
            // The same exporter is pointed at the create file and now writes create statements
            // only.
            export.execute(true, false, false, true);
        }
        finally
        {
            System.setOut(oldOut);
            logErrors(errorMessages);
            currentThread.setContextClassLoader(oldClassLoader);
        }
    }

    private void ensureOutputFolder(final String fileName)
    {
        final File file = new File(fileName);
        final File dir = file.getParentFile();
        if(dir != null && !dir.exists())
        {
            dir.mkdirs();
        }
    }
    
    /**
     * Compile and runtime elements are both added, so shared entries appear twice. The old context
     * loader is the parent, so classes it can load are taken from it first.
     */
    private ClassLoader getClassLoader(final ClassLoader delegate) 
    {
        try
        {
            final List<String> classpathElements = new ArrayList<String>();
            classpathElements.addAll(project.getCompileClasspathElements());
            classpathElements.addAll(project.getRuntimeClasspathElements());
            classpathElements.add(project.getBuild().getOutputDirectory());
            
            final URL urls[] = new URL[classpathElements.size()];
            for (int i = 0; i < classpathElements.size(); i++)
            {
                // File.toURI ends an existing directory's URL with a slash, which URLClassLoader
                // needs to read it as a folder rather than a jar.
                urls[i] = new File(classpathElements.get(i)).toURI().toURL();
            }
            return new URLClassLoader(urls, delegate);
        }
        catch (Exception e)
        {
            // Falls back to the plugin's loader without project classes.
            getLog().warn("Couldn't get the classloader.", e);
            return this.getClass().getClassLoader();
        }
    }
    
    /**
     * A null or empty name keeps the configuration's default strategy. Each of the three caught
     * failures adds one message and prints a stack trace, and the export continues. A class that
     * doesn't implement NamingStrategy throws ClassCastException, which is not caught and leaves
     * execute.
     */
    private void checkNamingStrategy(final Configuration cfg, final ArrayList<String> errorMessages)
    {
        try
        {
            if (namingStrategy != null && !namingStrategy.isEmpty())
            {
                // The class needs an accessible no-argument constructor. It is looked up through
                // the context loader, which also sees the project's classes.
                cfg.setNamingStrategy((NamingStrategy) Class.forName(this.namingStrategy, true,
                        Thread.currentThread().getContextClassLoader()).newInstance());
            }
        }
        catch (InstantiationException e)
        {
            errorMessages.add("hibernate4-maven-plugin cannot find the informed Hibernate naming strategy. Be sure that you informed the correct class name (InstantiationException).");
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {
            errorMessages.add("hibernate4-maven-plugin cannot find the informed Hibernate naming strategy. Be sure that you informed the correct class name (IllegalAccessException).");
            e.printStackTrace();
        } 
        catch (ClassNotFoundException e)
        {
            errorMessages.add("hibernate4-maven-plugin cannot find the informed Hibernate naming strategy. Be sure that you informed the correct class name (ClassNotFoundException).");
            e.printStackTrace();
        }
    }
    
    /**
     * Nothing is logged for a null or empty list; otherwise a header line is logged, then one info
     * line per message in the order they were added.
     */
    private final void logErrors(final ArrayList<String> errorMessages)
    {
        if(errorMessages != null && !errorMessages.isEmpty())
        {
            getLog().info("### The following errors were found while executing hibernate4-maven-plugin:");
            
            for(final String errorMessage : errorMessages)
            {
                getLog().info(" - " + errorMessage);
            }
        }
    }
}
