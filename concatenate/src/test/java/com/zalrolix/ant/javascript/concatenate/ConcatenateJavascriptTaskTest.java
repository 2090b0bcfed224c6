/*
 * Tests ConcatenateJavascriptTask against files in a temporary folder. Each input is written after
 * a banner naming its path relative to the source directory, and required files come first. The
 * tests also cover the messages for missing attributes, creating the output's parent folders, and
 * refusing to overwrite an existing output unless force allows it.
 */
package com.zalrolix.ant.javascript.concatenate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConcatenateJavascriptTaskTest
{
    /**
     * The banner is a dashed comment line followed by a prefix; the file's path and a newline
     * complete it.
     */
    private static final String BANNER = "//------------------------------\n// Imported File: ";

    private final ResourceBundle messages =
        ResourceBundle.getBundle("com.zalrolix.ant.javascript.concatenate.messages");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        // The written file is returned so that a test can use it directly as the output target.
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    private String read(File file) throws IOException
    {
        return new String(Files.readAllBytes(file.toPath()));
    }

    private ConcatenateJavascriptTask task(File sourceDir, File output) throws IOException
    {
        ConcatenateJavascriptTask task = new ConcatenateJavascriptTask();
        task.setProject(new Project());
        task.setSourceDir(sourceDir);
        task.setOutputFile(output);
        return task;
    }

    private void assertFailsWith(String key, ConcatenateJavascriptTask task)
    {
        try
        {
            task.execute();
            // fail() throws an AssertionError, not a BuildException, so it escapes the catch when
            // no failure happens.
            fail();
        }
        catch (BuildException e)
        {
            assertEquals(messages.getString(key), e.getMessage());
        }
    }

    @Test
    public void missingAttributesFailWithBundleText() throws IOException
    {
        assertFailsWith("src.dir.required", task(null, null));
        assertFailsWith("output.file.required", task(folder.getRoot(), null));
    }

    @Test
    public void writesBannersRequiredFileFirstIntoNewFolder() throws IOException
    {
        String a = "// @requires lib/b.js\nvar a = b;";
        write(new File(folder.getRoot(), "src/a.js"), a);
        write(new File(folder.getRoot(), "src/lib/b.js"), "var b = 1;\n");
        // Neither build nor build/js exists yet, so the task must create them.
        File output = new File(folder.getRoot(), "build/js/all.js");

        task(new File(folder.getRoot(), "src"), output).execute();

        // The expected text has a blank line between lib/b.js's content and the next banner. The
        // unterminated last line of a.js gains one newline.
        assertEquals(BANNER + "lib/b.js\nvar b = 1;\n\n" + BANNER + "a.js\n" + a + "\n", read(output));
    }

    @Test
    public void existingOutputIsReplacedOnlyWithForce() throws IOException
    {
        write(new File(folder.getRoot(), "src/a.js"), "var a;");
        File output = write(new File(folder.getRoot(), "all.js"), "old");
        ConcatenateJavascriptTask task = task(new File(folder.getRoot(), "src"), output);

        task.setForce(false);
        // With force off, an existing output is an error, and the assertion after it requires the
        // old content to stay untouched.
        assertFailsWith("output.file.exists", task);
        assertEquals("old", read(output));

        // A fresh task, with force left unset, overwrites the existing output.
        task(new File(folder.getRoot(), "src"), output).execute();
        assertEquals(BANNER + "a.js\nvar a;\n", read(output));
    }
}
