package com.eltetix.ncluster.sqlmr;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation provides help text for a SQL/MR function.
 *
 * @see RowFunction
 * @see PartitionFunction
 * @see CombiningPartitionFunction
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.TYPE)
public @interface HelpInfo {

  /**
   * The syntax by which the SQL/MR function is called.
   */
  String usageSyntax();

  /**
   * A short description of the SQL/MR function.
   */
  String shortDescription();

  /**
   * A longer description of the SQL/MR function; may span many paragraphs.
   */
  String longDescription();

  /**
   * A human-readable description of the types and names of the required
   * input columns.
   */
  String inputColumns();

  /**
   * A human-readable description of the types and names of the function's
   * output columns.
   */
  String outputColumns();

  /**
   * The author(s) of the SQL/MR function.
   */
  String author();

  /**
   * The version of the SQL/MR function.
   */
  String version() default "";

  /**
   * The version of the SQL/MR API the function is written against.
   */
  int apiVersion() default 6;

  /**
   * The way the function is executed, such as "SharedProcess".
   */
  String executionMode() default "SharedProcess";

}
