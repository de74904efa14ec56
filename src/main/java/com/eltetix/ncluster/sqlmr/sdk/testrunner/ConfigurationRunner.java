/*
 * Runs one SQL/MapReduce function described by a test-runner configuration and prints its
 * completed contract and output rows to standard output. runConfiguration validates the
 * configuration and picks a temporary directory. It then loads the function class from the one
 * function file whose basename matches the function name, and sets up an output provider that
 * writes to the configured data file or to a temporary CSV file. Next it takes either a
 * single-input path or a multiple-input path, runs the function through FunctionRunner, and
 * serializes the completed contract as JSON unless construction failed. Finally it throws if the
 * run did not succeed, and otherwise prints every output row.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.aggregator.DecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.aggregator.NonDecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.graph.GraphRuntimeContract;
import com.eltetix.ncluster.scalar.ScalarRuntimeContract;
import com.eltetix.ncluster.sqlmr.BaseRuntimeContract;
import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.RowIterator;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.internal.InputProvider;
import com.eltetix.ncluster.sqlmr.util.internal.BasicAggregatorContractProvider;
import com.eltetix.ncluster.sqlmr.util.internal.FunctionFile;
import com.eltetix.ncluster.sqlmr.util.internal.FunctionFileType;
import com.eltetix.ncluster.sqlmr.util.internal.NoSuchFunctionClassException;
import com.eltetix.ncluster.sqlmr.util.internal.TestUtils;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This class provides a top-level interface to run a SQL/MapReduce function from a TestRunnerConfiguration object.
 * Each configuration contains inforamtion about the SQL/MapReduce function to run along with the required input and output parameters.
 */
public class ConfigurationRunner {
	/**
	 * Runs a SQL/MapReduce function from a configuration.
	 * 
	 * @param config Configuration object describing the function to run, along with required input and output specifications.
	 * @param functionFiles A list of SQL/MapReduce function files in which to look for the function found in [config]
	 * @param temporaryDirectoryOrNull Temporary directory to use, or null to use the configured one or the current directory
	 */
	public static void runConfiguration(TestRunnerConfiguration config, List<File> functionFiles, File temporaryDirectoryOrNull) {
        // Preconditions: a non-null configuration and a non-null list holding at least one
        // function file.
        Validate.nonNull(config);
        Validate.nonNull(functionFiles);
        Validate.atLeast(functionFiles.size(),1);
        
        try {
			// Configuration errors are rethrown unchecked, keeping the checked
			// IllegalConfigurationException out of this method's signature while preserving its
			// message and cause.
			config.validate();
		} catch (TestRunnerConfiguration.IllegalConfigurationException e) {
			throw new RuntimeException("Invalid test runner configuration: " + e.getMessage(), e);
		}
		
        File installedFilesDirectoryOrNull = null;
        if (config.getInstalledFileDirectory() != null) {
        	installedFilesDirectoryOrNull =  new File(config.getInstalledFileDirectory());
        }

        // Precedence for the working directory: the argument first, then the configured temporary
        // directory, then the current directory ".".
        File taskTemporaryDirectory;
        if (temporaryDirectoryOrNull != null) {
            taskTemporaryDirectory = temporaryDirectoryOrNull;
        } else if (config.getTemporaryDirectory() != null) {
            taskTemporaryDirectory = new File(config.getTemporaryDirectory());
        } else {
            taskTemporaryDirectory = new File(".");
        }
        
        // loadFunctionClass throws unless exactly one candidate file matches the function name, so
        // every step below can rely on a single matching file.
        Class<?> functionClass = loadFunctionClass(config.getFunctionName(), functionFiles, taskTemporaryDirectory);			
        TestRunnerConfiguration.DataFile outputFile = config.getOutput() != null ? config.getOutput().getDataFile() : null;
        String contractFile = config.getOutput() != null ? config.getOutput().getContractFile() : null;
        String functionFilePath = null;

        String functionName = config.getFunctionName();

        // need one function file anyway to provide execution context for function maker
        for (File file : functionFiles) {
            String impliedFunctionName = getImpliedFunctionNameForFile(file);
            if (functionName.equalsIgnoreCase(impliedFunctionName))
                functionFilePath = file.getAbsolutePath();
        }

        FileRowEmitterProvider outputProvider;
        // Without a configured output data file, rows still need somewhere to go, because the
        // provider reads them back after the run.
        if (outputFile != null) {
            outputProvider = new FileRowEmitterProvider(outputFile);
        } else {
            try {
                // The temporary file gets the ".out" suffix, is created inside the task temporary
                // directory, is written as CSV and is deleted when the JVM exits.
                File temporaryFile = File.createTempFile("tmp", ".out", taskTemporaryDirectory);
                temporaryFile.deleteOnExit();
                outputProvider = new FileRowEmitterProvider(temporaryFile, FileRowFormat.CSV);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        
        List<TestRunnerConfiguration.Input> inputs = config.getInputs();

        EnumSet<FunctionKind> supportedInterfaces = FunctionKind.supportedInterfacesOfClass(functionClass);
        // A class implementing none of the known function interfaces cannot be run, so the error
        // lists every FunctionKind value as a hint.
        if (supportedInterfaces.isEmpty()) {
            String errStr = "Class " + functionClass.getName() + " does not implement a SQL-Analytic function interface" +
                    " ( such as: ";
            for (FunctionKind f : FunctionKind.values()) {
                errStr += f + " ";
            }
            errStr += ")";
            throw new IllegalUsageException(errStr);
        }

        FunctionRunnerResult result;
        // The single-input path is taken when the input list is null or holds at most one entry
        // and the class is not a graph function; it reads its input from config.getInput() rather
        // than from the list. Graph functions and configurations with two or more inputs take the
        // multiple-input path instead.
        if ((inputs == null || inputs.size() <= 1) && !supportedInterfaces.contains(FunctionKind.GraphFunction)) {
			TestRunnerConfiguration.DataFile inputFile = config.getInput().getDataFile();
	        List<ColumnDefinition> inputColumns = inputFile.getSchema();
			FunctionRunnerConfig.Builder b = new FunctionRunnerConfig.Builder(functionClass);
			
			RowIterator allDataIterator;
			try {
                // The iterator is opened immediately, so a missing input file fails here before
                // the function runner is built.
                allDataIterator = new FileRowIterator(inputFile);
            } catch (FileNotFoundException e) {
                throw new RuntimeException(e);
            }
			
			InputProvider testInputProvider = new BasicInputProvider(allDataIterator, inputColumns, config.getInput().getPartitioningColumns(), config.getInput().getOrderingColumns());
	        
			b.setInputColumns(inputColumns);
	        b.setInputProvider(testInputProvider);
	        b.setOutputProvider(outputProvider);
	        
	        // The same partitioning and ordering column names are given both to the input provider
	        // above and to the runner configuration.
	        b.setArgumentClauses(ImmutableList.elementsOf(config.getArgumentClauses()));
	        b.setPartitioningColumns(config.getInput().getPartitioningColumns());
	        b.setOrderingColumns(config.getInput().getOrderingColumns());
	
            // Input name and kind are optional and are set only when present, leaving the
            // builder's own values otherwise.
            if (null != config.getInput().getInputName())
                b.setInputName(config.getInput().getInputName());
            if (null != config.getInput().getInputKind())
                b.setInputKind(config.getInput().getInputKind());
            FunctionRunner functionRunner = new FunctionRunner(taskTemporaryDirectory, installedFilesDirectoryOrNull);
            // The execution context comes from the matching function file's absolute path, with
            // "." as the second argument.
            functionRunner.setExecutionContextProvider(new BasicAggregatorContractProvider(functionFilePath, "."));
	        result = functionRunner.runTest(b.toConfig());
        } else {
            Random random = new Random();
            // Each configured input yields two parallel pieces: an InputInfo describing its schema
            // for the function, and an input provider registered under the same name that supplies
            // its rows.
            List<InputInfo> inputInfoList = new ArrayList<InputInfo>();
            FunctionRunnerMultipleInputConfig.Builder b = new FunctionRunnerMultipleInputConfig.Builder(functionClass);
            b.setArgumentClauses(ImmutableList.elementsOf(config.getArgumentClauses()));

            BasicMultiInputProvider multiInputProvider = new BasicMultiInputProvider();
            for (TestRunnerConfiguration.Input input: inputs) {
                TestRunnerConfiguration.DataFile inputFile = input.getDataFile();
                List<ColumnDefinition> inputColumns = inputFile.getSchema();
                String inputName = input.getInputName();

                // An unnamed input receives a name of the form "input_" plus a random number from
                // 0 to 99999, for example "input_4821".
                if (inputName == null)
                    inputName = "input_"+random.nextInt(100000);

                // Partitioning and ordering columns are described to the function only by their
                // SQL types, looked up by name in this input's schema and kept in the configured
                // order.
                List<SqlType> partitioningColumnTypes = typesForColumnNames(inputColumns,input.getPartitioningColumns());
                List<SqlType> orderingColumnTypes = typesForColumnNames(inputColumns,input.getOrderingColumns());
                InputInfo.Builder inputBuilder = new InputInfo.Builder(inputColumns);
                InputInfo inputInfo = inputBuilder.setInputName(inputName).
                                                   setInputKind(input.getInputKind()).
                                                   setRowPartitioningExpressionTypes(partitioningColumnTypes).
                                                   setRowOrderingExpressionTypes(orderingColumnTypes).toInfo();
                inputInfoList.add(inputInfo);

                RowIterator allDataIterator;
                try {
                    allDataIterator = new FileRowIterator(inputFile);
                } catch (FileNotFoundException e) {
                    throw new RuntimeException(e);
                }
                BasicInputProvider inputProvider = new BasicInputProvider(allDataIterator, inputColumns, input.getPartitioningColumns(), input.getOrderingColumns());
                // The provider is registered under the same inputName placed in the InputInfo, so
                // the function's view of the input and its data source line up.
                multiInputProvider.addInput(inputName, input.getInputKind(), inputProvider);
            }
            b.setInputProvider(multiInputProvider);
            b.setOutputProvider(outputProvider);
            b.setInputInfoList(inputInfoList);
            FunctionRunner functionRunner = new FunctionRunner(taskTemporaryDirectory, installedFilesDirectoryOrNull);
            functionRunner.setExecutionContextProvider(new BasicAggregatorContractProvider(functionFilePath, "."));
            result = functionRunner.runGraphOrMultipleInputTest(b.toConfig());
        }

        // The contract is serialized for every status except a construction failure, so it is
        // printed even when the function later fails while operating, before the exception below
        // is thrown.
        if (result.getStatus() != FunctionRunnerResult.Status.FailureDuringConstruction) {
            String contractJson;
            // The checks run in a fixed order: graph, decomposable aggregator, non-decomposable
            // aggregator, scalar, then the base RuntimeContract. A class implementing several
            // kinds is therefore serialized as the first kind matched, and the base contract is
            // cast to that kind's CompletedContract type.
            if (supportedInterfaces.contains(FunctionKind.GraphFunction)) {
                contractJson = (new CompletedContractSerializationAdapter((GraphRuntimeContract.CompletedContract) result.getBaseCompletedContract())).toJson();
            }
            else if (supportedInterfaces.contains(FunctionKind.DecomposableAggregatorFunction)) {
                contractJson = (new CompletedContractSerializationAdapter((DecomposableAggregatorRuntimeContract.CompletedContract) result.getBaseCompletedContract())).toJson();
            }
            else if (supportedInterfaces.contains(FunctionKind.NonDecomposableAggregatorFunction)) {
                contractJson = (new CompletedContractSerializationAdapter((NonDecomposableAggregatorRuntimeContract.CompletedContract) result.getBaseCompletedContract())).toJson();
            }
            else if (supportedInterfaces.contains(FunctionKind.ScalarFunction)) {
                contractJson = (new CompletedContractSerializationAdapter((ScalarRuntimeContract.CompletedContract) result.getBaseCompletedContract())).toJson();
            }
            else {
                contractJson = (new CompletedContractSerializationAdapter((RuntimeContract.CompletedContract) result.getBaseCompletedContract())).toJson();
            }
            
            // The JSON goes to the contract file only when the output section names one, and it is
            // always echoed to standard output.
            if (contractFile != null)
                TestUtils.writeEntireFile(contractFile, contractJson);
            System.out.println("Completed Contract:");
            System.out.println(contractJson);
            System.out.flush();
        }

        if (result.getStatus() != FunctionRunnerResult.Status.Success) {
            String context;
            
            // Only the two failure statuses have a message; any other non-success status is
            // treated as unexpected and reported by name.
            switch (result.getStatus()) {
                case FailureDuringConstruction:
                    context = "during construction";
                    break;
                    
                case FailureDuringOperation:
                    context = "while operating";
                    break;
                
                default: 
                    throw new RuntimeException("invalid status: " + result.getStatus().name());
            }
            
            // The exception recorded in the result is attached as the cause, so the function's own
            // stack trace is kept.
            throw new RuntimeException("SQL-Analytic function failed " + context, result.getException());
        }
        
        // Each row is printed with its columns separated by tabs, nulls written as \N, and a
        // newline after the row; a row holding 1, null and abc prints 1, \N and abc separated by
        // two tabs.
        System.out.println("\n\nOutput:");
        RowIterator iterator = result.getOutputIterator();
        while (iterator.advanceToNextRow()) {
            for (int i = 0; i < iterator.getColumnCount(); i++) {
                if (iterator.isNullAt(i)) {
                    System.out.print("\\N");
                } else {
                    System.out.print(iterator.getStringAt(i));
                }
                
                if (i != iterator.getColumnCount() - 1)
                    System.out.print("\t");
            }
            System.out.print("\n");
        }
	}

    /**
     * The returned list has the same length and order as columnNames; a name missing from the
     * schema yields a null entry, because Map.get returns null for an absent key.
     */
    private static List<SqlType> typesForColumnNames(List<ColumnDefinition> columns, List<String> columnNames) {
        Map<String, SqlType> nameToTypeMap = ColumnDefinition.listToMap(columns);
        List<SqlType> outputTypes = new ArrayList<SqlType>();

        for (String name: columnNames)
            outputTypes.add(nameToTypeMap.get(name));
        return outputTypes;
    }


    /**
     * Scans every candidate file and opens a FunctionFile only for the first one whose basename
     * matches the function name case-insensitively. A second match fails with both file names in
     * the message, no match fails with the full candidate list, and a matching file that lacks the
     * class raises NoSuchFunctionClassException.
     */
    private static Class<?> loadFunctionClass(String functionName, List<File> candidateFiles, File taskTemporaryDirectory) {
             FunctionFile functionFile = null;
             for (File file : candidateFiles) {
                 String impliedFunctionName = getImpliedFunctionNameForFile(file);
                 if (functionName.equalsIgnoreCase(impliedFunctionName)) {
                     if (functionFile == null) {
                         try {
                             functionFile = FunctionFile.forFile(file, taskTemporaryDirectory);
                         } catch (IOException e) {
                             throw new RuntimeException(e);
                         }
                     } else {
                         throw new RuntimeException("More than one matching file found for SQL-Analytic function "
                                 + functionName.toUpperCase() + " (for example both " + functionFile.getFile()
                                 + " and " + file + ")");
                     }
                 }
             }

             Class<?> functionClass = null;
             if (functionFile != null) {
                 try {
                     functionClass = functionFile.getFunctionClass(functionName);
                 } catch (ClassNotFoundException e) {
                     throw new NoSuchFunctionClassException(functionName,functionFile.getFile());
                 }
             } else {
                 throw new RuntimeException("No matching file found for SQL-Analytic function "
                         + functionName.toUpperCase() + " (among " + candidateFiles + ")");
             }
            return functionClass;
    }
 
    /**
     * The implied function name is the file name with its FunctionFileType suffix cut off by
     * length; a 13-character name with a 4-character suffix keeps its first 9 characters. Callers
     * compare the result ignoring case.
     */
    private static String getImpliedFunctionNameForFile(File functionFile) {
        String fileName = functionFile.getName();
        FunctionFileType fileType = FunctionFileType.forFile(functionFile);

        int basenameLength = fileName.length() - fileType.suffix().length();
        return fileName.substring(0, basenameLength);
    }
	
	
	/**
	 * Gson serializes this adapter by its fields, so the JSON holds only the contract's output
	 * columns, each rendered with ColumnDefinition.toString.
	 */
	private static class CompletedContractSerializationAdapter {
	    private final List<String> outputColumns;
	    public CompletedContractSerializationAdapter(BaseRuntimeContract.CompletedContract contract) {
	        outputColumns = new ArrayList<String>();
	        for (ColumnDefinition cd : contract.getOutputInfo().getColumns()) {
	            outputColumns.add(cd.toString());
	        }
	    }
	    public String toJson() {
	        // With UPPER_CAMEL_CASE, the field outputColumns is written under the key
	        // OutputColumns.
	        Gson g = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
	        GsonPrettyPrinter gpp = new GsonPrettyPrinter(g);
	        return gpp.ppJson(this);
	    }
	}

}
