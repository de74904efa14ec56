package com.eltetix.ncluster.sqlmr.util.internal;

import com.eltetix.ncluster.aggregator.BaseAggregatorFunction;
import com.eltetix.ncluster.aggregator.DecomposableAggregatorFunction;
import com.eltetix.ncluster.aggregator.DecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.aggregator.NonDecomposableAggregatorFunction;
import com.eltetix.ncluster.aggregator.NonDecomposableAggregatorRuntimeContract;
import com.eltetix.ncluster.graph.GraphFunction;
import com.eltetix.ncluster.graph.GraphRuntimeContract;
import com.eltetix.ncluster.scalar.ScalarFunction;
import com.eltetix.ncluster.scalar.ScalarRuntimeContract;
import com.eltetix.ncluster.sqlmr.ArgumentClause;
import com.eltetix.ncluster.sqlmr.BasePlanningContract;
import com.eltetix.ncluster.sqlmr.BaseRuntimeContract;
import com.eltetix.ncluster.sqlmr.CollaborativePlanning;
import com.eltetix.ncluster.sqlmr.CombiningPartitionFunction;
import com.eltetix.ncluster.sqlmr.Drainable;
import com.eltetix.ncluster.sqlmr.FunctionKind;
import com.eltetix.ncluster.sqlmr.IllegalUsageException;
import com.eltetix.ncluster.sqlmr.InputInfo;
import com.eltetix.ncluster.sqlmr.MultipleInputFunction;
import com.eltetix.ncluster.sqlmr.PartitionFunction;
import com.eltetix.ncluster.sqlmr.RowFunction;
import com.eltetix.ncluster.sqlmr.RuntimeContract;
import com.eltetix.ncluster.sqlmr.RuntimeMode;
import com.eltetix.ncluster.sqlmr.SimpleCombiningPartitionFunction;
import com.eltetix.ncluster.util.Validate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * A constructor-initialized function instance of a supported SQL-Analytic interface,
 * as defined (indirectly) in the RuntimeContract family of classes.
 * 
 * 
 * Threading:
 * Instances of this class are not designed to be thread-safe.
 */
public final class FunctionInstance {

    /**
     * A constructor-initialized instance of a supported SQL-Analytic interface.
     * Non-null.
     */
    // Function instances implement all functionality through their interfaces;
    // represent instance as Object.
    private final Object instance_;
    
    /** Non-null */
    private final BaseRuntimeContract.CompletedContract completedContract_;

    /** null or a completed planning contract */
    private BasePlanningContract.CompletedContract completedBasePlanningContract_;

    /**
     * Returns a new (completed) FunctionInstance.
     */
    public static FunctionInstance newInstance(Class<?> functionClass,
            List<ArgumentClause> argumentClauses,
            List<InputInfo> inputInfoList,
            String userData,
            RuntimeMode mode) {

        // The only overload that forwards userData and mode. The other overloads pass null for
        // mode and, in most cases, for userData.
        return new FunctionInstance(functionClass, argumentClauses, inputInfoList, userData, mode);
    }

    /**
     * Returns a new (completed) FunctionInstance.
     */
    public static FunctionInstance newInstance(Class<?> functionClass,
            List<ArgumentClause> argumentClauses,
            List<InputInfo> inputInfoList) {

        return newInstance(functionClass, argumentClauses, inputInfoList,null,null);
    }
    
    /**
     * Returns a new (completed) FunctionInstance.
     */
    public static FunctionInstance newInstance(final Class<?> functionClass,
            final List<ArgumentClause> argumentClauses,
            final InputInfo inputInfo) {
        return newInstance(functionClass, argumentClauses,inputInfo,null);
    }

    /**
     * Returns a new (completed) FunctionInstance.
     */
    public static FunctionInstance newInstance(final Class<?> functionClass,
            final List<ArgumentClause> argumentClauses,
            final InputInfo inputInfo,
            String userData) {
        
        // Wraps the single input in a one-element list. A null inputInfo is not rejected here but
        // later, by Validate.nonNull in functionKindForInvocation.
        List<InputInfo> inputInfoList = new ArrayList<>();
        inputInfoList.add(inputInfo);
       
        return new FunctionInstance(functionClass, argumentClauses, inputInfoList, userData,null);
    }

    /**
     * Constructs a function instance for the specified SQL-Analytic function class.
     *
     * Throws IllegalUsageException for an environment-specific usage error such as
     * the functionClass does not support the specified input contract.
     */
    private FunctionInstance(final Class<?> functionClass,
            final List<ArgumentClause> argumentClauses,
            final List<InputInfo> inputInfoList,
            final String userData,
            final RuntimeMode mode) {
        
        Validate.nonNull(functionClass);
        Validate.nonNull(argumentClauses);
        Validate.nonNull(inputInfoList);
        
        // The functionClass itself selects the specific RuntimeContract subclass used
        // to instantiate the class; it is mostly an implementation detail.
        // However, the function performs some static validations that ensure that it is
        // getting the correct RuntimeContract subclass.
        //
        // The functionKindForInvocation() also ensures that only supported functional
        // interfaces are given to RuntimeContract.newIncompleteContract().
        final FunctionKind kindForInvocation
            = functionKindForInvocation(functionClass, inputInfoList);
        
        // The aggregator and scalar contracts receive only the first input.
        // functionKindForInvocation returns those kinds only for a single input, so no input is
        // dropped.
        final BaseRuntimeContract runtimeContract;
        switch (kindForInvocation) {
                
            case DecomposableAggregatorFunction:
                runtimeContract = DecomposableAggregatorRuntimeContract.newIncompleteContract(
                        // note: must be passed the specific input function kind
                        kindForInvocation, argumentClauses, inputInfoList.get(0));
                break;
            
            case NonDecomposableAggregatorFunction:
                runtimeContract = NonDecomposableAggregatorRuntimeContract.newIncompleteContract(
                        // note: must be passed the specific input function kind
                        kindForInvocation, argumentClauses, inputInfoList.get(0));
                break;
            
            case ScalarFunction:
                runtimeContract = ScalarRuntimeContract.newIncompleteContract(
                        // note: must be passed the specific input function kind
                        kindForInvocation, argumentClauses, inputInfoList.get(0));
                break;
                
            case GraphFunction:
                // The graph and generic contracts receive the whole input list plus userData and
                // mode.
                runtimeContract = GraphRuntimeContract.newIncompleteContract(
                        kindForInvocation, argumentClauses, inputInfoList,userData,mode);
                break;
            
            case RowFunction:
            case PartitionFunction:
            case CombiningPartitionFunction:
            case SimpleCombiningPartitionFunction:
            case MultipleInputFunction:
            // Every kind not handled above, including any added later, gets the generic
            // RuntimeContract, and newFunctionFromClass then looks for a RuntimeContract
            // constructor.
            default:
                runtimeContract = RuntimeContract.newIncompleteContract(
                        // note: must be passed the specific input function kind
                        kindForInvocation, argumentClauses, inputInfoList,userData,mode);
                break;
            
            }

        // Construct the new SQL-Analytic function instance for the class;
        // this checks if appropriate constructor is defined.
        instance_ = newFunctionFromClass(functionClass, runtimeContract);
        // Checked only when assertions are enabled. The kind was picked from the interfaces the
        // class implements, so the instance is expected to satisfy one of these.
        assert ( instance_ instanceof RowFunction
                || instance_ instanceof PartitionFunction 
                || instance_ instanceof SimpleCombiningPartitionFunction
                || instance_ instanceof CombiningPartitionFunction
                || instance_ instanceof MultipleInputFunction
                || instance_ instanceof DecomposableAggregatorFunction
                || instance_ instanceof NonDecomposableAggregatorFunction 
                || instance_ instanceof ScalarFunction
                || instance_ instanceof GraphFunction);
        
        // remember the completed contract
        if (runtimeContract.isCompleted()) {
            // The function's constructor must call complete on the contract. This is checked only
            // after the constructor returns, so a constructor that forgets it fails here and no
            // FunctionInstance is returned.
            completedContract_ = runtimeContract.getCompletedContract();
        } else {
            throw new RuntimeException("RuntimeContract is not completed; " +
                     "constructor of SQL-Analytic class must call `complete` method");
        }
        
        // note: the completedBasePlanningContract_ is set later
        completedBasePlanningContract_=null;

    }
    
    /**
     * Gets the SQL-Analytic function kind of this function instance.
     * Never returns null.
     */
    public FunctionKind getFunctionKind() {
        // Comes from the completed contract, which carries the kind chosen by
        // functionKindForInvocation.
        return completedContract_.getFunctionKind();
    }

    public BaseRuntimeContract.CompletedContract getBaseCompletedContract() {
        return completedContract_;
    }

    /**
     * Gets the (non-fully-qualified) name of this function.
     * For example, if this instance is of "..salesman.api.RankFunction"
     * then this gets "RankFunction".
     */
    public String getSimpleName() {
        return getFunctionClass().getSimpleName();
    }
    
    /**
     * Gets the fully-qualified name of this function class.
     * For example, if this instance is of "..salesman.api.RankFunction"
     * then this gets "..salesman.api.RankFunction".
     */
    public String getFullName() {
        return getFunctionClass().getName();
    }
    
    /**
     * Gets the Java class of this SQL-Analytic function instance.
     * Never returns null.
     */
    public Class<?> getFunctionClass() {
        return instance_.getClass();
    }
    
    /**
     * Gets whether this function has a completed planning contract.
     */
    public boolean hasBaseCompletedPlanningContract() {
        if (completedBasePlanningContract_ != null)
            return true;
        // else
        return false;
    }
    
    /** Intended for internal use only. */
    public void setCompletedBasePlanningContract(BasePlanningContract.CompletedContract completedPlanningContract) {
        // Set once only: a second non-null set throws IllegalUsageException, even with the same
        // value. Passing null leaves it unset, so a later call can still set it.
        if (completedBasePlanningContract_ != null)
            throw new IllegalUsageException("Completed base planning contract was previously set");
        completedBasePlanningContract_ = completedPlanningContract;
    }

    /**
     * Gets the completed base planning contract for this function instance.
     * Requires: `hasBaseCompletedPlanningContract()`
     */
    public BasePlanningContract.CompletedContract getCompletedBasePlanningContract() {
        // Returns null when nothing was set, because there is no check here.
        return completedBasePlanningContract_;
    }
    
    /**
     * Gets this instance as a RowFunction;
     * never returns null.
     * Throws IllegalStateException if this function does not implement RowFunction.
     */
    public RowFunction toRowFunction() {
        if (instance_ instanceof RowFunction)
            return (RowFunction) instance_;
        // else
        throw new IllegalStateException("SQL-Analytic function does not support row operation");
    }
    
    /**
     * Gets this instance as a PartitionFunction;
     * never returns null.
     * Throws IllegalStateException if this function does not implement PartitionFunction.
     */
    public PartitionFunction toBasicPartitionFunction() {
        // A direct PartitionFunction wins when the class also implements
        // CombiningPartitionFunction. A combining function is wrapped in a new adapter on each
        // call. The cast works because combining kinds are built with the generic RuntimeContract
        // in the constructor's switch. A class that implements only
        // SimpleCombiningPartitionFunction throws here.
        if (instance_ instanceof PartitionFunction)
            return (PartitionFunction) instance_;
        else if (instance_ instanceof CombiningPartitionFunction) {
            CombiningPartitionFunction combining = (CombiningPartitionFunction) instance_;
            return new CombiningToBasicPartitionFunctionAdapter(combining,
                    (RuntimeContract.CompletedContract) completedContract_);
        }
        // else
        throw new IllegalStateException("SQL-Analytic function does not support partition operation");
    }
    
    public CombiningPartitionFunction toCombiningPartitionFunction() {
        // A SimpleCombiningPartitionFunction is wrapped in a new adapter on each call. A direct
        // CombiningPartitionFunction takes precedence.
        if (instance_ instanceof CombiningPartitionFunction)
            return (CombiningPartitionFunction) instance_;
        else if (instance_ instanceof SimpleCombiningPartitionFunction) {
            SimpleCombiningPartitionFunction simpleCombining = (SimpleCombiningPartitionFunction) instance_;
            return new SimpleCombiningToCombiningPartitionFunctionAdapter(simpleCombining);
        }
        // else
        throw new IllegalStateException("SQL-Analytic function does not support combining partition operation");
    }
    
    /**
     * Gets this instance as a MultipleInputFunction;
     * never returns null.
     * Throws IllegalStateException if this function does not implement MultipleInputFunction.
     */
    public MultipleInputFunction toMultipleInputFunction() {
        if (instance_ instanceof MultipleInputFunction)
            return (MultipleInputFunction) instance_;
        // else
        throw new IllegalStateException("SQL-Analytic function does not support multiple input operation");
    }
    
    /**
     * Gets this instance as a GraphFunction;
     * never returns null.
     * Throws IllegalStateException if this function does not implement GraphFunction.
     */
    public GraphFunction toGraphFunction() {
        if (instance_ instanceof GraphFunction)
            return (GraphFunction) instance_;
        // else
        throw new IllegalStateException("SQL-Analytic function does not support graph operation");
    }
    
    /**
     * Gets this instance as a BaseAggregatorFunction;
     * never returns null.
     * Throws IllegalStateException if this function does not implement BaseAggregatorFunction.
     */
    public BaseAggregatorFunction toBaseAggregatorFunction() {
        if (instance_ instanceof BaseAggregatorFunction)
            return (BaseAggregatorFunction) instance_;
            else
                throw new IllegalStateException("SQL-Analytic function does not support aggregator operation");
    }
    
    /**
    * Gets this instance as a DecomposableAggregatorFunction;
    * never returns null.
    * Throws IllegalStateException if this function does not implement DecomposableAggregatorFunction.
    */
   public DecomposableAggregatorFunction toDecomposableAggregatorFunction() {
       if (instance_ instanceof DecomposableAggregatorFunction)
           return (DecomposableAggregatorFunction) instance_;
       // else
       throw new IllegalStateException("SQL-Analytic function does not support decomposable aggregator operation");
   }
   
   public NonDecomposableAggregatorFunction toNonDecomposableAggregatorFunction() {
       if (instance_ instanceof NonDecomposableAggregatorFunction)
           return (NonDecomposableAggregatorFunction) instance_;
       // else
       throw new IllegalStateException("SQL-Analytic function does not support non-decomposable aggregator operation");
   }
    
   
    /**
     * Gets this instance as a ScalarFunction;
     * never returns null.
     * Throws IllegalStateException if this function does not implement ScalarFunction.
     */
    public ScalarFunction toScalarFunction() {
        if (instance_ instanceof ScalarFunction)
            return (ScalarFunction) instance_;
        // else
        throw new IllegalStateException("SQL-Analytic function does not support scalar operation");
    }
    
    /**
     * Gets this instance as a CollaborativePlanning;
     * never returns null.
     * Throws IllegalStateException if this function does not implement CollaborativePlanning.
     */
    public CollaborativePlanning toCollaborativePlanningFunction() {
        // CollaborativePlanning is never chosen as the invocation kind, but the instance can
        // implement it alongside one that is.
        if (instance_ instanceof CollaborativePlanning)
            return (CollaborativePlanning) instance_;
        // else
        throw new IllegalStateException("SQL-Analytic function does not support collaborative planning");
    }
    
    /** Equivalent to: instanceof Drainable */
    public boolean isDrainable() {
        return instance_ instanceof Drainable;
    }
    
    
    /**
     * Gets this instance as a Drainable, if this function instance implements this interface;
     * never returns null.
     * Throws IllegalStateException if this function does not implement Drainable.
     */
    public Drainable toDrainable() {
        if (!isDrainable())
            throw new IllegalStateException("SQL-Analytic function is not drainable");
        
        if (instance_ instanceof Drainable)
            return (Drainable) instance_;
        // else
        throw new Error();
    }
    
    /**
     * Gets the kind of SQL-Analytic function supported per the invocation contract,
     * as determined by this class and its subclasses.
     * Never returns null.
     *
     * 
     * Postcondition:
     * (1) the return value is non-null
     * (2) the return value is the same as the FunctionKind of RuntimeContract
     * returned by RuntimeContract.newIncompleteContract().
     */
    public static FunctionKind functionKindForInvocation(final Class<?> functionClass,
            final List<InputInfo> invocationInputInfoList) {

        Validate.nonNull(functionClass);
        Validate.nonNull(invocationInputInfoList);
        // An empty list is a caller error and throws IllegalArgumentException, not the
        // IllegalUsageException used for function usage errors.
        if (invocationInputInfoList.isEmpty()) {
            throw new IllegalArgumentException("Input List is empty. " +
                    "SQL-Analytic function must have at least one input");
        }
        
        final EnumSet<FunctionKind> supportedInterfaces
            = FunctionKind.supportedInterfacesOfClass(functionClass);
        
        if (supportedInterfaces.isEmpty()) {
            String errStr =
                "Class " + functionClass.getName() + " does not implement a SQL-Analytic function interface"
                + " ( such as: ";
            // Lists every FunctionKind value in declaration order, each followed by a space,
            // inside " ( such as: ... )".
            for (FunctionKind f : FunctionKind.values()) {
                errStr = errStr + f + " "; 
            }
            errStr = errStr + ")";
            throw new IllegalUsageException(errStr);
        }
        

        // With more than one input, only GraphFunction or MultipleInputFunction can run. The array
        // order makes GraphFunction win when a class implements both.
        if (invocationInputInfoList.size() > 1) {
            // multiple input
            
            // MultipleInputFunction should be the last,
            // it will never conflict with the Graph Function.
            FunctionKind[] interfacePreferenceOrdering = new FunctionKind[] {
                      FunctionKind.GraphFunction,
                      FunctionKind.MultipleInputFunction,
                    };
            for (FunctionKind interface_ : interfacePreferenceOrdering) {
                if (supportedInterfaces.contains(interface_))
                    // hit
                    return interface_;
            }
            
            // else (not a supported multiple input function)
            final String functionName = functionClass.getSimpleName().toUpperCase();
            // flag as IUE since this is an environment-specific usage error
            throw new IllegalUsageException("SQL-Analytic function " + functionName
                    + " does not support multiple inputs");
        }
        // single input
        else {
            // A null element in the list throws here.
            final InputInfo invocationInputInfo = invocationInputInfoList.get(0);
            Validate.nonNull(invocationInputInfo);
            
            // For partitioned input, the array order decides ties. For example, a class
            // implementing both PartitionFunction and DecomposableAggregatorFunction runs as
            // PartitionFunction. RowFunction and MultipleInputFunction are never chosen here.
            if (invocationInputInfo.isInputPartitioned()) {
                
                // PartitionFunction is preferred over AggregatorFunction if both implemented
                final FunctionKind[] interfacePreferenceOrdering = new FunctionKind[] {
                    FunctionKind.CombiningPartitionFunction,
                    FunctionKind.SimpleCombiningPartitionFunction,
                    FunctionKind.PartitionFunction,
                    FunctionKind.GraphFunction,
                    FunctionKind.DecomposableAggregatorFunction,
                    FunctionKind.NonDecomposableAggregatorFunction, 
                    FunctionKind.ScalarFunction,
                    };
                for (FunctionKind interface_ : interfacePreferenceOrdering) {
                    if (supportedInterfaces.contains(interface_))
                        // hit
                        return interface_;
                }
                
                // else (not a supported aggregator, combiner, or partition function)
                final String functionName = functionClass.getSimpleName().toUpperCase();
                
                // Picks the error message: a multi-input-only class is told to use multiple
                // inputs, and anything else is told it cannot take PARTITION BY.
                if (supportedInterfaces.contains(FunctionKind.MultipleInputFunction)) {
                 // flag as IUE since this is an environment-specific usage error
                    throw new IllegalUsageException("SQL-Analytic function " + functionName
                            + " must be invoked with multiple inputs");
                }
                
                // flag as IUE since this is an environment-specific usage error
                throw new IllegalUsageException("SQL-Analytic function " + functionName
                        + " cannot be invoked with PARTITION BY clause");
            }
            else {
                // regular machinery (i.e., non-partitioned) has
                // some preference ordering too
                final FunctionKind[] interfacePreferenceOrdering = new FunctionKind[] {
                    FunctionKind.RowFunction,
                    FunctionKind.DecomposableAggregatorFunction,
                    FunctionKind.NonDecomposableAggregatorFunction,
                    FunctionKind.ScalarFunction,
                };
                // Without partitioning, RowFunction wins, then the aggregators, then scalar.
                // Partition kinds, GraphFunction and MultipleInputFunction are never chosen here.
                for (FunctionKind interface_ : interfacePreferenceOrdering) {
                    if (supportedInterfaces.contains(interface_))
                        // hit
                        return interface_;
                }
                
                // else (invoked with no partition clause, but the SQL-MR function
                // only supports partition-based interfaces or multiple inputs)
                final String functionName = functionClass.getSimpleName().toUpperCase();
                
                // Partition kinds and GraphFunction are checked before MultipleInputFunction, so a
                // class implementing both groups is told to add PARTITION BY.
                if (supportedInterfaces.contains(FunctionKind.PartitionFunction)
                        || supportedInterfaces.contains(FunctionKind.CombiningPartitionFunction)
                        || supportedInterfaces.contains(FunctionKind.SimpleCombiningPartitionFunction)
                        ||supportedInterfaces.contains(FunctionKind.GraphFunction)) {
                    // flag as IUE since this is an environment-specific usage error
                    throw new IllegalUsageException("SQL-Analytic function " + functionName
                            + " must be invoked with PARTITION BY clause");
                }
                else if (supportedInterfaces.contains(FunctionKind.MultipleInputFunction)) {
                    // flag as IUE since this is an environment-specific usage error
                    throw new IllegalUsageException("SQL-Analytic function " + functionName
                            + " must be invoked with multiple inputs");
                }
                // else
                // flag as IUE since this is an environment-specific usage error
                throw new IllegalUsageException("SQL-Analytic function " + functionName
                        + " does not implement row function");
            }
        }
    }
    
    /**
     * Constructs a new SQL-Analytic function instance based on the specified function class,
     * its inspection of the user-implemented constructor, and the specified input parameters.
     * Also this function will check the appropriate Interface(VST) to be implemented by user
     * SQL-Analytic function is included in the Invocation.
     */
    private static Object newFunctionFromClass(final Class<?> functionClass,
            final BaseRuntimeContract contract) {
        assert functionClass != null;
        assert contract != null;
        // The contract must still be incomplete, because the function's constructor is what
        // completes it.
        assert !contract.isCompleted();
        
        try {
            final EnumSet<FunctionKind> supportedInterfaces
                = FunctionKind.supportedInterfacesOfClass(functionClass);
            
            if (supportedInterfaces.isEmpty()) {
                String errStr =
                    "Class " + functionClass.getName() + " does not implement a SQL-Analytic function interface"
                    + " ( such as: ";
                for (FunctionKind f : FunctionKind.values()) {
                    errStr = errStr + f + " "; 
                }
                errStr = errStr + ")";
                throw new IllegalUsageException(errStr);
            }
                                    
            // only for the supported VST function interfaces
            
            // still uses the specific concrete function constructor;
            // the specific constructor is selected by the KIND of contract,
            // which the invocation chose for the function class
            Constructor<?> constructor = null; // to satisfy compiler
            // getConstructor finds only public constructors taking exactly that one contract type.
            // For example, a class run as GraphFunction needs a public constructor with a single
            // GraphRuntimeContract parameter, and a class that can be run as several kinds needs
            // one constructor per contract type.
            if (contract.getFunctionKind() == FunctionKind.GraphFunction) {
                constructor = functionClass.getConstructor(GraphRuntimeContract.class);
            }
            else if (contract.getFunctionKind() == FunctionKind.DecomposableAggregatorFunction) {
                constructor = functionClass.getConstructor(DecomposableAggregatorRuntimeContract.class);

            }
            else if (contract.getFunctionKind() == FunctionKind.NonDecomposableAggregatorFunction) {
                constructor = functionClass.getConstructor(NonDecomposableAggregatorRuntimeContract.class);
            }
            else if (contract.getFunctionKind() == FunctionKind.ScalarFunction) {
                constructor = functionClass.getConstructor(ScalarRuntimeContract.class);
            }
            else {
                constructor = functionClass.getConstructor(RuntimeContract.class);
            }
            
            
            return newFunctionFromConstructor(constructor, contract);
        }
        catch (NoSuchMethodException e) {
            String simpleName = functionClass.getSimpleName();
            throw new RuntimeException(
                    "Could not find an acceptable SQL-Analytic constructor for class "
                    + functionClass.getName() + "; must declare a constructor: "
                    + "public " + simpleName + "(RuntimeContract contract)\n");
        }
        catch (SecurityException e) {
            // the constructor exists but is not accessible
            throw new RuntimeException(
                    "Found acceptable SQL-Analytic constructor, but it is not accessible", e);
        }
    }
    
    /**
     * Constructs a new SQL-Analytic function instance, initialized with the given contract.
     * Requires:
     * (1) constructor accepts only one parameter, whose type is the runtime contract
     *     class matching the contract's function kind
     */
    private static Object newFunctionFromConstructor(final Constructor<?> constructor,
                                                     final BaseRuntimeContract contract) {
        assert constructor != null;
        assert contract != null;
        assert !contract.isCompleted();
        
        try {
            
            final FunctionKind functionKind = contract.getFunctionKind();
            
            Object function;
            // Casts the contract to the type the chosen constructor takes. If the kind and the
            // contract class disagree, ClassCastException is thrown before the user constructor
            // runs.
            switch(functionKind) { // type safety check in constructor invocation
            
            case GraphFunction:
                function = constructor.newInstance((GraphRuntimeContract) contract);
                break;
            case DecomposableAggregatorFunction:
                function = constructor.newInstance((DecomposableAggregatorRuntimeContract) contract);
                break;
            case NonDecomposableAggregatorFunction:
                function = constructor.newInstance((NonDecomposableAggregatorRuntimeContract) contract);
                break;
            case ScalarFunction:
                function = constructor.newInstance((ScalarRuntimeContract) contract);
                break;
            default:
                function = constructor.newInstance((RuntimeContract) contract);
                break;
            }
            return function;
        }
        catch (InstantiationException e) {
            // can't instantiate SQL-Analytic class
            throw new RuntimeException(e);
        }
        catch (IllegalAccessException e) {
            // can't access SQL-Analytic constructor
            throw new RuntimeException(e);
        }
        catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever the user constructor threw. Unwrapping it
            // lets callers see the constructor's own unchecked exception or error directly.
            Throwable cause = e.getCause();
            
            // Pass-through vanilla RuntimeException and Error exceptions;
            // rethrow any accessible RuntimeException or Error and avoid the ITE.
            if (cause instanceof RuntimeException)
                throw (RuntimeException)cause;
            // Checked exceptions cannot be rethrown as they are, so they are wrapped with the
            // original kept as the cause.
            if (cause instanceof Error)
                throw (Error)cause;
            
            // Otherwise, wrap the (usually-checked) exception in a vanilla
            // RuntimeException.
            throw new RuntimeException("SQL-Analytic function constructor threw a checked exception", cause);
        }
    }
}
