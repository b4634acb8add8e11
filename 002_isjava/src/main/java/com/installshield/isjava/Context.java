package com.installshield.isjava;

import java.util.ResourceBundle;

/**
 * The program that uses the runtime controls, as the controls see it.
 * It hands itself to the controls that localize their text.
 */
public interface Context
{
  /**
   * Get the resource bundle that localizable controls read their text from
   */
  ResourceBundle getResourceBundle();
}
