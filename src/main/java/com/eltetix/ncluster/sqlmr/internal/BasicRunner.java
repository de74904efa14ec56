/*
 * Gives task runners shared plumbing: redirecting the calling thread's stdout and stderr into
 * per-task log files, assembling completed planning contracts, and converting SQL-MR planning
 * objects into protobuf message objects. The constructor keeps two ThreadSpecificStream instances.
 * redirectStdOutErr installs file-backed streams in them for the current thread. closeDescriptors
 * puts the originals back when the redirect flag is set. CBPHelper holds static converters:
 * addInputContextsMsg delegates to addColumnDefinitionsMsg and addPredicatesMsg, which looks up
 * constant values in a map of PlannerValueWrapper keyed by predicate id and maps enums onto
 * message enums. A static initializer installs a DbFactory provider when the class loads.
 */
package com.eltetix.ncluster.sqlmr.internal;

import com.eltetix.ncluster.sqlmr.BasePlanningContract;
import com.eltetix.ncluster.sqlmr.BasePredicate;
import com.eltetix.ncluster.sqlmr.DistributionType;
import com.eltetix.ncluster.sqlmr.InputContext;
import com.eltetix.ncluster.sqlmr.OnInputPredicate;
import com.eltetix.ncluster.sqlmr.OperatorType;
import com.eltetix.ncluster.sqlmr.PlanInputInfo;
import com.eltetix.ncluster.sqlmr.PlanOutputInfo;
import com.eltetix.ncluster.sqlmr.PlanningContract;
import com.eltetix.ncluster.sqlmr.QueryContextInfo;
import com.eltetix.ncluster.sqlmr.QueryContextReply;
import com.eltetix.ncluster.sqlmr.data.ColumnDefinition;
import com.eltetix.ncluster.sqlmr.data.SqlType;
import com.eltetix.ncluster.sqlmr.data.ValueHolder;
import com.eltetix.ncluster.sqlmr.internal.protomsg.DistributionInfo;
import com.eltetix.ncluster.sqlmr.internal.protomsg.Predicate;
import com.eltetix.ncluster.sqlmr.internal.protomsg.ValueWrapper;
import com.eltetix.ncluster.sqlmr.util.dbc.DbFactoryProviderImpl;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;
import com.eltetix.ncluster.util.dbc.DbFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * Utility class to make it easy for extenders of this use the respective settings and convert
 * between SQL-MR classes and their internal manifestations in protocol buffers
 */
public abstract class BasicRunner implements Runnable {

    /**
     * Validated non-null in the constructor; within this class it is only printed there.
     */
    protected final File taskDirectory_;

    /**
     * Comes from the constructor and is cleared by closeDescriptors, so a second closeDescriptors
     * call does nothing; redirectStdOutErr never sets it.
     */
    protected boolean redirectStdOutErr_;

    /**
     * Shared stream objects; redirection only changes the entry for whichever thread calls
     * streamIs on them.
     */
    protected final ThreadSpecificStream threadSpecificStdout_;

    protected final ThreadSpecificStream threadSpecificStderr_;

    /**
     * Any null for taskDirectory fails Validate before fields are set; the stream arguments are
     * stored as given.
     */
    public BasicRunner(File taskDirectory, ThreadSpecificStream threadSpecificStdout,
            ThreadSpecificStream threadSpecificStderr, boolean redirectStdOutErr) {
        Validate.nonNull(taskDirectory);
        taskDirectory_ = taskDirectory;
        System.out.println("[BasicRunner] task directory: " + taskDirectory_);
        threadSpecificStdout_ = threadSpecificStdout;
        threadSpecificStderr_ = threadSpecificStderr;
        redirectStdOutErr_ = redirectStdOutErr;
    }

    /**
     * Returns false if either log file cannot be opened, and throws RuntimeException if the
     * statement directory cannot be created. If stdout opens but stderr fails, stdout stays
     * redirected when false is returned.
     */
    protected boolean redirectStdOutErr(long statementId, long functionInstanceId, int taskIndex) {
        final String statementIdStr = Long.toString(statementId);
        final String functionInstanceIdStr = Long.toString(functionInstanceId);
        final String taskIndexStr = Integer.toString(taskIndex);
        String statementLogPath = System.getenv("STATEMENT_LOG_PATH");
        // An unset or empty STATEMENT_LOG_PATH falls back to a path built from the statement id,
        // e.g. statement 42 gives /primary/logs/sqlmr/42.
        if (null == statementLogPath || statementLogPath.isEmpty()) {
            statementLogPath = "/primary/logs/sqlmr/" + statementIdStr;
        }
        File statementLogDir = new File(statementLogPath);
        if (!statementLogDir.exists()) {
            // Redirection has not been set up yet, so report on System.err directly.
            System.err.println("JVM::try to create statement log directory " + statementLogPath);
            // mkdir creates only the last path component, so the parent directory must already
            // exist.
            boolean creationSuccessful = statementLogDir.mkdir();
            // A failed mkdir is tolerated when the directory exists by the time of the check, e.g.
            // when another process created it in between.
            if (!creationSuccessful && !statementLogDir.isDirectory()) {
                System.err.println("Failed to create statement log directory " + statementLogPath);
                throw new RuntimeException("Failed to create statement log directory "
                        + statementLogPath);
            }
        }
        // For function instance 7 and task index 3 under /primary/logs/sqlmr/42 this gives
        // /primary/logs/sqlmr/42/functionInstance7_taskIndex3, to which _stdout.txt or _stderr.txt
        // is appended.
        String taskLogPartialPath = statementLogPath + "/" + "functionInstance"
                + functionInstanceIdStr + "_taskIndex" + taskIndexStr;

        File stdoutFile = new File(taskLogPartialPath + "_stdout.txt");
        // Append mode keeps earlier output when the same task log file is opened again.
        boolean isAppend = true;
        // Passed to TimedFlushBufferedStream as its flush interval.
        long flushinterval = 60;
        TimedFlushBufferedStream stdoutStream;
        try {
            stdoutStream = new TimedFlushBufferedStream(new FileOutputStream(stdoutFile, isAppend),
                    flushinterval);
        } catch (Exception ex) {
            System.err.println("Unable to open " + stdoutFile + " for writing");
            ex.printStackTrace(System.err);
            return false;
        }
        // Only the calling thread's output is redirected; any non-original stream it had before is
        // flushed and closed by streamIs.
        threadSpecificStdout_.streamIs(new PrintStream(stdoutStream));

        File stderrFile = new File(taskLogPartialPath + "_stderr.txt");
        TimedFlushBufferedStream stderrStream;
        try {
            stderrStream = new TimedFlushBufferedStream(new FileOutputStream(stderrFile, isAppend),
                    flushinterval);
        } catch (Exception ex) {
            System.err.println("Unable to open " + stderrFile + " for writing");
            ex.printStackTrace(System.err);
            return false;
        }

        // Stdout and stderr are always installed in this order, so a failure in the stderr step
        // leaves only stdout redirected.
        threadSpecificStderr_.streamIs(new PrintStream(stderrStream));
        return true;
    }

    /**
     * Passing null to streamIs makes each stream fall back to its original for the calling thread,
     * which closes the file streams installed earlier.
     */
    protected void closeDescriptors() {

        if (redirectStdOutErr_) {
            threadSpecificStdout_.streamIs(null);
            threadSpecificStderr_.streamIs(null);
            redirectStdOutErr_ = false;
        }
    }

    /**
     * Builds an incomplete contract from the required parts, attaches each optional part only when
     * it is non-null, then completes it and returns the completed form.
     */
    protected BasePlanningContract.CompletedContract
    newCompletedPlanningContract(int contractNumber, List<PlanInputInfo> planInputInfoList,
            QueryContextInfo queryContextInfo, PlanOutputInfo planOutputInfo,
            QueryContextReply queryContextReply, byte[] functionState) {
        PlanningContract contract =
                PlanningContract.newIncompleteContract(contractNumber, planInputInfoList,
                        queryContextInfo);
        if (planOutputInfo != null) {
            contract.setPlanOutputInfo(planOutputInfo);
        }
        if (queryContextReply != null) {
            contract.setQueryContextReply(queryContextReply);
        }
        if (functionState != null) {
            contract.setFunctionState(functionState);
        }
        // Must follow the setters, since only what was set before completion ends up in the
        // completed contract.
        contract.complete();
        return contract.getCompletedContract();
    }

    /**
     * CBPHelper - Protobuf planning helper class for converting the SQL-MR plan request to Protobuf
     * equivalent message
     */
    public static class CBPHelper {

        /**
         * Converts InputContext list from planning request to InputContext list in Protobuf message
         *
         * @param inputContexts SQL-MR's InputContext list to be converted
         * @param inputContextsMsg Protobuf message's InputContext list to be populated
         * @param plannerValueWrappers Used along with booleanExpressions in predicates to fetch the
         *        value string and value type string from ValueHolder of SQL-MR
         */
        public static void addInputContextsMsg(List<InputContext> inputContexts,
                Vector<com.eltetix.ncluster.sqlmr.internal.protomsg.InputContext> inputContextsMsg,
                HashMap<Long, PlannerValueWrapper> plannerValueWrappers) {

            // Produces one message per input context, in list order; an empty list adds nothing.
            for (InputContext inputContext : inputContexts) {
                com.eltetix.ncluster.sqlmr.internal.protomsg.InputContext inputContextMsg =
                        new com.eltetix.ncluster.sqlmr.internal.protomsg.InputContext();
                inputContextMsg.inputNameIs(inputContext.getInputName());

                List<ColumnDefinition> inputColumnsNeeded = inputContext.getInputColumnsNeeded();
                // Fills the message's own mutable column list in place rather than building a new
                // one.
                addColumnDefinitionsMsg(inputColumnsNeeded,
                        inputContextMsg.inputColumnsNeededMutable());

                ImmutableList<OnInputPredicate> onInputPredicates =
                        inputContext.getOnInputPredicates();
                Vector<Predicate> onInputPredicatesMsg =
                        inputContextMsg.onInputPredicatesMutable();
                // Predicates are converted into the message's mutable predicate list, using the
                // same value-wrapper map.
                addPredicatesMsg(onInputPredicates, onInputPredicatesMsg,
                        plannerValueWrappers);
                // The message is appended only after its columns and predicates are filled in.
                inputContextsMsg.add(inputContextMsg);
            }
        }

        /**
         * Converts Predicate list from planning request to Predicate list in Protobuf message.
         * Parameters same as of addInputContextsMsg().
         */
        public static void addPredicatesMsg(
                ImmutableList<? extends BasePredicate> predicates,
                Vector<Predicate> predicatesMsg, HashMap<Long, PlannerValueWrapper> plannerValueWrappers) {

            // Each predicate yields one message with its columns, an operator and a value for
            // simple constraints, and the simple flag in every case.
            for (BasePredicate pred : predicates) {
                Predicate predMsg = new Predicate();
                List<ColumnDefinition> predCols = pred.getColumns();
                addColumnDefinitionsMsg(predCols, predMsg.columnsMutable());

                // Only on-input predicates carry mapped columns; other predicate kinds leave that
                // list empty.
                if (pred instanceof OnInputPredicate) {
                    List<ColumnDefinition> predMappedCols =
                            ((OnInputPredicate) pred).getMappedColumns();
                    addColumnDefinitionsMsg(predMappedCols, predMsg.mappedColumnsMutable());
                }

                // Non-simple predicates get neither operator type nor values, only the simple flag
                // set below.
                if (pred.isSimpleConstraint()) {
                    OperatorType opType = pred.getOperatorType();
                    Predicate.OperatorType opTypeMsg = mapToMsgOperatorType(opType);
                    predMsg.opTypeIs(opTypeMsg);
                    // The null and not-null tests compare against no value, so they skip the value
                    // lookup entirely.
                    if (opType != OperatorType.NL && opType != OperatorType.NNL) {
                        List<ValueHolder> values = pred.getValues();
                        // These asserts are checked only when assertions are enabled; the values
                        // list itself is not read further, since the value comes from the wrapper
                        // map.
                        assert (values.size() == 1); /*
                                                                             * values needs to have
                                                                             * only one element
                                                                             */
                        assert (plannerValueWrappers != null); /* must not be null */
                        Long predicateId;
                        // getId() is not public, so it is invoked reflectively
                        try {
                            // Each reflective failure is rethrown as an unchecked
                            // RuntimeException, so conversion stops at the first predicate whose
                            // id cannot be read.
                            Method getIdMethod = BasePredicate.class.getDeclaredMethod("getId");
                            getIdMethod.setAccessible(true);
                            predicateId = (Long) getIdMethod.invoke(pred);
                        } catch (InvocationTargetException e) {
                            throw new RuntimeException(e);
                        } catch (IllegalAccessException e) {
                            throw new RuntimeException(e);
                        } catch (NoSuchMethodException e) {
                            throw new RuntimeException(e);
                        } catch (SecurityException e) {
                            throw new RuntimeException(e);
                        }
                        // The id read from the predicate is the key into the caller's map; a
                        // missing entry means the caller did not register a value for this
                        // predicate.
                        PlannerValueWrapper plannerValueWrapper = plannerValueWrappers.get(predicateId);
                        if (plannerValueWrapper == null) {
                            // Lists every registered id in the error message, e.g. keys 1 and 2
                            // give " 1 2".
                            String validIds = "";
                            for (Long validId : plannerValueWrappers.keySet()) {
                                validIds += " " + validId;
                            }
                            throw new IllegalStateException("Predicate has illegal id "
                                    + predicateId + ". Valid ids:" + validIds);
                        }
                        String valStr = plannerValueWrapper.getValueString();
                        String typeStr = plannerValueWrapper.getTypeString();
                        // The value and type strings go into the message exactly as stored in the
                        // wrapper.
                        addValuesMsg(valStr, typeStr, predMsg.valuesMutable());
                    }
                }
                // Set for every predicate, including those skipped by the simple-constraint
                // branch.
                predMsg.isSimpleIs(pred.isSimpleConstraint());
                predicatesMsg.add(predMsg);
            }
        }

        /**
         * Converts ColumnDefinition list from planning request to ColumnDefinition list in Protobuf
         * message.
         *
         * @param sqlmrCols SQL-MR ColumnDefinition list
         * @param msgColDefs Protobuf message's ColumnDefinition list
         */
        public static void addColumnDefinitionsMsg(List<ColumnDefinition> sqlmrCols,
                Vector<com.eltetix.ncluster.sqlmr.internal.protomsg.ColumnDefinition> msgColDefs) {

            // One message column per input column, in the same order; the column type is sent as
            // its toString text.
            for (ColumnDefinition colDef : sqlmrCols) {
                com.eltetix.ncluster.sqlmr.internal.protomsg.ColumnDefinition colDefMsg =
                        new com.eltetix.ncluster.sqlmr.internal.protomsg.ColumnDefinition();
                String columnName = colDef.getColumnName();
                SqlType columnType = colDef.getColumnType();
                String columnTypeStr = columnType.toString();
                colDefMsg.columnNameIs(columnName);
                colDefMsg.columnTypeIs(columnTypeStr);
                msgColDefs.add(colDefMsg);
            }
        }

        /**
         * Converts value string and value type string from planning request to ValueWrapper
         * and adds to protobuf message.
         *
         * @param valueStr value string
         * @param typeStr value type string
         * @param msgValues list of ValueWrappers of protobuf message
         */
        public static void addValuesMsg(String valueStr, String typeStr,
                Vector<ValueWrapper> msgValues) {
            // Adds exactly one value per call to the given list.
            ValueWrapper valueMsg = new ValueWrapper();
            valueMsg.valueIs(valueStr);
            valueMsg.typeStringIs(typeStr);
            msgValues.add(valueMsg);
        }

        /**
         * Maps SQL-MR's predicate application type to equivalent predicate application type of
         * Protobuf message.
         *
         * @param sqlmrAppType SQL-MR's predicate application type
         * @return equivalent predicate application type of Protobuf message
         */
        public static Predicate.PredicateAppType
        mapToMsgPredicateAppType(PredicateApplicationMethod sqlmrAppType) {
            Predicate.PredicateAppType msgAppType;
            // A null argument fails with NullPointerException when switched on; each of the three
            // PredicateApplicationMethod constants has its own case.
            switch (sqlmrAppType) {
                case onOutput:
                    msgAppType = Predicate.PredicateAppType.app_onOutput;
                    break;
                case byFunction:
                    msgAppType = Predicate.PredicateAppType.app_byFunction;
                    break;
                case onInput:
                    msgAppType = Predicate.PredicateAppType.app_onInput;
                    break;
                // Reached only by a constant with no case above, which then fails with
                // RuntimeException.
                default:
                    msgAppType = null;
                    throw new RuntimeException("invalid operation type in predicate");
            }
            return msgAppType;
        }

        /**
         * Maps SQL-MR's Predicate operator type to equivalent Predicate operator type of Protobuf
         * message.
         *
         * @param sqlmrOperatorType SQL-MR's predicate operator type
         * @return equivalent predicate operator type of Protobuf message
         */
        public static Predicate.OperatorType
        mapToMsgOperatorType(OperatorType sqlmrOperatorType) {
            Predicate.OperatorType msgOpType;
            // Each listed SQL-MR operator maps to the message operator of the same name with an
            // op_ prefix.
            switch (sqlmrOperatorType) {
                case EQ:
                    msgOpType = Predicate.OperatorType.op_EQ;
                    break;
                case GE:
                    msgOpType = Predicate.OperatorType.op_GE;
                    break;
                case GT:
                    msgOpType = Predicate.OperatorType.op_GT;
                    break;
                case LE:
                    msgOpType = Predicate.OperatorType.op_LE;
                    break;
                case LT:
                    msgOpType = Predicate.OperatorType.op_LT;
                    break;
                case NE:
                    msgOpType = Predicate.OperatorType.op_NE;
                    break;
                case NL:
                    msgOpType = Predicate.OperatorType.op_NL;
                    break;
                case NNL:
                    msgOpType = Predicate.OperatorType.op_NNL;
                    break;
                // Any operator constant not listed above fails here with RuntimeException.
                default:
                    msgOpType = null;
                    throw new RuntimeException("invalid operation type in predicate");
            }
            return msgOpType;
        }

        /**
         * Maps SQL-MR's data distribution type to equivalent Data distribution type of Protobuf
         * message.
         *
         * @param sqlmrDistributionType SQL-MR's data distribution type
         * @return equivalent data distribution type of Protobuf message
         */
        public static DistributionInfo.PlanDistributionType
        mapToMsgDistributionType(DistributionType sqlmrDistributionType) {
            DistributionInfo.PlanDistributionType msgDistrType;
            // Each listed distribution type maps to the message constant with a distr_ prefix and
            // an uppercase name.
            switch (sqlmrDistributionType) {
                case distributed:
                    msgDistrType = DistributionInfo.PlanDistributionType.distr_DISTRIBUTED;
                    break;
                case replicated:
                    msgDistrType = DistributionInfo.PlanDistributionType.distr_REPLICATED;
                    break;
                case any:
                    msgDistrType = DistributionInfo.PlanDistributionType.distr_ANY;
                    break;
                case oneNode:
                    msgDistrType = DistributionInfo.PlanDistributionType.distr_ONENODE;
                    break;
                // Any distribution constant not listed above fails here with RuntimeException.
                default:
                    msgDistrType = null;
                    throw new RuntimeException("invalid distribution type");
            }
            return msgDistrType;
        }
    }

    static {
        // Runs once when the class is first initialized, so the provider is in place before any
        // runner instance is built.
        DbFactory.setProvider(new DbFactoryProviderImpl());
    }
}
