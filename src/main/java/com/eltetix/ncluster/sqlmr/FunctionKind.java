package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.Validate;

import java.util.EnumSet;

/**
 * Each kind names the interface a SQL/MR class must implement or extend to count as that kind.
 */
public enum FunctionKind {
  RowFunction(com.eltetix.ncluster.sqlmr.RowFunction.class),
  PartitionFunction(com.eltetix.ncluster.sqlmr.PartitionFunction.class),
  CombiningPartitionFunction(com.eltetix.ncluster.sqlmr.CombiningPartitionFunction.class),
  SimpleCombiningPartitionFunction(
                                   com.eltetix.ncluster.sqlmr.SimpleCombiningPartitionFunction.class),
  MultipleInputFunction(com.eltetix.ncluster.sqlmr.MultipleInputFunction.class),
  GraphFunction(com.eltetix.ncluster.graph.GraphFunction.class),
  DecomposableAggregatorFunction(com.eltetix.ncluster.aggregator.DecomposableAggregatorFunction.class),
  NonDecomposableAggregatorFunction(
                                    com.eltetix.ncluster.aggregator.NonDecomposableAggregatorFunction.class),
  ScalarFunction(com.eltetix.ncluster.scalar.ScalarFunction.class),
  /**
   * This is a marker interface, so it is always reported together with another kind and never
   * alone.
   */
  CollaborativePlanning(com.eltetix.ncluster.sqlmr.CollaborativePlanning.class);

  private final Class<?> functionInterface_;

  private FunctionKind(Class<?> functionInterface) {
    assert functionInterface != null;
    functionInterface_ = functionInterface;
  }

  public Class<?> getFunctionInterface() {
    return functionInterface_;
  }

  /**
   * Returns the set of function kinds whose interfaces are implemented by a
   * given SQL/MR class. {@link Drainable} is not one of these kinds.
   * 
   * @param sqlMrClass a non-null {@link Class} which should implement a UDF
   * @return the supported interface kinds of the class
   */
  public static EnumSet<FunctionKind> supportedInterfacesOfClass(Class<?> sqlMrClass) {
    Validate.nonNull(sqlMrClass);
    EnumSet<FunctionKind> supportedKinds = EnumSet.noneOf(FunctionKind.class);
    for (FunctionKind functionKind : FunctionKind.values()) {
      // isAssignableFrom also matches through superclasses and superinterfaces. A class
      // implementing RowFunction and CollaborativePlanning yields {RowFunction,
      // CollaborativePlanning}. A class implementing none of the interfaces yields an empty set.
      if (functionKind.getFunctionInterface().isAssignableFrom(sqlMrClass)) {
        supportedKinds.add(functionKind);
      }
    }
    return supportedKinds;
  }
}
