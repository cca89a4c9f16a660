/*
 * Derives the full component references an animation shape must have, then uses that set to find
 * shapes in a flat list of variable names. findAnimationShapes strips the last component from each
 * name to get a candidate prefix. It builds an AnimationShapeVariables for that prefix and
 * iterates it. The candidate is kept only if every reference it yields appears in the input.
 */
package com.fenvetra.wsm.utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

public class AnimationShapeVariables implements Iterable<String> {

  /**
   * Holds 15 references in the fixed order added by the constructor, each one prefixed with the
   * shape name.
   */
  private final List<String> shapeVariables = new LinkedList<>();

  public AnimationShapeVariables(String shapeName) {
    // With shapeName "s" this adds "s.rvisobj[1]"; with an empty shapeName, createReference
    // returns only "rvisobj[1]".
    shapeVariables.add(ComponentReference.createReference(shapeName, "rvisobj[1]"));
    shapeVariables.add(ComponentReference.createReference(shapeName, "rvisobj[2]"));
    shapeVariables.add(ComponentReference.createReference(shapeName, "rvisobj[3]"));
    
    shapeVariables.add(ComponentReference.createReference(shapeName, "rxvisobj[1]"));
    shapeVariables.add(ComponentReference.createReference(shapeName, "rxvisobj[2]"));
    shapeVariables.add(ComponentReference.createReference(shapeName, "rxvisobj[3]"));

    shapeVariables.add(ComponentReference.createReference(shapeName, "ryvisobj[1]"));
    shapeVariables.add(ComponentReference.createReference(shapeName, "ryvisobj[2]"));
    shapeVariables.add(ComponentReference.createReference(shapeName, "ryvisobj[3]"));

    // Shape type
    shapeVariables.add(ComponentReference.createReference(shapeName, "Form"));

    // Shape sizes represent x, y, and z dimensions
    shapeVariables.add(ComponentReference.createReference(shapeName, "size[1]"));
    shapeVariables.add(ComponentReference.createReference(shapeName, "size[2]"));
    shapeVariables.add(ComponentReference.createReference(shapeName, "size[3]"));

    // Additional shape attributes
    shapeVariables.add(ComponentReference.createReference(shapeName, "Material"));
    shapeVariables.add(ComponentReference.createReference(shapeName, "Extra"));
  }

  public static List<String> findAnimationShapes(List<String> variableNames) {
    Set<String> shapeNames = new HashSet<>();

    ListIterator<String> it = variableNames.listIterator();
    while(it.hasNext()) {
      // For example, lastRemoved("a.b.size[1]") gives the candidate "a.b".
      String candidate = ComponentReference.lastRemoved(it.next());
      // Accepted candidates are skipped, but rejected ones are rechecked each time they reappear.
      if (!shapeNames.contains(candidate)) {
        boolean isAnimationShape = true;
        for(String componentName : new AnimationShapeVariables(candidate)) {
          if (!variableNames.contains(componentName)) {
            isAnimationShape = false;
            break;
          }
        }
        if (isAnimationShape) {
          shapeNames.add(candidate);
        }
      }
    }
    // The order comes from HashSet iteration, not from the input order.
    return new LinkedList<>(shapeNames);
  }

  public Iterator<String> iterator() {
    return shapeVariables.iterator();
  }
}
