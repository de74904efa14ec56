/*
 * Stand-in for the third-party Simba DSI library (not in this tree, served by no registry):
 * only the members this project calls.
 */
package com.simba.dsi.core.impl;

import com.simba.dsi.core.interfaces.IDriver;
import com.simba.dsi.core.utilities.Variant;
import com.simba.support.exceptions.ErrorException;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of a DSI driver: keeps the driver properties and the message source.
 */
public abstract class DSIDriver implements IDriver {
  /**
   * The source of the driver's messages.
   */
  protected DSIMessageSource m_msgSrc = new DSIMessageSource();

  private final Map<Integer, Variant> m_properties = new HashMap<>();

  /**
   * @throws ErrorException if the driver could not be created.
   */
  protected DSIDriver() throws ErrorException {
  }

  @Override
  public Variant getProperty(int key) {
    return m_properties.get(key);
  }

  /**
   * @param key the property key.
   * @param value the property value.
   * @throws ErrorException if the property could not be set.
   */
  protected void setProperty(int key, Variant value) throws ErrorException {
    m_properties.put(key, value);
  }
}
