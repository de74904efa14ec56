/*
 * Stand-in for the third-party Simba DSI library (not in this tree, served by no registry):
 * only the members this project calls.
 */
package com.simba.dsi.core.impl;

import java.util.ResourceBundle;

/**
 * The source of a driver's error messages: its message bundle and vendor name.
 */
public class DSIMessageSource {
  private ResourceBundle m_messages;
  private String m_vendorName;

  /**
   * Register the message bundle of a driver component.
   *
   * @param bundleName the base name of the resource bundle.
   * @param componentId the component id.
   * @param prefix the prefix of the component's messages.
   */
  public void registerMessages(String bundleName, int componentId, String prefix) {
    m_messages = ResourceBundle.getBundle(bundleName);
  }

  /**
   * @param vendorName the vendor named in messages.
   */
  public void setVendorName(String vendorName) {
    m_vendorName = vendorName;
  }
}
