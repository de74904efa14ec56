package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.graph.GraphRuntimeContract;
import com.eltetix.ncluster.graph.spi.AggregatorContractProvider;
import com.eltetix.ncluster.sqlmr.TaskInfo;
import com.eltetix.ncluster.sqlmr.data.InstalledFile;
import com.eltetix.ncluster.sqlmr.data.SqlAggregate;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.TemporaryStorage;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.data.ValueViewComparator;
import com.eltetix.ncluster.sqlmr.data.types.Date;
import com.eltetix.ncluster.sqlmr.data.types.Time;
import com.eltetix.ncluster.sqlmr.data.types.Timestamp;
import com.eltetix.ncluster.sqlmr.spi.DataTypesProvider;
import com.eltetix.ncluster.sqlmr.spi.InstalledFileProvider;
import com.eltetix.ncluster.sqlmr.spi.SqlAggregateProvider;
import com.eltetix.ncluster.sqlmr.spi.SqlTypeProvider;
import com.eltetix.ncluster.sqlmr.spi.TaskInfoProvider;
import com.eltetix.ncluster.sqlmr.spi.TemporaryStorageProvider;
import com.eltetix.ncluster.sqlmr.spi.ValueHolderProvider;
import com.eltetix.ncluster.sqlmr.spi.ValueViewComparatorProvider;
import com.eltetix.ncluster.util.Validate;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Installs SPI providers for unit tests. 
 * <br><br>
 * In unit tests a provider needs to be installed only if the code needs it. 
 */
public final class TestProviders {
    /**
     * Static holder only; every member is static.
     */
    private TestProviders() {}
    
    /**
     * Installs providers that are always necessary for unit tests
     * to set up the basic SQL/MR test environment.
     */
    public static void setUnitTestProviders() {
        File temporaryDirectory  = TestUtils.createUnitTestTemporaryDirectory();
        setTestRunnerProviders(temporaryDirectory);
    }

    /**
     * Installs providers that are always necessary for test-runners
     * to set up the basic SQL/MR test environment.
     *
     * @param temporaryDirectory temporary directory to use.
     */
    public static void setTestRunnerProviders(File temporaryDirectory) {
        // Rejects a null directory before any provider is installed.
        Validate.nonNull(temporaryDirectory);
        EmptyInstalledFileProvider.installTestProvider();
        BasicSqlAggregateProvider.installTestProvider();
        BasicSqlTypeProvider.installTestProvider();
        BasicTemporaryStorageProvider.installTestProvider(temporaryDirectory);
        StringValueHolderProvider.installTestProvider();
        BasicTaskInfoProvider.installTestProvider();
        BasicDataTypesProvider.installTestProvider();
        BasicAggregatorContractProvider.installTestProvider();
        BasicValueViewComparatorProvider.installTestProvider();
    }

    /**
     * @param provider must be non-null.
     */
    public static void setValueViewComparatorProvider(ValueViewComparatorProvider provider) {
        // Null is rejected before installOnce, so a bad call leaves both the SPI layer and the
        // stored provider untouched.
        Validate.nonNull(provider);
        // Routes the SPI layer through the delegating providers first. After that, the set below
        // only swaps the reference they read.
        installOnce();
        forValueViewComparator_.set(provider);
    }

    /**
     * @param provider must be non-null.
     */
    public static void setAggregatorContractProvider(AggregatorContractProvider provider) {
        Validate.nonNull(provider);
        installOnce();
        forAggregatorContract_.set(provider);
    }

    /**
     * @param provider must be non-null.
     */
    public static void setInstalledFileProvider(InstalledFileProvider provider) {
        Validate.nonNull(provider);
        installOnce();
        forInstalledFile_.set(provider);
    }

    /**
     * @param provider must be non-null.
     */    
    public static void setSqlAggregateProvider(SqlAggregateProvider provider) {
        Validate.nonNull(provider);
        installOnce();
        forSqlAggregate_.set(provider);
    }

    /**
     * @param provider must be non-null.
     */    
    public static void setSqlTypeProvider(SqlTypeProvider provider) {
        Validate.nonNull(provider);
        installOnce();
        forSqlType_.set(provider);
    }

    /**
     * @param provider must be non-null.
     */    
    public static void setTemporaryStorageProvider(TemporaryStorageProvider provider) {
        Validate.nonNull(provider);
        installOnce();
        forTemporaryStorage_.set(provider);
    }

    /**
     * @param provider must be non-null.
     */    
    public static void setValueHolderProvider(ValueHolderProvider provider) {
        Validate.nonNull(provider);
        installOnce();
        forValueHolder_.set(provider);
    }

    /**
     * @param provider must be non-null.
     */    
    public static void setTaskInfoProvider(TaskInfoProvider provider) {
        Validate.nonNull(provider);
        installOnce();
        forTaskInfo_.set(provider);
    }

    /**
     * @param provider must be non-null.
     */    
    public static void setDataTypesProvider(DataTypesProvider provider) {
        Validate.nonNull(provider);
        installOnce();
        forDataTypes_.set(provider);
    }

    // --- private utility functions ---

    /**
     * This method installs the delegating providers in the SPI layer, once.
     */
    private static synchronized void installOnce() {
        // Each SPI setProvider is called only on the first call of any set* method. Later calls
        // only change the AtomicReference fields, so a test can replace a provider any number of
        // times without re-registering with the SPI layer. installed_ is read and written only
        // here, under the class lock.
        if (!installed_) {
            InstalledFile.setProvider(
                new DelegatingInstalledFileProvider(atomicGetter(forInstalledFile_)));
            SqlAggregate.setProvider(
                new DelegatingSqlAggregateProvider(atomicGetter(forSqlAggregate_)));
            SqlType.setProvider(
                new DelegatingSqlTypeProvider(atomicGetter(forSqlType_)));
            TemporaryStorage.setProvider(
                new DelegatingTemporaryStorageProvider(atomicGetter(forTemporaryStorage_)));
            ValueHolder.setProvider(
                new DelegatingValueHolderProvider(atomicGetter(forValueHolder_)));
            TaskInfo.setProvider(
                new DelegatingTaskInfoProvider(atomicGetter(forTaskInfo_)));
            // Date, Time and Timestamp each get their own delegating provider, but all three read
            // forDataTypes_. One setDataTypesProvider call therefore changes all three.
            Date.setProvider(
                new DelegatingDataTypesProvider(atomicGetter(forDataTypes_)));
            Time.setProvider(
                new DelegatingDataTypesProvider(atomicGetter(forDataTypes_)));
            Timestamp.setProvider(
                new DelegatingDataTypesProvider(atomicGetter(forDataTypes_)));
            GraphRuntimeContract.AggregatorInfo.setProvider(
                new DelegatingAggregatorContractProvider(atomicGetter(forAggregatorContract_)));
            ValueViewComparator.setProvider(
                new DelegatingValueViewComparatorProvider(atomicGetter(forValueViewComparator_)));
            // Set last, so an exception from any setProvider above makes the next call retry the
            // whole installation.
            installed_ = true;
        }
    }

    /**
     * Converts an atomic reference to a Getter instance. This is to provide the Delegating* 
     * providers with an up-to-date status of which providers have been installed.
     */
    private static <T> Getter<T> atomicGetter(final AtomicReference<T> atomic) {
        // Reads the reference on every get rather than capturing its current value, so a delegate
        // installed early still sees providers set afterwards.
        return new Getter<T>() {
           public T get() {
               return atomic.get();
           }
        };        
    }
    
    // --- private members ---
    
    /**
     * Set to true after one publish of the providers was done, never reset again.
     */
    private static boolean installed_ = false;
    
    /**
     * Holds the currently set providers, read by the Delegating* providers.
     */
    private static final AtomicReference<InstalledFileProvider> forInstalledFile_ = new AtomicReference<InstalledFileProvider>();
    private static final AtomicReference<SqlAggregateProvider> forSqlAggregate_ = new AtomicReference<SqlAggregateProvider>();
    private static final AtomicReference<SqlTypeProvider> forSqlType_ = new AtomicReference<SqlTypeProvider>();
    private static final AtomicReference<TemporaryStorageProvider> forTemporaryStorage_ = new AtomicReference<TemporaryStorageProvider>();
    private static final AtomicReference<ValueHolderProvider> forValueHolder_ = new AtomicReference<ValueHolderProvider>();
    private static final AtomicReference<TaskInfoProvider> forTaskInfo_ = new AtomicReference<TaskInfoProvider>(); 
    private static final AtomicReference<DataTypesProvider> forDataTypes_ = new AtomicReference<DataTypesProvider>(); 
    private static final AtomicReference<AggregatorContractProvider> forAggregatorContract_ = new AtomicReference<AggregatorContractProvider>();
    private static final AtomicReference<ValueViewComparatorProvider> forValueViewComparator_ = new AtomicReference<ValueViewComparatorProvider>();
}
