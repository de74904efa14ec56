/*
 * Turns a function file (a single class file, a JAR, or a ZIP of JARs) into a class loader plus a
 * set of function entries, and loads a function's class by its name. The static forFile picks one
 * of three private subclasses from the file type. Each subclass builds its loader and scans class
 * bytecode with ASM through tryMakeEntryInfo, keying entries by lower-cased simple class name and
 * rejecting duplicates. The ZIP variant unpacks into a temporary directory and reuses the JAR scan
 * for each top-level JAR whose base name matches the ZIP's. Callers should call close when done:
 * for a JAR it closes the loader, and for a ZIP it deletes the unpacked directory.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.HelpInfo;
import com.eltetix.ncluster.util.DuplicateEntryException;
import com.eltetix.ncluster.util.Strings;
import com.eltetix.ncluster.util.Validate;
import com.eltetix.ncluster.util.internal.Files;
import com.eltetix.ncluster.util.internal.JavaLanguage;
import com.eltetix.ncluster.util.internal.SingleClassLoader;
import com.eltetix.ncluster.util.internal.ZipFiles;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;

public abstract class FunctionFile {
    
    /**
     * The file as given to forFile. For a ZIP this is the archive itself, not the unpacked
     * directory, so getFileBaseName works on the archive's name.
     */
    private File functionFile_;
    private final ClassLoader classLoader_;
    
    /**
     * Subclasses must build their class loader before calling this, so the loader is passed in an
     * argument expression of the super call.
     */
    protected FunctionFile(File functionFile, ClassLoader classLoader) {
        Validate.nonNull(functionFile);
        Validate.nonNull(classLoader);
        this.functionFile_ = functionFile;
        this.classLoader_ = classLoader;
    }

    /**
     * Dispatches on the type that FunctionFileType derives from the file. A ZIP also needs
     * temporaryDirectory for unpacking; the other two types ignore it.
     */
    public static FunctionFile forFile(File functionFile, File temporaryDirectory) throws IOException {
        Validate.nonNull(functionFile);
        
        // Fails early with FileNotFoundException, before any loader or reader touches the path.
        if (!functionFile.exists()) {
            throw new FileNotFoundException();
        }
        
        switch (FunctionFileType.forFile(functionFile)) {
            case ClassFile:
                return ClassFunctionFile.forFile(functionFile);
            case JarFile:
                return JarFunctionFile.forFile(functionFile);
            case ZipFile:
                return ZipFunctionFile.forFile(functionFile, temporaryDirectory);
            default:
                throw new Error();
        }
    }
    
    public final File getFile() {
        return functionFile_;
    }
    
    public final FunctionFileType getFileType() {
        return FunctionFileType.forFile(functionFile_);
    }
    
    public final String getFileBaseName() {
        String fileName = functionFile_.getName();
        FunctionFileType fileType = getFileType();
        // Strips the type suffix by length without checking it. For example, if the JAR suffix is
        // ".jar", then "MyFunc.jar" (10 characters) keeps its first 6 characters, giving "MyFunc".
        int basenameLength = fileName.length() - fileType.suffix().length();
        return fileName.substring(0, basenameLength);
    }
    
    /**
     * Returns information about the contained function entries.
     * @return the entries
     */
    public abstract Collection<FunctionFileEntryInfo> getEntryInfos();
    
    public final ClassLoader getClassLoader() {
        return classLoader_;
    }
    
    /**
     * Does a linear, case-insensitive search over getEntryInfos and takes the first match. It then
     * loads the matched class by name through this file's own loader, so the class comes from this
     * file rather than from the caller's class path.
     */
    public final Class<?> getFunctionClass(String functionName) throws ClassNotFoundException {
        Validate.nonNull(functionName);
        FunctionFileEntryInfo functionEntry = null;
        for (FunctionFileEntryInfo entry : getEntryInfos()) {
            if (entry.getFunctionName().equalsIgnoreCase(functionName)) {
                functionEntry = entry;
                break;
            }
        }
        if (functionEntry == null) {
            // Thrown without a message when no entry's function name matches.
            throw new ClassNotFoundException();
        }
        String className = functionEntry.getFunctionLocation().getClassName();
        return getClassLoader().loadClass(className);
    }
    
    public abstract void close();
    
    /**
     * Wraps one class file that can hold at most one function, whose name comes from the file name
     * rather than from the class's declared name.
     */
    private static final class ClassFunctionFile extends FunctionFile {
        private final FunctionFileEntryInfo entryInfoOrNull_;

        public static ClassFunctionFile forFile(File classFile) throws IOException {
            assert FunctionFileType.forFile(classFile) == FunctionFileType.ClassFile;
            return new ClassFunctionFile(classFile);
        }
        
        private ClassFunctionFile(File classFile) throws IOException {
            super(classFile, new SingleClassLoader(classFile));
            // The file base name is used as the class name. A base name that is not a well-formed
            // binary name makes makeFunctionName throw IllegalArgumentException from this
            // constructor.
            String className = getFileBaseName();
            String functionName = makeFunctionName(className);
            // Null when the class is not a function, in which case getEntryInfos returns an empty
            // set.
            this.entryInfoOrNull_ = tryMakeEntryInfo(classFile, functionName, FunctionFileEntryLocationInfo.forClassEntry(className));
        }
        
        @Override
        public void close() {
            // Nothing to do
        }
        
        @Override
        public Collection<FunctionFileEntryInfo> getEntryInfos() {
            if (entryInfoOrNull_ != null) {
                return Collections.singleton(entryInfoOrNull_);
            } else {
                return Collections.emptySet();
            }
        }
    }

    /**
     * Wraps a JAR and scans only its class entries whose file name matches the JAR's base name.
     */
    private static final class JarFunctionFile extends FunctionFile {
        private final Collection<FunctionFileEntryInfo> entryInfos_;

        public static JarFunctionFile forFile(File jarFile) throws IOException {
            assert FunctionFileType.forFile(jarFile) == FunctionFileType.JarFile;
            return new JarFunctionFile(jarFile);
        }
        
        private JarFunctionFile(File jarFile) throws IOException {
            // The loader reads from the JAR, with this class's own loader as its parent. The entry
            // scan then reopens the JAR separately as a JarFile.
            super(jarFile, new URLClassLoader(new URL[] { getFileUrl(jarFile) }, JarFunctionFile.class.getClassLoader()));
            try {
                this.entryInfos_ = getEntryInfos(jarFile, getClassLoader());
            } catch (DuplicateFunctionEntryException e) {
                // The duplicate error is rethrown unchecked, with the JAR path appended to the
                // message.
                throw new RuntimeException(e.getMessage(jarFile));
            }
        }
        
        @Override
        public void close() {
            // Closing the URLClassLoader releases the JAR it holds open. The cast holds because
            // the constructor always installs a URLClassLoader.
            try {
                ((URLClassLoader) getClassLoader()).close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        
        @Override
        public Collection<FunctionFileEntryInfo> getEntryInfos() {
            return entryInfos_;
        }
        
        /**
         * Opens the JAR only for the duration of the scan and closes it in finally, even when the
         * scan throws.
         */
        public static Collection<FunctionFileEntryInfo> getEntryInfos(File jarFile, ClassLoader classLoader)
                                           throws IOException {
            Validate.nonNull(jarFile);
            Validate.nonNull(classLoader);
            
            JarFile jar = null;
            try {
                jar = new JarFile(jarFile);
                return getEntryInfos(jar, classLoader);
            } finally {
                if (jar != null) {
                    jar.close();
                }
            }
        }
        
        public static Collection<FunctionFileEntryInfo> getEntryInfos(JarFile jar,
                ClassLoader classLoader) throws IOException {
            Validate.nonNull(jar);
            Validate.nonNull(classLoader);
            
            HashMap<String, FunctionFileEntryInfo> entries = new HashMap<String, FunctionFileEntryInfo>();
            // Builds the one class-file name to look for from the JAR's own name. For example,
            // "/tmp/func.jar" gives "func.jar", then "func.class".
            String jarFileBaseName = new File(jar.getName()).getName();
            int lastDotIndex = jarFileBaseName.lastIndexOf('.');
            String matchingClassFileName = jarFileBaseName.substring(0, lastDotIndex) + ".class";
            // Only entries that ZipFiles.getFileEntriesIgnoreCase returns for that name are
            // examined, so a JAR can hold several candidates, such as "a/Func.class" and
            // "b/func.class", in different packages.
            for (JarEntry jarEntry : ZipFiles.getFileEntriesIgnoreCase(jar, matchingClassFileName)) {
                String classFileName = jarEntry.getName();                
                if (!classFileName.endsWith(FunctionFileType.ClassFile.suffix())) {
                    continue;
                }
                String className;
                try {
                    // Entry paths that cannot be turned into a binary class name are skipped
                    // silently instead of failing the whole scan.
                    className = JavaLanguage.binaryNameForClassFilePath(classFileName, '/');
                } catch (IllegalArgumentException e) {
                    continue;
                }
                // The function name is the lower-cased simple class name. For example,
                // "pkg/a/Func.class" gives "pkg.a.Func", then "func".
                String functionName = makeFunctionName(className);
                InputStream inputStream = jar.getInputStream(jarEntry);
                try {
                    FunctionFileEntryInfo entry = tryMakeEntryInfo(inputStream, functionName, 
                                                  FunctionFileEntryLocationInfo.forClassEntry(className));
                    // A class the visitor rejects is skipped. The finally still closes its stream.
                    if (entry == null) {
                        continue;
                    }
                    
                    // Adding the argument semantics of the function if a corresponding JSON file
                    // is contained within the JAR file
                    String matchingJSONFileName = makeJSONFileNameFromClass(matchingClassFileName); // e.g. func.json
                    // The argument semantics file must sit beside the class with the same name and
                    // a .json extension. For example, "pkg/a/b/Func.class" pairs with
                    // "pkg/a/b/Func.json", compared ignoring case.
                    String JSONFileName = makeJSONFileNameFromClass(classFileName); // e.g. pkg/a/b/func.json
                    for (JarEntry JSONEntry : ZipFiles.getFileEntriesIgnoreCase(jar, matchingJSONFileName)) {
                        String JSONEntryName = JSONEntry.getName(); // e.g. ../func.json
                        if (JSONFileName.equalsIgnoreCase(JSONEntryName)) {
                            InputStream inputStreamJSON = jar.getInputStream(JSONEntry);
                            if (inputStreamJSON != null) {
                                String argumentSemantics = convertStreamIntoString(inputStreamJSON);
                                // If several JSON entries match, each call replaces the previous
                                // text, so the last match wins.
                                entry.addArgumentSemantics(argumentSemantics);
                                inputStreamJSON.close();
                            }
                        }
                    }
                    
                    // Two matching classes in different packages get the same lower-cased function
                    // name. The second one triggers DuplicateFunctionEntryException, which names
                    // both locations.
                    FunctionFileEntryInfo oldEntry = entries.put(functionName, entry);
                    if (oldEntry != null) {
                        throw new DuplicateFunctionEntryException(functionName,
                                        entry.getFunctionLocation(), oldEntry.getFunctionLocation());
                    }
                } finally {
                    inputStream.close();
                }
            }
            
            // Returns a read-only view of the map's values; the order follows HashMap iteration.
            return Collections.unmodifiableCollection(entries.values());
        }
    }

    /**
     * Unpacks a ZIP into a fresh temporary directory and serves functions from the top-level JARs
     * named after the ZIP.
     */
    private static final class ZipFunctionFile extends FunctionFile {
        private File unzippedDirectory_;
        /**
         * A counter shared by all instances; it only adds a number to the temporary-name prefix.
         */
        private static int dirSuffix_ = 0;
        private final Collection<FunctionFileEntryInfo> entryInfos_;

        public static ZipFunctionFile forFile(File zipFile, File temporaryDirectory) throws IOException {
            assert FunctionFileType.forFile(zipFile) == FunctionFileType.ZipFile;
            
            dirSuffix_ += 1;
            // createTempFile reserves a unique name. The file is then deleted and recreated as a
            // directory under the same name.
            File unzippedDirectory = File.createTempFile("unzipped_" + dirSuffix_, null, temporaryDirectory);
            unzippedDirectory.delete();
            if (!unzippedDirectory.mkdir()) {
                throw new IOException("Could not create temporary directory");
            }
            ZipFiles.unzip(zipFile, unzippedDirectory);
            // Lists only the top level of the unpacked tree, so JARs in subdirectories of the ZIP
            // are not seen. A null result means the directory could not be read.
            File[] jarFiles = unzippedDirectory.listFiles(Files.newFileSuffixFilter(FunctionFileType.JarFile.suffix()));
            if (jarFiles == null) {
                throw new IOException("Cannot list directory: " + unzippedDirectory);
            }
            String[] relativeJarFilePaths = new String[jarFiles.length];
            for (int i = 0; i < jarFiles.length; ++i) {
                File jarFile = jarFiles[i];
                // Because these are plain file names, each relative path is just the JAR's name
                // inside the unpacked directory.
                String jarFilePathInZip = jarFile.getName();
                relativeJarFilePaths[i] = jarFilePathInZip;
            }
            return new ZipFunctionFile(zipFile, unzippedDirectory, relativeJarFilePaths);
        }
        
        private ZipFunctionFile(File zipFile, File unzippedDirectory, String[] relativeJarFilePaths) throws IOException {
            // The loader covers every top-level JAR, including those not named after the ZIP. So
            // classes used by a function can live in any of these JARs.
            super(zipFile, new URLClassLoader(
                                    getFileUrls(unzippedDirectory, relativeJarFilePaths),
                                    ZipFunctionFile.class.getClassLoader()));
            unzippedDirectory_ = unzippedDirectory;
            
            ArrayList<String> relativeFunctionJarFilePaths = new ArrayList<String>();
            for (int i = 0; i < relativeJarFilePaths.length; ++i) {
                int lastSlashIndex = relativeJarFilePaths[i].lastIndexOf('/');
                int lastDotIndex = relativeJarFilePaths[i].lastIndexOf('.');
                // For a plain name, lastIndexOf('/') is -1, so the substring starts at 0. For
                // example, "MyFunc.jar" gives "MyFunc".
                String jarFileBaseName = relativeJarFilePaths[i].substring(lastSlashIndex+1, lastDotIndex);
                
                // Only JARs whose base name equals the ZIP's base name, ignoring case, are scanned
                // for functions. For example, "myfunc.zip" selects "MyFunc.jar".
                if (jarFileBaseName.equalsIgnoreCase(getFileBaseName())) {
                    relativeFunctionJarFilePaths.add(relativeJarFilePaths[i]);
                }
            }
            
            try {
                this.entryInfos_ = getEntryInfos(unzippedDirectory,
                        relativeFunctionJarFilePaths.toArray(new String[] {}),
                        getClassLoader());
            } catch (DuplicateFunctionEntryException e) {
                throw new RuntimeException(e.getMessage(zipFile));
            }
        }
        
        @Override
        protected void finalize() {
            // Deletes the unpacked files when the object is finalized, if close was not called.
            close();
        }
        
        @Override
        public synchronized void close() {
            // The directory field is cleared after deletion, so repeated calls, including the one
            // from finalize, do nothing. The method is synchronized so two callers cannot delete
            // at once.
            if (unzippedDirectory_ != null) {
                try (Stream<Path> paths = java.nio.file.Files.walk(unzippedDirectory_.toPath())) {
                    // Reverse path order puts every child before its parent directory, so each
                    // directory is already empty when its turn to be deleted comes.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                } catch (IOException e) {
                    // what cannot be deleted stays
                }
                unzippedDirectory_ = null;
            }
        }
        
        @Override
        public Collection<FunctionFileEntryInfo> getEntryInfos() {
            return entryInfos_;
        }
        
        /**
         * Reuses the JAR scan for each listed JAR, then rebuilds every entry with a location that
         * records which JAR inside the ZIP it came from.
         */
        public static Collection<FunctionFileEntryInfo> getEntryInfos(File unzippedDirectory, 
                String[] relativeJarFilePaths, ClassLoader classLoader) throws IOException {
            Validate.nonNull(unzippedDirectory);
            Validate.nonNull(relativeJarFilePaths);
            Validate.nonNull(classLoader);
            
            HashMap<String, FunctionFileEntryInfo> entries = new HashMap<String, FunctionFileEntryInfo>();
            for (String jarFilePathInZip : relativeJarFilePaths) {
                Validate.nonNull(jarFilePathInZip);
                File jarFile = new File(unzippedDirectory, jarFilePathInZip);
                for (FunctionFileEntryInfo jarEntry : JarFunctionFile.getEntryInfos(jarFile, classLoader)) {
                    String functionName = jarEntry.getFunctionName();                    
                    FunctionFileEntryLocationInfo zipLocation = FunctionFileEntryLocationInfo.forZipFileEntry(
                            jarEntry.getFunctionLocation().getClassName(), jarFilePathInZip);
                    // Building a new FunctionFileEntryInfo repeats the interface-compatibility
                    // checks. Help info, interfaces and the drainable flag are carried over
                    // unchanged.
                    FunctionFileEntryInfo newEntry = new FunctionFileEntryInfo(
                            functionName,
                            zipLocation,
                            jarEntry.hasHelpInfo() ? jarEntry.getHelpInfo() : null,
                            jarEntry.getSupportedInterfaces(),
                            jarEntry.getImplementsDrainable());
                    // Argument semantics are set separately, because the constructor always starts
                    // with none.
                    newEntry.addArgumentSemantics(jarEntry.getArgumentSemantics());
                    
                    // Function names must be unique across all scanned JARs in the ZIP, not only
                    // within one JAR.
                    FunctionFileEntryInfo oldEntry = entries.put(functionName, newEntry);
                    if (oldEntry != null) {
                        throw new DuplicateFunctionEntryException(functionName,
                                        newEntry.getFunctionLocation(), oldEntry.getFunctionLocation());
                    }
                }
            }
            
            return Collections.unmodifiableCollection(entries.values());
        }
    }
    
    /**
     * Carries the function name and the clashing locations, so the message can list them.
     */
    private static final class DuplicateFunctionEntryException extends DuplicateEntryException {
        private static final long serialVersionUID = -4523403757020237729L;

        private final String functionName_;
        private final FunctionFileEntryLocationInfo[] exampleLocations_;
        
        public DuplicateFunctionEntryException(String functionName, 
                                        FunctionFileEntryLocationInfo... exampleLocations) {
            this.functionName_ = functionName;
            this.exampleLocations_ = exampleLocations;
        }
        
        @Override
        public String getMessage() {
            Object[] locations = this.exampleLocations_;
            // Each location appears through its toString, as "class" or "class/jarPath".
            return "More than one " + FunctionFileType.ClassFile.suffix() + " file found"
                 + " for function " + functionName_ + " (for example: "
                 + Strings.join(", ", locations) + ")";
        }
        
        public String getMessage(File containingFile) {
            return getMessage() + " in file: " + containingFile;
        }
    }
    
    /*package*/ static String makeFunctionName(String className) {
        Validate.nonNull(className);
        
        // Rejects malformed names with IllegalArgumentException before splitting on dots.
        if (!JavaLanguage.isWellFormedBinaryName(className)) {
            throw new IllegalArgumentException("Invalid class name: " + className);
        }
        
        // Keeps the part after the last dot and lower-cases it. For example, "com.x.MyFunc" gives
        // "myfunc", and "MyFunc" gives "myfunc".
        int lastDotIndex = className.lastIndexOf('.');
        final String classSimpleName;
        if (lastDotIndex == -1) {
            classSimpleName = className;
        } else {
            classSimpleName = className.substring(lastDotIndex + 1);
        }
        return classSimpleName.toLowerCase();
    }
    
    /**
     * Tries to create a function entry from the class file, or returns
     * <code>null</code> if the class file doesn't contain a function entry.
     * @param classFile The binary for the class
     * @param functionName The name for the function
     * @param functionLocation The location of the function entry
     * @return the function entry info, or <code>null</code>
     * @throws IOException if the class file cannot be read
     */
    /*package*/ static FunctionFileEntryInfo tryMakeEntryInfo(File classFile, String functionName,
            FunctionFileEntryLocationInfo functionLocation) throws IOException {
        // Wraps the file stream in a buffer. Closing the wrapper in finally also closes the file
        // stream underneath it.
        InputStream inputStream = new FileInputStream(classFile);
        try {
            inputStream = new BufferedInputStream(inputStream);
            return tryMakeEntryInfo(inputStream, functionName, functionLocation);
        } finally {
            inputStream.close();
        }
    }
    
    /*package*/ static FunctionFileEntryInfo tryMakeEntryInfo(InputStream inputStream, String functionName,
            FunctionFileEntryLocationInfo functionLocation) throws IOException {
        // Parses the class bytes with ASM using the visitor's own reader flags; nothing is loaded
        // or initialized.
        ClassReader reader = new ClassReader(inputStream);
        FunctionClassVisitor visitor = new FunctionClassVisitor();
        int flags = FunctionClassVisitor.getClassReaderFlags();
        reader.accept(visitor, flags);
        // A class for which the visitor reports an outer class never becomes a function entry.
        if (visitor.hasOuterClass()) {
            return null;
        }
        Set<FunctionKind> supportedInterfaces = visitor.getFunctionKinds();
        // A class with no recognized function kind is not a function, and null is returned.
        if (supportedInterfaces.isEmpty()) {
            return null;
        }
        final HelpInfo helpInfoOrNull;
        if (visitor.hasHelpInfo()) {
            helpInfoOrNull = visitor.getHelpInfo();
        } else {
            helpInfoOrNull = null;
        }
        return new FunctionFileEntryInfo(
                functionName,
                functionLocation,
                helpInfoOrNull,
                supportedInterfaces,
                visitor.getImplementsDrainable());
    }
    
    /*package*/ static URL getFileUrl(File file) {
        Validate.nonNull(file);
        try {
            // A file path always forms a valid file URL, so the checked exception is turned into
            // an unchecked one.
            return file.toURI().toURL();
        } catch (MalformedURLException e) { // cannot happen
            throw new RuntimeException(e);
        }
    }
    
    /*package*/ static URL[] getFileUrls(File directory, String[] relativePaths) {
        Validate.nonNull(directory);
        Validate.nonNull(relativePaths);
        
        // Each URL comes from directory plus relative path, so the array keeps the order of
        // relativePaths.
        URL[] urls = new URL[relativePaths.length];
        for (int i = 0; i < relativePaths.length; ++i) {
            File file = new File(directory, relativePaths[i]);
            urls[i] = getFileUrl(file);
        }
        return urls;
    }

    //Returns a JSON file name out of the class file name
    /*package*/ static String makeJSONFileNameFromClass (String classFileName) {
        // Swaps everything after the last dot for ".json", so the name must contain a dot. For
        // example, "pkg/a/func.class" gives "pkg/a/func.json".
        int lastDotIndex = classFileName.lastIndexOf('.');
        return classFileName.substring(0, lastDotIndex) + ".json";
    }

    /*package*/ static String convertStreamIntoString (InputStream inputStream) throws IOException {
        // Decodes the stream as UTF-8 in chunks of 1000 characters until read returns -1. Closing
        // the reader in finally also closes the given stream.
        int bufferSize = 1000;
        char[] buffer = new char[bufferSize];
        StringBuilder outputString = new StringBuilder();
        Reader inputReader = null;

        try {
            inputReader = new InputStreamReader(inputStream, "UTF-8");
            while(true) {
                int count = inputReader.read(buffer, 0, buffer.length);
                if (count < 0){
                    break;
                }
                outputString.append(buffer, 0, count);
            }
        } catch (IOException ex) {
            throw new IOException(ex);
        } finally {
            inputReader.close();
        }
        return outputString.toString();
    }
}
