/*
 * Checks that iterating an AnimationShapeVariables gives the prefix joined to fifteen fixed
 * suffixes in a set order, and that findAnimationShapes returns only the prefixes whose fifteen
 * names are all present.
 */
package com.fenvetra.wsm.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class AnimationShapeVariablesTest {
  private static List<String> names(String shape) {
    List<String> names = new ArrayList<>();
    for (String name : new AnimationShapeVariables(shape)) {
      names.add(name);
    }
    return names;
  }

  @Test
  public void shapeNamesInOrder() {
    assertEquals(Arrays.asList("s.rvisobj[1]", "s.rvisobj[2]", "s.rvisobj[3]",
        "s.rxvisobj[1]", "s.rxvisobj[2]", "s.rxvisobj[3]",
        "s.ryvisobj[1]", "s.ryvisobj[2]", "s.ryvisobj[3]",
        "s.Form", "s.size[1]", "s.size[2]", "s.size[3]", "s.Material", "s.Extra"), names("s"));
  }

  @Test
  public void findsOnlyCompleteShapes() {
    List<String> variables = new ArrayList<>(names("body.box"));
    List<String> incomplete = names("body.ball");
    // Dropping one of the fifteen names leaves body.ball incomplete.
    incomplete.remove("body.ball.Material");
    variables.addAll(incomplete);
    // body.m and time are not shape names, and x.Form alone is only one of the fifteen.
    variables.addAll(Arrays.asList("body.m", "time", "x.Form"));
    assertEquals(Collections.singletonList("body.box"), AnimationShapeVariables.findAnimationShapes(variables));
  }
}
