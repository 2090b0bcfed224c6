/*
 * Ant task that joins source files into one output file, each file's bytes preceded by a "// path"
 * header line. It checks that both directory and output file are set, then scans sourceDir with
 * the inherited include and exclude patterns. It passes the matched relative paths to
 * JavascriptDependencies.expandAndSortPaths, whose returned list decides which files are written
 * and in what order. The files are then streamed one by one through joinStreams.
 */
package com.zalrolix.ant.javascript.compact;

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

/**
 * An ant task to join together source files, sorted by dependencies,
 * with comments describing the source file start points.
 */
public class CompactJavascriptTask extends MatchingTask
{
    /**
     * Loaded when the task is constructed, so a missing bundle fails at task creation rather than
     * in execute.
     */
    private final ResourceBundle I18N = ResourceBundle.getBundle("com.zalrolix.ant.javascript.compact.messages");

    /**
     * Root that scanned paths are relative to, and that each sorted path is resolved against.
     */
    private File sourceDir;
    private File outputFile;

    public void setSourceDir(File srcDir)
    {
        this.sourceDir = srcDir;
    }

    public void setOutputFile(File outputFile)
    {
        this.outputFile = outputFile;
    }

    public CompactJavascriptTask() throws IOException
    {
    }

    @Override
    public void execute() throws BuildException
    {
        // Both checks run before scanning or opening anything, so a misconfigured task creates no
        // output file.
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
            DirectoryScanner ds = super.getDirectoryScanner(sourceDir);
            String[] files = ds.getIncludedFiles();

            List<String> jsPaths = JavascriptDependencies.expandAndSortPaths(sourceDir, Arrays.asList(files));
            FileOutputStream output = null;

            try
            {
                // With no paths the output file is never opened, so any existing file there is
                // left untouched.
                if (jsPaths.size() > 0)
                {
                    output = new FileOutputStream(outputFile);
                    for (String jsPath : jsPaths)
                    {
                        FileInputStream input = null;
                        File sourceFile = new File(sourceDir, jsPath);
                        try
                        {
                            input = new FileInputStream(sourceFile);
                            // The header uses the relative path, encoded with the platform default
                            // charset.
                            output.write(("// " + jsPath + "\n").getBytes());
                            // A file whose last line has no newline gets one, so that the next
                            // header starts its own line.
                            if (joinStreams(input, output) != '\n')
                            {
                                output.write("\n".getBytes());
                            }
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
                // Runs even when a source read fails; any IOException is rethrown as a
                // BuildException below.
                close(output);
            }
        }
        catch (IOException ioe)
        {
            throw new BuildException(ioe);
        }
    }

    /**
     * Streams may still be null if opening failed, so null is skipped.
     */
    private void close(Closeable closeable) throws IOException
    {
        if (closeable != null)
        {
            closeable.close();
        }
    }

    /**
     * Copies in 8 KB chunks and returns the last byte written, for example 'b' for "a\nb", which
     * makes the caller append a newline.
     */
    private int joinStreams(InputStream input, OutputStream output) throws IOException
    {
        final byte[] buffer = new byte[8192];
        int n;
        // The last byte copied, or a newline for an empty file.
        int last = '\n';
        // Stops at end of stream or when the thread is interrupted; Thread.interrupted also clears
        // the flag.
        while(!Thread.interrupted() && (n = input.read(buffer)) > 0)
        {
            output.write(buffer, 0, n);
            last = buffer[n - 1];
        }
        return last;
    }
}
