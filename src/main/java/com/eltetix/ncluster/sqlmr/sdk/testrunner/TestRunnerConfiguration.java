/*
 * Holds the settings for one test-runner case: the function name, one or more inputs, an optional
 * output, argument clauses and two optional directories. It can be built in code through the
 * constructors and the Input factory methods, or read from JSON through fromJson. Gson maps each
 * field to an upper-camel-case key, so functionName becomes "FunctionName" and dataFile becomes
 * "DataFile". Custom instance creators supply the starting objects Gson fills in. After loading,
 * validate must run before the inputs are used, because Input.validate rejects inconsistent
 * settings and fills a missing inputKind.
 */
package com.eltetix.ncluster.sqlmr.sdk.testrunner;

import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.InputKind;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.util.ImmutableList;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Represents a configuration for running a single test case with the test runner.
 *
 * This class is a value object that can be serialized to and deserialized from JSON.
 * Convenience methods are provided for generating config objects in code.
 */
public final class TestRunnerConfiguration
{
    private final String functionName;
    private final List<Input> inputs;
    private final Output output;
    /**
     * Clauses are keyed by name in a TreeMap, so they come back sorted by name, and a repeated
     * name keeps only the last clause's values.
     */
    private final Map<String, List<String>> argumentClauses;
    private final String installedFileDirectory;
    private final String temporaryDirectory;

    // Single Input field, an alternative to inputs
    private Input input;

    /**
     * The inputs list is stored as passed, not copied, while the argument clauses are copied into
     * the sorted map. A null argumentClauses list throws NullPointerException in the loop.
     */
    public TestRunnerConfiguration(String functionName,
                                      List<Input> inputs,
                                      Output output,
                                      List<ArgumentClause> argumentClauses,
                                      String installedFileDirectoryOrNull,
                                      String temporaryDirectoryOrNull)
    {
        this.functionName = functionName;
        this.input    = null;
        this.inputs   = inputs;
        this.output   = output;
        this.installedFileDirectory = installedFileDirectoryOrNull;
        this.temporaryDirectory = temporaryDirectoryOrNull;

        this.argumentClauses = new TreeMap<String, List<String>>();
        for (ArgumentClause ac : argumentClauses)
        {
            this.argumentClauses.put(ac.getClauseName(), ac.getValues());
        }
    }

    public TestRunnerConfiguration(String functionName,
                                      Input input,
                                      Output output,
                                      List<ArgumentClause> argumentClauses,
                                      String installedFileDirectoryOrNull,
                                      String temporaryDirectoryOrNull)
    {
        // Delegating with a fresh ArrayList gives a mutable list, so the add below works whatever
        // list type the caller might otherwise supply.
        this(functionName,
             new ArrayList<Input>(),
             output,
             argumentClauses,
             installedFileDirectoryOrNull,
             temporaryDirectoryOrNull);
        // Leaves `input` null and `inputs` holding exactly one element, so getInput takes its list
        // branch.
        this.inputs.add(input);
    }

    /**
     * Checks run in order and stop at the first failure: the function name, then the input
     * settings, then the output if present. Each Input.validate call may change that input's
     * inputKind, so the checks also normalise the config.
     */
    public void validate()  throws IllegalConfigurationException 
    {
        if (functionName == null) 
        {
            throw new IllegalConfigurationException("test config must include a FunctionName field");
        }
   
        // Providing both the single "Input" form and a non-empty "Inputs" list is rejected, so it
        // is always clear which source getInput uses.
        if (input != null) 
        {
            if (inputs != null && !inputs.isEmpty()) 
            {
                throw new IllegalConfigurationException("Invalid Input field configuration. Includes both Input and Inputs fields");
            }
            input.validate();
        } 
        else 
        {
            // An empty "Inputs" list counts as missing, the same as an absent one.
            if (inputs == null || inputs.isEmpty()) 
            {
                throw new IllegalConfigurationException("test config must include an Input field");            
            }
            for (Input input : inputs) 
            {
                input.validate();
            }
        }
        if (output != null) 
        {
            output.validate();
        }
    }   
    
    public String getFunctionName() 
    {
        return functionName;
    }

    /**
     * Returns the single-input field when it is set. Otherwise it expects exactly one list
     * element; with assertions disabled, a list of several returns the first, and an empty list
     * throws IndexOutOfBoundsException.
     */
    public Input getInput()
    {
        if (input != null) 
        {
            return input;
        }
        assert inputs.size() == 1;
        return inputs.get(0);
    }

    public List<Input> getInputs()
   {
        return inputs;
    }
    
    public Output getOutput()
    {
        return output;
    }

    /**
     * Builds a new list of ArgumentClause objects on each call, in clause-name order, because the
     * TreeMap iterates sorted by key.
     */
    public Collection<ArgumentClause> getArgumentClauses()
    {
        Collection<ArgumentClause> result = new ArrayList<ArgumentClause>();
        for (Map.Entry<String, List<String>> entry : argumentClauses.entrySet())
        {
            result.add(new ArgumentClause(entry.getKey(), entry.getValue()));
        }
        return result;
    }
    
    public String getInstalledFileDirectory()
    {
        return installedFileDirectory;
    }
    
    public String getTemporaryDirectory()
    {
        return temporaryDirectory;
    }

    /**
     * Describes one input source: a data file or a test file, an optional name, and the
     * partitioning and ordering columns. Empty column lists are stored as null, and the getters
     * return an empty list in their place.
     */
    public static final class Input
    {
        private String        inputName;
        private InputKind     inputKind;
        private DataFile dataFile;
        private String        testFile;
        private List<String>  partitioningColumns;
        private List<String>  orderingColumns;
        
        public static Input newDataFileInput(
                DataFile dataFile,
                List<String> partitioningColumns,
                List<String> orderingColumns)
        {
            // The kind is derived from the columns. For example, ["id"] gives PartitionByKey,
            // while null or [] gives PartitionByAny with no stored partition columns.
            InputKind inputKind = InputKind.PartitionByAny; // Any row in whole file can be processed per output row
            if (partitioningColumns != null && !partitioningColumns.isEmpty())
            {
                inputKind = InputKind.PartitionByKey;
            }
            return new Input(null, inputKind, dataFile,
                                null, partitioningColumns, orderingColumns);
        }

        /**
         * The caller's kind is kept as given. Any mismatch with the partition columns is only
         * reported later by validate.
         */
        public static Input newDataFileInput(
                String inputName,
                InputKind inputKind,
                DataFile dataFile,
                List<String>         partitioningColumns,
                List<String>         orderingColumns)
        {
            return new Input(inputName, inputKind, dataFile,
                                null, partitioningColumns, orderingColumns);
        }
        
        /**
         * Requires a data file with a filename and a schema; any test file is rejected. Then it
         * reconciles the kind with the partition columns, so it may change inputKind as a side
         * effect.
         */
        public void validate() throws IllegalConfigurationException 
        {
            if (testFile != null) 
            {
                throw new IllegalConfigurationException("input from TestFile is not currently supported");
            }
            if (dataFile == null) 
            {
                throw new IllegalConfigurationException("test config Input must include a DataFile field");
            }
            if (dataFile.getFilename() == null) 
            {
                throw new IllegalConfigurationException("test config Input DataFile must include a filename");
            }
            if (dataFile.getSchema() == null)
            {
                throw new IllegalConfigurationException("test config Input DataFile must include a schema");
            }
            // Example: columns ["id"] with no kind become PartitionByKey; columns ["id"] with
            // PartitionByAny throw; PartitionByKey with no columns throws.
            if (partitioningColumns != null && inputKind == null)
            {
                inputKind = InputKind.PartitionByKey;
            }
            else if (partitioningColumns != null && inputKind != InputKind.PartitionByKey) 
            {
                throw new IllegalConfigurationException("Input Kind must be set to InputKind.PartitionByKey for partitioned input");
            }
            else if ((inputKind == InputKind.PartitionByKey) && (partitioningColumns == null)) 
            {
                throw new IllegalConfigurationException("Partition columns must be set when input kind is PartitionByKey");
            }            
            // Reached only when no columns are set and the kind is null, so an unpartitioned input
            // defaults to PartitionByAny.
            if (inputKind == null)
            {    
                inputKind = InputKind.PartitionByAny;         
            }
        }
        
        /**
         * Builds the kind the same way as newDataFileInput, but leaves dataFile null and sets
         * testFile. Inputs from this factory are therefore rejected by validate.
         */
        public static Input newTestFileInput(
                String testFile,
                List<String> partitioningColumns,
                List<String> orderingColumns)
        {
            InputKind inputKind = InputKind.PartitionByAny; // Any row in whole file can be processed per output row
            if (partitioningColumns != null && !partitioningColumns.isEmpty()) 
            {
                inputKind = InputKind.PartitionByKey;
            }
            return new Input(null, inputKind, null, 
                    testFile, partitioningColumns, orderingColumns);
        }

        /**
         * Normalises empty column lists to null and wraps non-empty ones with
         * ImmutableList.elementsOf. Getters and validate rely on null meaning "no columns".
         */
        private Input(String inputNameOrNull,
                     InputKind inputKind,
                     DataFile dataFile,
                     String testFile,
                     List<String> partitioningColumns,
                     List<String> orderingColumns)                    
        {
            this.dataFile = dataFile;
            this.testFile = testFile;
            this.inputKind = inputKind;
            this.inputName = inputNameOrNull;
            if (partitioningColumns != null && !partitioningColumns.isEmpty())
            {
                this.partitioningColumns =
                    ImmutableList.elementsOf(partitioningColumns);
            }
            else
            {
                this.partitioningColumns = null;
            }
            if (orderingColumns != null && !orderingColumns.isEmpty())
            {
                this.orderingColumns = ImmutableList.elementsOf(orderingColumns);
            }
            else
            {
                this.orderingColumns = null;
            }
        }
        
        public DataFile getDataFile() 
        {
            return dataFile;
        } 
        
        public String getTestFile() 
        {
            return testFile;
        } 
        
        /**
         * Never returns null; a missing column list comes back as ImmutableList.of().
         */
        public List<String> getPartitioningColumns() 
        {
            if (partitioningColumns != null) 
            {
                return partitioningColumns;
            }
            return ImmutableList.of();
        } 
        
        public List<String> getOrderingColumns() 
        {
            if (orderingColumns != null) 
            {
                return orderingColumns;
            }
            return ImmutableList.of();
        } 

        public String getInputName() 
        {
            return inputName;
        } 
        
        public InputKind getInputKind() 
        {
            return inputKind;
        } 
    }

    /**
     * Both fields are optional. validate only checks that a data file, when given, names a file.
     */
    public static class Output
    {
        private DataFile dataFile;
        private String contractFile;
        
        public Output(DataFile dataFile, String contractFile) 
        {
            this.dataFile        = dataFile;
            this.contractFile    = contractFile;
        }
        
        public void validate() throws IllegalConfigurationException 
        {
            if (dataFile != null && dataFile.getFilename() == null) 
            {
                throw new IllegalConfigurationException("test config Output DataFile must include a filename");
            }
        }
        
        public DataFile getDataFile() 
        {
            return dataFile;
        }
                
        public String getContractFile() 
        {
            return contractFile;
        }
    }
    
    /**
     * TSV remains as a deprecated constant, so configs that name it still deserialize.
     */
    public enum FileFormat 
    {
        CSV, @Deprecated TSV, Text;
    }
    
    /**
     * Names a file, its format and its column schema. An empty schema is stored as null, so
     * Input.validate treats an empty schema the same as a missing one.
     */
    public static final class DataFile
    {
        private String filename;
        private FileFormat format;
        private List<ColumnDefinition> schema;
        
        public DataFile(String filename, FileFormat fileFormat, List<ColumnDefinition> schemaOrEmpty) 
        {
            this.filename = filename;
            this.format = fileFormat;
            if (schemaOrEmpty != null && !schemaOrEmpty.isEmpty()) 
            {
                this.schema = ImmutableList.<ColumnDefinition>elementsOf(schemaOrEmpty);
            }
            else
            {
                this.schema = null;
            }
        }
        
        public String getFilename()
        {
            return this.filename;
        }
        
        public FileFormat getFormat() 
        {
            return format;
        }
         
        public List<ColumnDefinition> getSchema() 
        {
            return schema;
        }
    }  
    
    /**
     * Uses the same Gson setup as fromJson, so the keys it writes are the ones fromJson reads
     * back. The text is formatted through GsonPrettyPrinter.
     */
    public String toJson() 
    {
        GsonPrettyPrinter gpp = new GsonPrettyPrinter(getGson());
        return gpp.ppJson(this); 
    }
    
    /**
     * Only parses; it does not validate. Missing fields keep the defaults from the instance
     * creator, such as a null function name, until validate rejects them.
     */
    public static TestRunnerConfiguration fromJson(String json) 
    {
        return getGson().fromJson(json, TestRunnerConfiguration.class);
    }

    /**
     * Builds a new Gson on each call. The UPPER_CAMEL_CASE policy matches key names such as
     * "FunctionName" and "DataFile" that the validate messages refer to. ColumnDefinition values
     * travel as single strings through ColumnDefinitionAdapter.
     */
    private static Gson getGson() 
    {
        InstanceCreator instanceCreator = new TestRunnerConfigurationInstanceCreator();
        return new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
                .registerTypeAdapter(ColumnDefinition.class, new ColumnDefinitionAdapter())
                .registerTypeAdapter(TestRunnerConfiguration.class, instanceCreator)
                .registerTypeAdapter(DataFile.class, instanceCreator)
                .registerTypeAdapter(Input.class, instanceCreator)
                .registerTypeAdapter(Output.class, instanceCreator)
                .create();
    }
    
    /**
     * Supplies the empty objects Gson fills from JSON, since these classes have no no-argument
     * constructors. Fields absent from the JSON keep these values: a DataFile without "Format"
     * stays CSV, and a config without "ArgumentClauses" keeps an empty sorted map.
     */
    private static class TestRunnerConfigurationInstanceCreator implements InstanceCreator
    {
        @Override
        public Object createInstance(Type type) 
        {
            if (type == TestRunnerConfiguration.class) 
            {
                return new TestRunnerConfiguration(null, 
                                                      new ArrayList<Input>(), 
                                                      null, 
                                                      new ArrayList<ArgumentClause>(), 
                                                      null, 
                                                      null);
            }
            else if (type == DataFile.class) 
            {
                return new DataFile(null, FileFormat.CSV, null);
            }
            else if (type == Input.class) 
            {
                return new Input(null, null, null, null, 
                                    new ArrayList<String>(), 
                                    new ArrayList<String>());
            }    
            else if (type == Output.class) 
            {
                return new Output(null, null);
            } 
            else 
            {
                // Only the four types registered in getGson are routed here, so any other type is
                // unexpected and fails immediately.
                throw new RuntimeException("cannot create instance of this type");
            }
        }
    }
    
    /**
     * Writes each column definition as one JSON string using toString, and reads it back with
     * ColumnDefinition.fromString. Any parse failure is wrapped in JsonParseException so Gson
     * reports it as bad JSON.
     */
    private final static class ColumnDefinitionAdapter 
    implements JsonSerializer<ColumnDefinition>, 
               JsonDeserializer<ColumnDefinition>,
               InstanceCreator<ColumnDefinition>
    {
        @Override
        public JsonElement serialize(
                ColumnDefinition cd, 
                Type type, 
                JsonSerializationContext context) { 
            return new JsonPrimitive(cd.toString());
        }

        @Override
        public ColumnDefinition deserialize(
                JsonElement json, 
                Type type, 
                JsonDeserializationContext context) throws JsonParseException {
            try 
            {
                return ColumnDefinition.fromString(json.getAsJsonPrimitive().getAsString());
            } 
            catch (Exception e) 
            {
                throw new JsonParseException(e); 
            }
        }
        
        @Override
        public ColumnDefinition createInstance(Type type) {
            // Returns a fixed placeholder column parsed from a literal. Real values come from
            // deserialize.
            return ColumnDefinition.fromString("a varchar");
        }
    }
    
    /**
     * Checked exception raised by the validate methods, carrying a message that names the missing
     * or conflicting config field.
     */
    public static class IllegalConfigurationException extends Exception
    {
        private static final long serialVersionUID = -3653880005484430866L;
        public IllegalConfigurationException(String message) 
        {
            super(message);
        }
    }
}
