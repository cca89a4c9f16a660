package com.fenvetra.wsm.utils;

/**
 * Represents the value of a variable or parameter in a system document.
 */
public class VariableValue {
  String ref;
  VariableType type;
  Double value;

  public VariableValue(String ref, VariableType type, Double value) {
    this.ref = ref;
    this.type = type;
    this.value = value;
  }

  public String getRef() {
    return ref;
  }

  public VariableType getType() {
    return type;
  }

  public Double getValue() {
    return value;
  }
}
