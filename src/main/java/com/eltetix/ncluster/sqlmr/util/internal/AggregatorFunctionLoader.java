package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.aggregator.DecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.InputInfo;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Static-only utility; the class is final and has no instance state.
 */
public final class AggregatorFunctionLoader {
    /**
     * Loads an aggregator function class and returns its completed contract.
     * @param functionFilePath The file to load.
     * @param taskDirectory The task directory to use
     * @param qualifiedFunctionClassName The qualified class name of the function to load
     * @param argumentClauses The ArgumentClauses used
     * @param input The InputInfo used
     * @return the aggregator contract
     */
    public static DecomposableAggregatorRuntimeContract.CompletedContract loadAggregatorFunction(String functionFilePath,
            String taskDirectory, String qualifiedFunctionClassName,
            List<ArgumentClause> argumentClauses, InputInfo input) {
        // Attempt to load the class from the given file and construct
        // an instance of it
        File fullPath = new File(functionFilePath);
        File taskDir = new File(taskDirectory);
        
        FunctionFile ff = null;
        ClassLoader oldClassLoader = null;
        DecomposableAggregatorRuntimeContract.CompletedContract contract = null;
        
        // Attempt to parse the file into a FunctionFile (also with a
        // Classloader from which to load the class).
        try {
            ff = FunctionFile.forFile(fullPath, taskDir);
        } catch (IOException ioe) {
            // Thrown before the context classloader is switched and before the logger starts, so
            // there is nothing to restore or finish.
            throw new RuntimeException("Failed to load function file: " + fullPath.getName(), ioe);
        }
        
        assert ff != null;
   
        // Switch to the classloader of the FunctionFile
        // The return value is the previous context classloader
        oldClassLoader = switchClassLoader(ff.getClassLoader());
        
        FunctionInstance functionInstance = null;

        // Use an SqlmrRunnerEventLogger to log the event
        SqlmrRunnerEventLogger logger = SqlmrRunnerEventLogger.newConstructionLogger(
            qualifiedFunctionClassName, System.err);
        logger.start();
        boolean eventSuccess = false;
        // The finally block restores the previous context classloader even when loading,
        // construction or the cast throws, and logs the event as failed.
        try {
            Class<?> functionClazz = null;
            try {
                // Loads through the FunctionFile's loader directly; the context loader switch
                // matters for code run during construction.
                functionClazz = ff.getClassLoader().loadClass(qualifiedFunctionClassName);
            } catch (ClassNotFoundException e) {
                String errMsg = "Failed to load class " + qualifiedFunctionClassName + " from file "
                        + fullPath.getName();
                throw new RuntimeException(errMsg, e);
            }

            functionInstance = FunctionInstance.newInstance(functionClazz, argumentClauses, input);
            // A ClassCastException here still runs the finally block and is logged as a failure.
            contract = (DecomposableAggregatorRuntimeContract.CompletedContract) functionInstance.getBaseCompletedContract();

            // Set only after the cast succeeds, so any exception above leaves the event marked
            // unsuccessful.
            eventSuccess = true;
        } finally {
            // Return the context Classloader to its original state to minimize
            // the impact of this function class load.            
            switchClassLoader(oldClassLoader);
            logger.finish(eventSuccess);
        }
        
        return contract;
    }
    

    /**
     * Sets the context classloader of the current thread.
     * @param newClassLoader The new classloader to set
     * @return The old classloader
     */
    private static ClassLoader switchClassLoader(ClassLoader newClassLoader) {
        // The previous loader may be null; passing it back later restores that null.
        ClassLoader oldClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(newClassLoader);
        return oldClassLoader;
    }
}
