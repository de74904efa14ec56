/*
 * Stand-in for the third-party Simba DSI library (not in this tree, served by no registry):
 * only the members this project calls.
 */
package com.simba.dsi.core.utilities;

/**
 * A typed property value.
 */
public class Variant {
  private final Object m_value;

  /**
   * @param type the type code of the value (0 string, 5 short, 6 int).
   * @param value the value.
   */
  public Variant(int type, Object value) {
    m_value = value;
  }

  /**
   * @return the value as a string.
   */
  public String getString() {
    return m_value.toString();
  }
}
