package com.eltetix.ncluster.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides the ability to add external jars to the java classpath. The ClassLoader hierarchy is
 * circumvented by updating the URL collection of a {@link URLClassLoader}.
 */
public final class DirClassLoader {
    
    /**
     * File filter to filter out files by extension.
     */
    static final class ClassLoaderFileFilter implements FileFilter {

        /**
         * Only one list applies: when ignoreExtensions_ is set, acceptExtensions_ is not
         * consulted, and with both null every file is accepted.
         */
        private String[] ignoreExtensions_;
        private String[] acceptExtensions_;

        public ClassLoaderFileFilter(String[] acceptExtensions, String[] ignoreExtensions) {
            ignoreExtensions_ = ignoreExtensions;
            acceptExtensions_ = acceptExtensions;
        }

        /**
         * A case-insensitive suffix test. The name must be longer than the extension, so "lib.JAR"
         * matches ".jar" but a file named just ".jar" does not.
         */
        public boolean isOfExtension(String pathName, String extension) {
            if (pathName.length() > extension.length()) {
                return extension.equalsIgnoreCase(pathName.substring(pathName.length()
                        - extension.length()));
            }
            return false;
        }

        @Override
        public boolean accept(File path) {
            // Subdirectories are never listed; callers add the directory itself separately.
            if (path.isDirectory()) {
                return false;
            }

            String pathName = path.getName();
            if (ignoreExtensions_ != null) {
                // we ignore files with these extensions
                for (String extension : ignoreExtensions_) {
                    if (isOfExtension(pathName, extension)) {
                        return false;
                    }
                }
                return true;
            } else if (acceptExtensions_ != null) {
                // we accept only files with these extensions
                for (String extension : acceptExtensions_) {
                    if (isOfExtension(pathName, extension)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }

    private static File[] getFilesFromDir(String jarDir, String[] acceptExtensions,
            String[] ignoreExtensions) {
        ClassLoaderFileFilter filter =
                new ClassLoaderFileFilter(acceptExtensions, ignoreExtensions);
        // listFiles gives null when jarDir is not a readable directory; callers turn that into an
        // IOException.
        return new File(jarDir).listFiles(filter);
    }

    private static List<String> getFileNamesFromManifestFile(String manifestFilePath)
            throws IOException {
        List<String> names = new ArrayList<String>();
        String line = null;

        // Each line, empty ones included, is taken untrimmed as one file name relative to jarDir.
        try (BufferedReader reader = new BufferedReader(new FileReader(manifestFilePath))) {
            while ((line = reader.readLine()) != null) {
                names.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception thrown here carries only the path; the trace of the first one goes to
            // standard error.
            throw new IOException("failed to get jar file names from " + manifestFilePath);
        }
        return names;
    }

    /**
     * Adds {@code jarDir} and its files to a class-loader dynamically. Normally, Java will not
     * allow adding new paths to a class-loader dynamically.
     * 
     * To get around this restriction the addURL method, which is otherwise protected, is made
     * accessible and invoked so we can change the class path of the class-loader at run time.
     * 
     * @param classLoader
     *            the class-loader to which to add the jars to.
     * @param jarDir
     *            the directory containing jars or any new paths with non-class files.
     * @throws MalformedURLException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws IOException
     */
    public static void addFilesToClassLoader(URLClassLoader classLoader, String jarDir,
            String[] acceptExtensions,
            String[] ignoreExtensions) throws IOException,
            IllegalAccessException, IllegalArgumentException, NoSuchMethodException,
            InvocationTargetException, MalformedURLException {
        if (classLoader == null) {
            throw new IllegalArgumentException("classLoader can not be null");
        }

        // Checked before anything is added, so bad arguments leave the loader unchanged.
        if (ignoreExtensions != null 
            && acceptExtensions != null) {
            throw new IllegalArgumentException("one of acceptExtensions or ignoreExtensions must " +
            		"be null");
        }

        // A null or empty jarDir does nothing and is not an error.
        if ((jarDir == null) || (jarDir.isEmpty()))
            return;

        Class clazz = URLClassLoader.class;
        Class[] parameters = new Class[] { URL.class };
        // addURL is protected in URLClassLoader, so it is looked up and made accessible to be
        // called from here.
        Method method = clazz.getDeclaredMethod("addURL", parameters);
        method.setAccessible(true);
        File dir = new File(jarDir);
        if (!dir.exists()) {
            throw new IOException("directory not found : " + jarDir);
        }
        File[] jarfiles = getFilesFromDir(jarDir, acceptExtensions, ignoreExtensions);
        if (jarfiles == null) {
            throw new IOException("failed to get list of files from directory : " + jarDir);
        }

        // File order is lexicographic by path, so URLs are added in the same order each run, and a
        // class found in several jars comes from the same one.
        Arrays.sort(jarfiles);
        // Adding the directory itself as well.
        method.invoke(classLoader, new File(jarDir).toURI().toURL());

        for (File jarfile : jarfiles) {
            // Each URL is rebuilt from jarDir and the file's name.
            method.invoke(classLoader, new File(jarDir + "/" + jarfile.getName()).toURI().toURL());
        }
    }

    /**
     * Adds the files specified in {@code manifestFile} to a class-loader dynamically. If the
     * manifest file does not exist, the files of {@code jarDir} are added instead. Normally,
     * Java will not allow adding new paths to a class-loader dynamically.
     * 
     * To get around this restriction the addURL method, which is otherwise protected, is made
     * accessible and invoked so we can change the class path of the class-loader at run time.
     * 
     * @param classLoader
     *            the class-loader to which to add the jars to.
     * @param jarDir
     *            the directory containing jars or any new paths with non-class files.
     * @param manifestFile
     *            the file listing all the files to be loaded
     * @param acceptExtensions
     *            extensions of files to accept when no manifest file exists
     * @param ignoreExtensions
     *            extensions of files to ignore when no manifest file exists
     * @throws MalformedURLException
     * @throws InvocationTargetException
     * @throws NoSuchMethodException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     * @throws IOException
     */
    public static void addFilesToClassLoader(URLClassLoader classLoader, String jarDir,
            String manifestFile, String[] acceptExtensions, String[] ignoreExtensions)
            throws IOException,
            IllegalAccessException, IllegalArgumentException, NoSuchMethodException,
            InvocationTargetException, MalformedURLException {
        if (classLoader == null) {
            throw new IllegalArgumentException("classLoader can not be null");
        }

        if ((jarDir == null) || (jarDir.isEmpty()))
            return;

        Class clazz = URLClassLoader.class;
        Class[] parameters = new Class[] { URL.class };
        Method method = clazz.getDeclaredMethod("addURL", parameters);
        method.setAccessible(true);

        File dir = new File(jarDir);
        if (!dir.exists()) {
            throw new IOException("directory not found : " + jarDir);
        }

        boolean manifestFileExists = false;
        String manifestFilePath = null;

        if ((manifestFile != null) && (!manifestFile.isEmpty())) {
            // The manifest path is relative to jarDir. A manifest that does not exist means
            // falling back to the directory listing.
            manifestFilePath = jarDir + "/" + manifestFile;
            File f = new File(manifestFilePath);
            if (f.exists()) {
                manifestFileExists = true;
            }
        }

        // Adding the directory itself as well.
        method.invoke(classLoader, new File(jarDir).toURI().toURL());

        if (!manifestFileExists) {
            // This applies only to the listing fallback; with a manifest, both extension arrays
            // are ignored. The directory URL has already been added by the time this throws.
            if (ignoreExtensions != null && acceptExtensions != null) {
                throw new IllegalArgumentException("one of acceptExtensions or ignoreExtensions must " +
                    "be null");
            }

            File[] jarfiles = getFilesFromDir(jarDir, acceptExtensions, ignoreExtensions);
            if (jarfiles == null) {
                throw new IOException("failed to get list of files from directory : " + jarDir);
            }

            Arrays.sort(jarfiles);
            for (File jarfile : jarfiles) {
                method.invoke(classLoader,
                        new File(jarDir + "/" + jarfile.getName()).toURI().toURL());
            }
        } else {
            List<String> jarfileNames = getFileNamesFromManifestFile(manifestFilePath);
            if (jarfileNames == null) {
                throw new IOException("failed to get list of filenames from manifest file : " +
                        manifestFile);
            }

            for (String jarfileName : jarfileNames) {
                // Manifest entries are added in file order, unsorted, and are not checked for
                // existence.
                method.invoke(classLoader, new File(jarDir + "/" + jarfileName).toURI().toURL());
            }
        }
    }
}
