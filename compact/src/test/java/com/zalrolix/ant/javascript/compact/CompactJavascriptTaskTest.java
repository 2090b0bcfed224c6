/*
 * Tests CompactJavascriptTask against real files in a temporary folder. Inputs go under "src" and
 * output goes to out.js. Each expected string is a "// path" header line followed by that file's
 * text, with files ordered so that required ones come first.
 */
package com.zalrolix.ant.javascript.compact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CompactJavascriptTaskTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void write(String path, String text) throws IOException
    {
        // Tests pass paths relative to "src", the directory that compact uses as the source dir.
        File file = new File(folder.getRoot(), "src/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    private CompactJavascriptTask task(File sourceDir, File outputFile) throws IOException
    {
        CompactJavascriptTask task = new CompactJavascriptTask();
        task.setProject(new Project());
        task.setSourceDir(sourceDir);
        task.setOutputFile(outputFile);
        return task;
    }

    private String compact(String includes) throws IOException
    {
        File output = new File(folder.getRoot(), "out.js");
        // Every call writes the same out.js, so a second call must replace the first result for
        // its assertion to hold.
        CompactJavascriptTask task = task(new File(folder.getRoot(), "src"), output);
        task.setIncludes(includes);
        task.execute();
        return new String(Files.readAllBytes(output.toPath()));
    }

    private String failure(CompactJavascriptTask task)
    {
        try
        {
            task.execute();
        }
        catch (BuildException e)
        {
            return e.getMessage();
        }
        // The AssertionError is thrown outside the try so the catch cannot swallow it.
        throw new AssertionError("no BuildException");
    }

    @Test
    public void missingAttributesFailWithBundleText() throws IOException
    {
        ResourceBundle messages = ResourceBundle.getBundle("com.zalrolix.ant.javascript.compact.messages");
        // The source dir is checked before the output file, so the second call supplies a
        // directory in order to reach the output check.
        assertEquals(messages.getString("src.dir.required"), failure(task(null, null)));
        assertEquals(messages.getString("output.file.required"), failure(task(folder.getRoot(), null)));
    }

    @Test
    public void writesRequiredFilesFirstEvenWhenNotIncluded() throws IOException
    {
        String a = "// @requires lib/b.js\nvar a = b;\n";
        String b = "var b = 1;\n";
        write("a.js", a);
        write("lib/b.js", b);
        String expected = "// lib/b.js\n" + b + "// a.js\n" + a;

        // With null includes both files are read; sorted they are [a.js, lib/b.js], and a.js pulls
        // lib/b.js in ahead of itself.
        assertEquals(expected, compact(null));
        // Only a.js is included here, yet lib/b.js must still appear because a.js requires it.
        assertEquals(expected, compact("a.js"));
    }

    @Test
    public void filesRequiringEachOtherAreWrittenOnce() throws IOException
    {
        write("a.js", "// @requires b.js\n");
        write("b.js", "// @requires a.js\n");

        // Trace: a.js is visited and requires b.js; b.js requires a.js, which is already visited,
        // so b.js is placed first and a.js follows.
        assertEquals("// b.js\n// @requires a.js\n// a.js\n// @requires b.js\n", compact(null));
    }

    @Test
    public void fileWithoutTrailingNewlineEndsItsLine() throws IOException
    {
        write("a.js", "var a = 1");
        write("b.js", "var b = a;\n");

        // The missing final newline of a.js must be supplied so that the "// b.js" header starts
        // its own line.
        assertEquals("// a.js\nvar a = 1\n// b.js\nvar b = a;\n", compact(null));
    }

    @Test
    public void missingRequiredFileFails() throws IOException
    {
        write("a.js", "// @requires lib/missing.js\n");
        // folder.newFile() gives an output file that already exists. The failure message must name
        // the path that could not be read.
        String message = failure(task(new File(folder.getRoot(), "src"), folder.newFile()));
        assertTrue(message, message.contains("lib/missing.js"));
    }
}
