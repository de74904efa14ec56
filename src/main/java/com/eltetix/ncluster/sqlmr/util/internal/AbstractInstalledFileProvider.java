/*
 * Gives subclasses one hook, a list of installed file instances, from which both name lookup and
 * the immutable listing are derived. Lookup by name scans that list in order and returns the first
 * entry whose name equals the argument, so subclasses only need to supply the list.
 */
package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.sqlmr.spi.InstalledFileProvider;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.io.FileNotFoundException;
import java.util.List;

/** The implementation for most methods of {@link InstalledFileProvider}.
 */
public abstract class AbstractInstalledFileProvider implements InstalledFileProvider {

    protected AbstractInstalledFileProvider() {
    }

    protected abstract List<Instance> getInstalledFilesCore();

    protected Instance getInstalledFileCore(String name) throws FileNotFoundException {
        for (Instance file : getInstalledFilesCore()) {
            if (file.getName().equals(name)) {
                return file;
            }
        }

        // Reached when no entry matches, including an empty list, so this method never returns
        // null.
        throw new FileNotFoundException("Did not find installed file: " + name);
    }

    public Instance getInstalledFile(String name) throws FileNotFoundException {
        Validate.nonNull(name);
        return getInstalledFileCore(name);
    }

    public ImmutableList<Instance> getInstalledFiles() {
        return ImmutableList.elementsOf(getInstalledFilesCore());
    }

}
