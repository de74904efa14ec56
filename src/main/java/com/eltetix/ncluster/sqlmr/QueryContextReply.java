package com.eltetix.ncluster.sqlmr;

import com.eltetix.ncluster.util.DuplicateEntryException;
import com.eltetix.ncluster.util.ImmutableList;
import com.eltetix.ncluster.util.Validate;

import java.util.ArrayList;
import java.util.List;

/**
 * Next step in the collaborative planning process for {@link SqlMrFunction}s.
 *
 * <p>This object signals whether certain clauses in the SQL query can be
 * applied by the SQL-MR function and specifies input-by-input information.</p>
 *
 *
 */
public final class QueryContextReply {
  /**
   * Holds a private clone of the builder. The clone copies the field references, and the builder's
   * setters assign new list fields instead of changing the held lists. So later setter calls on
   * the caller's builder do not reach this reply.
   */
  private final Builder uniqueBuilder_;

  //////////////////// Constructors ////////////////////

  /**
   * Constructor for use from {@link Builder#toQueryContextReply()}.
   *
   * @param builder the unique builder object used in construction
   */
  public QueryContextReply(Builder builder) {
    Validate.nonNull(builder);
    // Clone here so the caller may keep reusing and changing its own builder after building this
    // reply.
    uniqueBuilder_ = builder.clone();
  }

  //////////////////// Accessors ////////////////////

  /**
   * Whether or not the SQL-MR function will project the output columns.
   *
   * <p>If this is set to {@code true}, the SQL-MR function will only produce
   * the output columns specified by
   * {@link QueryContextInfo#getOutputColumnsToProject()}.</p>
   *
   * @return {@code true} if and only if the function will project to the set of output columns
   */
  public boolean isProjectOutputColumns() {
    return uniqueBuilder_.isProjectOutputColumns();
  }

  /**
   * Whether or not the output stream will be limited to a certain number of tuples.
   *
   * @return {@code true} if and only if the function will limit its output stream
   */
  public boolean isApplyLimit() {
    return uniqueBuilder_.isApplyLimit();
  }

  /**
   * Provides access to the number of inputs that the resulting SQL-MR
   * function will have.
   *
   * @return integer count of inputs
   */
  int getInputCount() {
    // Package-private, unlike the other accessors.
    return uniqueBuilder_.getInputCount();
  }

  /**
   * Fetches the {@link InputContext} bound to the given input name.
   *
   * @param inputName input name for which the context should be fetched
   * @return the {@link InputContext} bound to the input name
   * @throws NoSuchInputNameException if the input name is not recognized
   */
  public InputContext getInputContext(String inputName) {
    // Rejects a null name and throws NoSuchInputNameException for a name that no input context
    // carries.
    return uniqueBuilder_.getInputContext(inputName);
  }

  /**
   * Clients should not be concerned about the input names.
   *
   * @return the input names, in the order of the input contexts of the reply
   */
  public ImmutableList<String> getInputNames() {
    return uniqueBuilder_.getInputNames();
  }

  /**
   * Checks for the existence of the input name.
   *
   * @param inputName String to check
   * @return {@code true} if and only if the input name was set
   */
  public boolean hasInputName(String inputName) {
    return uniqueBuilder_.hasInputName(inputName);
  }

  /**
   * Immutable ordered list of predicates to apply to each input.
   *
   * @return immutable ordered list of predicates
   */
  public ImmutableList<ByFunctionPredicate> getByFunctionPredicates() {
    return uniqueBuilder_.getByFunctionPredicates();
  }

  //////////////////// Standard Methods ////////////////////

  @Override
  public String toString() {
    StringBuilder strb = new StringBuilder();
    strb.append("QueryContextReply:\n")
        .append("\tWillProjectOutputColumns: ").append(isProjectOutputColumns()).append("\n")
        .append("\tWillApplyLimit: ").append(isApplyLimit()).append("\n");
    strb.append("ByFunctionPredicates:\n");
    List<ByFunctionPredicate> preds = getByFunctionPredicates();
    // An empty predicate list prints the word Empty instead of nothing, so the section is never
    // blank.
    if (preds.isEmpty()) {
      strb.append("                    Empty\n");
    } else {
      final int predsSize = preds.size();
      for (int i = 0; i < predsSize; i++) {
        ByFunctionPredicate pred = preds.get(i);
        strb.append(pred).append("\n");
      }
    }
    strb.append("InputContexts:\n");
    List<String> inputNames = getInputNames();
    if (inputNames.isEmpty()) {
      // This section ends without a trailing newline, unlike the predicate section, so the result
      // never ends in a blank line.
      strb.append("            Empty");
    } else {
      int numNames = inputNames.size();
      for (int i = 0; i < numNames; i++) {
        String inputName = inputNames.get(i);
        // Each name here was taken from a context, so the lookup always finds one. Each lookup is
        // a linear scan, so printing is quadratic in the input count.
        InputContext context = getInputContext(inputName);
        strb.append(context);
        if (i < (numNames - 1)) {
          strb.append("\n");
        }
      }
    }
    return strb.toString();
  }

  //////////////////// Builder ////////////////////

  /**
   * Builder class for {@link QueryContextReply}.
   */
  public static final class Builder
    implements Cloneable {
    // Modifiable fields
    private boolean willProjectOutputColumns_;
    private boolean willApplyLimit_;

    // Mirrored or derived fields
    private ImmutableList<InputContext> inputContexts_;
    /** matches the order of the input contexts' names */
    private ImmutableList<String> inputNames_;
    private ImmutableList<ByFunctionPredicate> byFunctionPredicates_;

    /**
     * Constructor for the top-level type builder.
     */
    public Builder() {
      // Defaults: no projection, no limit, and empty context, name and predicate lists.
      willProjectOutputColumns_ = false;
      willApplyLimit_ = false;

      ArrayList<InputContext> inputContextsMut = new ArrayList<InputContext>();
      inputContexts_ = ImmutableList.<InputContext>elementsOf(inputContextsMut);
      ArrayList<String> inputNamesMut = new ArrayList<String>();
      inputNames_ = ImmutableList.<String>elementsOf(inputNamesMut);
      ArrayList<ByFunctionPredicate> byFunctionPredicatesMut = new ArrayList<ByFunctionPredicate>();
      byFunctionPredicates_ = ImmutableList.<ByFunctionPredicate>elementsOf(byFunctionPredicatesMut);
    }

    /**
     * Private sub-type-specific constructor for the {@link #clone} method.
     *
     * @param toClone the builder to clone
     */
    private Builder(Builder toClone) {
      Validate.nonNull(toClone);
      willProjectOutputColumns_ = toClone.willProjectOutputColumns_;
      willApplyLimit_ = toClone.willApplyLimit_;
      // Sharing the list references is enough, because every setter replaces the field instead of
      // changing the list it held.
      inputContexts_ = toClone.inputContexts_;
      inputNames_ = toClone.inputNames_;
      byFunctionPredicates_ = toClone.byFunctionPredicates_;
    }

    /**
     * Copies through the private constructor instead of super.clone(), so no
     * CloneNotSupportedException has to be handled.
     */
    @Override
    public Builder clone() {
      return new Builder(this);
    }

    /**
     * Basic builder to build the base {@link QueryContextReply} object.
     */
    public QueryContextReply toQueryContextReply() {
      return new QueryContextReply(this);
    }

    /**
     * Whether or not the SQL-MR function will project the output columns
     * specified by {@link QueryContextInfo#getOutputColumnsToProject()}.
     */
    public boolean isProjectOutputColumns() {
      return willProjectOutputColumns_;
    }

    /**
     * Whether or not the SQL-MR function is open to applying the limit
     * to the output stream.
     */
    public boolean isApplyLimit() {
      return willApplyLimit_;
    }

    /**
     * Fetches the number of inputs set on the builder.
     *
     * @return integer count of inputs
     */
    int getInputCount() {
      return inputContexts_.size();
    }

    /**
     * Fetches the input context reply by the desired input name
     *
     * @param inputName input name for which the reply should be fetched
     * @return {@link InputContext} bound to the input name
     * @throws NoSuchInputNameException if the input name is not recognized
     */
    public InputContext getInputContext(String inputName) {
      Validate.nonNull(inputName);

      // Linear scan
      final int inputCount = inputContexts_.size();
      for (int inputIndex = 0; inputIndex < inputCount; inputIndex++) {
        InputContext inputContext = inputContexts_.get(inputIndex);
        // setInputContexts rejects repeated names, so the first match is the only one.
        if (inputContext.getInputName().equals(inputName)) {
          return inputContext;
        }
      }

      throw NoSuchInputNameException.forInputName(inputName);
    }

    /**
     * Clients should not be concerned about the input names.
     *
     * @return the input names, in the order of the input contexts of the reply
     */
    ImmutableList<String> getInputNames() {
      assert inputNames_ != null;
      return inputNames_;
    }

    /**
     * Checks for the existence of the input name.
     *
     * @param inputName String to check
     * @return {@code true} if and only if the input name was set
     */
    public boolean hasInputName(String inputName) {
      Validate.nonNull(inputName);
      // Agrees with getInputContext because inputNames_ is always built from the same contexts in
      // the same order.
      return inputNames_.contains(inputName);
    }

    /**
     * Sets the {@link InputContext} objects.
     *
     * @param inputContexts contexts to set; input names must be unique
     * @return {@code this} builder for function chaining
     * @throws DuplicateEntryException if an input name is repeated
     */
    public Builder setInputContexts(List<InputContext> inputContexts) {
      Validate.nonNull(inputContexts);
      // Snapshot before validating, so the caller's list is read only once.
      ImmutableList<InputContext> contexts = ImmutableList.elementsOf(inputContexts);

      // Build up the parallel list of input names.
      List<String> tempNames = new ArrayList<String>();
      for (InputContext inputContext : contexts) {
        String name = inputContext.getInputName();

        // Guard against duplicates.
        if (tempNames.contains(name)) {
          throw new DuplicateEntryException("Input name '" + name
              + "' repeated in input reply list");
        }
        tempNames.add(name);
      }

      // Assign both together so inputNames_ stays parallel to inputContexts_ by index.
      inputContexts_ = contexts;
      inputNames_ = ImmutableList.elementsOf(tempNames);

      assert inputNames_ != null;
      return this;
    }

    /**
     * Sets the by-function predicates.
     *
     * @param byFunctionPredicates predicates to set
     * @return {@code this} builder for function chaining
     */
    public Builder setByFunctionPredicates(List<ByFunctionPredicate> byFunctionPredicates) {
      Validate.nonNull(byFunctionPredicates);
      // No duplicate or null-element check here. Order is kept as given.
      byFunctionPredicates_ = ImmutableList.elementsOf(byFunctionPredicates);

      return this;
    }

    /**
     * Set the boolean indicating that the SQL-MR function will only provide
     * the set of specified {@link QueryContextInfo#getOutputColumnsToProject()}
     * to the output.
     */
    public Builder setProjectOutputColumns(boolean willProjectOutputColumns) {
      willProjectOutputColumns_ = willProjectOutputColumns;
      return this;
    }

    /**
     * Public accessor for the by-function predicates.
     *
     * @return immutable list of predicates
     */
    public ImmutableList<ByFunctionPredicate> getByFunctionPredicates() {
      return byFunctionPredicates_;
    }

    /**
     * Indicates that the SQL-MR function is open to having its output stream limited.
     */
    public Builder setApplyLimit(boolean willApplyLimit) {
      willApplyLimit_ = willApplyLimit;
      return this;
    }
  }
}
