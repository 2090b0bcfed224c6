/*
 * Joins the JavaScript files picked from a source directory into one output file, as an Ant task.
 * The include and exclude patterns of the task choose the files, and JavascriptDependencies turns
 * them into the ordered list of relative paths that is written. Each file is copied after a
 * two-line banner and followed by a newline. Both the source directory and the output file must be
 * set before execute runs.
 */
package com.zalrolix.ant.javascript.concatenate;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;

import com.zalrolix.ant.javascript.compact.JavascriptDependencies;

public class ConcatenateJavascriptTask extends MatchingTask
{
    /**
     * Loaded once in the constructor and used for the text of every BuildException raised by the
     * task.
     */
    private final ResourceBundle I18N;

    private File sourceDir;
    private File outputFile;
    /**
     * With the default of true, an existing output file is deleted and rewritten; false fails the
     * build instead, but only when there is something to write.
     */
    private boolean force = true;

    public void setSourceDir(File sourceDir)
    {
        this.sourceDir = sourceDir;
    }

    public void setOutputFile(File outputFile)
    {
        this.outputFile = outputFile;
    }

    public void setForce(boolean force)
    {
        this.force = force;
    }

    public ConcatenateJavascriptTask() throws IOException
    {
        I18N = ResourceBundle.getBundle("com.zalrolix.ant.javascript.concatenate.messages");
    }

    public void execute() throws BuildException
    {
        if (sourceDir == null)
        {
            throw new BuildException(I18N.getString("src.dir.required"));
        }

        if (outputFile == null)
        {
            throw new BuildException(I18N.getString("output.file.required"));
        }

        try
        {
            DirectoryScanner scanner = super.getDirectoryScanner(sourceDir);
            String[] files = scanner.getIncludedFiles();

            // The returned paths are relative to sourceDir and are resolved against it below, so
            // this list's order is the order of the output.
            List<String> jsPaths = JavascriptDependencies.expandAndSortPaths(sourceDir, Arrays.asList(files));

            FileOutputStream output = null;
            try
            {
                // An empty list leaves any existing output file untouched and creates none.
                if (jsPaths.size() > 0)
                {
                    if (outputFile.exists() && !force)
                    {
                        throw new BuildException(I18N.getString("output.file.exists"));
                    }

                    if (outputFile.exists() && !outputFile.delete())
                    {
                        throw new BuildException(I18N.getString("output.file.delete.failed"));
                    }

                    File parentFile = outputFile.getParentFile();
                    // Missing parent directories are created so that opening the output stream
                    // does not fail.
                    if (!parentFile.exists() && !parentFile.mkdirs())
                    {
                        throw new BuildException(I18N.getString("output.dir.create.failed"));
                    }

                    output = new FileOutputStream(outputFile);

                    for (String jsPath : jsPaths)
                    {
                        File sourceFile = new File(sourceDir, jsPath);

                        FileInputStream input = null;
                        try
                        {
                            input = new FileInputStream(sourceFile);
                            // Each source file is preceded by a banner naming its path.
                            output.write("//------------------------------\n".getBytes());
                            output.write(("// Imported File: " + jsPath + "\n").getBytes());
                            joinStreams(input, output);
                            // Keeps the next banner on its own line when a source file does not
                            // end with a newline.
                            output.write("\n".getBytes());
                        }
                        finally
                        {
                            close(input);
                        }
                    }
                }
            }
            finally
            {
                // Runs even when a source file fails to open, so the partly written output stream
                // is still closed.
                close(output);
            }
        }
        catch (IOException ioe)
        {
            // Wrapping the IOException makes Ant report it as a build failure.
            throw new BuildException(ioe);
        }
    }

    private void close(Closeable closeable) throws IOException
    {
        if (closeable != null)
        {
            closeable.close();
        }
    }

    private void joinStreams(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[8192];

        int n;
        // Stops at end of stream, where read returns -1, or when the thread is interrupted;
        // Thread.interrupted also clears that flag, and the rest of the file is then not copied.
        while (!Thread.interrupted() && ((n = input.read(buffer)) > 0))
        {
            output.write(buffer, 0, n);
        }
    }
}
