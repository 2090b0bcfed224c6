/*
 * Builds a dependency-ordered file list by depth-first traversal: expandAndSortPaths sorts the
 * given paths and hands each to addWithRequirements, which marks the path visited, scans the file
 * for requirement lines, recurses into each one and only then appends the path. The visited set
 * and result list are shared across every call, so a path reached twice is placed once, at its
 * first completed visit. A cycle is cut where it comes back to a path still being read, leaving
 * that path after the file that requires it.
 */
package com.zalrolix.ant.javascript.compact;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders source paths so that each file comes after every file that it requires
 * through a line of the form "// @requires lib/other.js", a path relative to the
 * source directory.
 */
public class JavascriptDependencies
{
    private static final Pattern REQUIRES = Pattern.compile("^\\s*//\\s*@requires\\s+(\\S+)");

    /**
     * Returns the given paths and every file that they require, directly or through
     * other files, each once and after the files it requires. The given paths are
     * taken in sorted order; a file that does not exist ends in an IOException.
     */
    public static List<String> expandAndSortPaths(File sourceDir, List<String> paths) throws IOException
    {
        // Sorting a copy leaves the caller's list in its order.
        List<String> sortedPaths = new ArrayList<>(paths);
        Collections.sort(sortedPaths);

        Set<String> visited = new HashSet<>();
        List<String> result = new ArrayList<>();
        for (String path : sortedPaths)
        {
            addWithRequirements(sourceDir, path, visited, result);
        }
        return result;
    }

    private static void addWithRequirements(File sourceDir, String path, Set<String> visited, List<String> result)
        throws IOException
    {
        // A file already placed, or being placed further up a cycle, is not added again.
        if (!visited.add(path))
        {
            return;
        }

        // FileReader names the missing file in its FileNotFoundException.
        BufferedReader reader = new BufferedReader(new FileReader(new File(sourceDir, path)));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                Matcher matcher = REQUIRES.matcher(line);
                if (matcher.find())
                {
                    // The reader stays open during the recursion, so a chain of requirements holds
                    // one open file per level.
                    addWithRequirements(sourceDir, matcher.group(1), visited, result);
                }
            }
        }
        finally
        {
            reader.close();
        }
        // Appending after all requirements gives post-order: if a.js requires lib/b.js, result
        // becomes [lib/b.js, a.js].
        result.add(path);
    }
}
