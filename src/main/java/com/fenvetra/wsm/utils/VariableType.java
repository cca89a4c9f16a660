package com.fenvetra.wsm.utils;

/**
 * Represents the type of a System Modeler variable.
 */
public enum VariableType {
  STATE,
  DERIVATIVE,
  ALGEBRAIC,
  INPUT,
  OUTPUT,
  PARAMETER,
  UNDEF
}
