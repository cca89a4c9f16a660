package com.fenvetra.wsm.utils;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ComponentReference {
  /**
   * Takes a list of all child components and returns a list with only components
   * at the first level in the hierarchy.
   */
  public static List<String> extractTopLevelItems(List<String> refs) {
    List<String> topLevelRefs = new LinkedList<>();

    for(String ref : refs) {
      if(isTopLevel(ref)) {
        topLevelRefs.add(ref);
      }
    }
    return topLevelRefs;
  }

  /**
   * Returns true for an object reference such as \code{a} or \code{a[1]} and
   * false for an object reference such as \code{c.b.a}.
   */
  public static boolean isTopLevel(String ref) {
    if (ComponentReference.firstRemoved(ref).isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * Forms a reference of the form \code{systemRef.variable}, but takes into
   * account if either is an empty string.
   * 
   * @param systemRef Reference represenating the system document prefix.
   * @param variable Variable or subsystem within the given system.
   * 
   * @return A string combining the given references.
   */
  public static String createReference(String systemRef, String variable) {
    if (!systemRef.isEmpty() && !variable.isEmpty()) {
      return systemRef + "." + variable;
    }
    return systemRef.isEmpty() ? variable : systemRef;
  }

  /**
   * Returns an object reference with the first reference removed. For example:
   * c.b.a[1'] -> b.a[1']
   */
  public static String firstRemoved(String ref) {
    if (ref.trim().isEmpty()) {
      return ref;
    } else {
      String firstRef = first(ref);
      // A single-part reference has nothing left after removing its first part.
      if (firstRef.equals(ref)) {
        return new String();
      }
      // Skips the first part plus the dot that follows it, e.g. "c.b.a" -> "b.a".
      return ref.substring(first(ref).length() + 1);
    }
  }

  /**
   * Returns the first object in a reference. For example:
   * c.b.a[1'].d -> c
   */
  public static String first(String ref) {
    String name = arraySubscriptsRemoved(ref);
    if (name.isEmpty()) {
      return name;
    }
    String identifier = new String();
    // Quoted identifiers may contain dots, so dots are split on only outside quotes.
    if (name.contains("'")) {
      StringBuilder identifierBuilder = new StringBuilder();
      boolean withinQuotes = false;
      for (int idx = 0; idx < name.length(); ++idx) {
        if (name.charAt(idx) == '\'') {
          withinQuotes = !withinQuotes;
        } else if (!withinQuotes && name.charAt(idx) == '.') {
          break;
        }
        identifierBuilder.append(name.charAt(idx));
      }
      identifier = identifierBuilder.toString();
    } else {
      int index = name.indexOf('.');
      identifier = index == -1 ? name : name.substring(0, index);
    }
    LinkedList<String> arraySubscriptList = arraySubscripts(ref);
    // Subscripts are reattached from the original reference, e.g. "a[1].b" -> "a" + "[1]".
    return identifier + arraySubscriptList.getFirst();
  }

  /**
   * Returns an object reference with the last object removed. For example:
   * c.b.a[1']-> c.b
   */
  public static String lastRemoved(String ref) {
    String name = arraySubscriptsRemoved(ref);
    if (name.isEmpty()) {
      return new String();
    }
    List<String> identifierList = new LinkedList<String>();
    if (!name.contains("'")) {
      // With no quotes a plain split is enough; for "c.b.a" this gives three parts.
      identifierList = Arrays.asList(name.split("\\."));
    } else {
      StringBuilder identifier = new StringBuilder();
      boolean withinQuotes = false;
      for (int idx = 0; idx < name.length(); ++idx) {
        if (name.charAt(idx) == '\'') {
          withinQuotes = !withinQuotes;
        } else if (name.charAt(idx) == '.' && !withinQuotes) {
          identifierList.add(identifier.toString());
          identifier = new StringBuilder();
          continue;
        }
        identifier.append(name.charAt(idx));
      }
      identifierList.add(identifier.toString());
    }
    StringBuilder finalRef = new StringBuilder();
    List<String> refArraySubscripts = arraySubscripts(ref);
    // Appends every part but the last with its own subscripts, joined by dots, e.g. "c[2].b.a" ->
    // "c[2].b".
    for(int idx = 0; idx < identifierList.size() - 1; ++idx) {
      finalRef.append(identifierList.get(idx) + refArraySubscripts.get(idx)
          + (idx < (identifierList.size() - 2)? "." : ""));
    }
    return finalRef.toString();
  }

  /**
   * Returns the last object in a reference. For example:
   * a[1'].b.c-> c
   */ 
  public static String last(String ref) {
    String name = arraySubscriptsRemoved(ref);
    if(name.isEmpty()) {
      return new String();
    }
    String identifier;
    // Scans backwards so that a dot inside the last quoted name does not end it.
    if (name.contains("'")) {
      StringBuilder identifierBuilder = new StringBuilder();
      boolean withinQuotes = false;
      for (int idx = name.length() - 1; idx >= 0; --idx) {
        if (name.charAt(idx) == '\'') {
          withinQuotes = !withinQuotes;
        } else if (!withinQuotes && name.charAt(idx) == '.') {
          break;
        }
        identifierBuilder.insert(0, name.charAt(idx));
      }
      identifier = identifierBuilder.toString();
    } else {
      int index = name.lastIndexOf('.');
      identifier = index == -1 ? name : name.substring(index + 1);
    }
    LinkedList<String> arraySubscriptList = arraySubscripts(ref);
    // The last subscript group belongs to the last part, e.g. "a.b[3]" -> "b[3]".
    return identifier + arraySubscriptList.getLast();
  }


  /**
   * Returns the characters from the reference, removing any characters within
   * brackets outside of quotes. For example:
   * \code{topLevel.component.a[2]} -> \code{topLevel.component.a}
   */
  public static String arraySubscriptsRemoved(String ref) {
    StringBuilder name = new StringBuilder();
    boolean withinQuotes = false;
    int arraySubscriptDepth = 0;

    for (int idx = 0; idx < ref.length(); ++idx) {
      // Brackets inside quotes are part of the name and are kept.
      if (ref.charAt(idx) == '[' && !withinQuotes) {
        ++arraySubscriptDepth;
      } else if (ref.charAt(idx) == ']' && !withinQuotes) {
        --arraySubscriptDepth;
      } else if (arraySubscriptDepth == 0) {
        name.append(ref.charAt(idx));
        // Quote state is toggled only outside subscripts, so quotes within brackets are dropped
        // and ignored.
        if(ref.charAt(idx) == '\'') {
          withinQuotes = !withinQuotes;
        }
      }
    }
    return name.toString();
  }

  /**
   * Returns the array subscripts for each part of a reference, ignoring
   * brackets contained within quotes. For example:
   * \code{topLevel.component.a[1][2]} -> "", "", "[1][2]"
   */

  public static LinkedList<String> arraySubscripts(String ref) {
    LinkedList<String> subscripts = new LinkedList<String>();
    // An empty reference gives an empty list, which makes first and last throw on getFirst and
    // getLast; they return early on empty names.
    if (ref.isEmpty()) {
      return subscripts;
    }
    StringBuilder arraySubscript = new StringBuilder();
    boolean withinQuotes = false;
    int arraySubscriptDepth = 0;

    for (int idx = 0; idx < ref.length(); ++idx) {
      // As in arraySubscriptsRemoved, quotes within brackets do not toggle the quote state.
      if(ref.charAt(idx) == '\'' && arraySubscriptDepth == 0) {
        withinQuotes = !withinQuotes;
      } else if (!withinQuotes) {
        // A dot at depth zero closes a part, so the list has one entry per part, empty where the
        // part has no subscript.
        if (arraySubscriptDepth == 0 && ref.charAt(idx) == '.') {
          subscripts.add(arraySubscript.toString());
          arraySubscript = new StringBuilder();
        } else if (ref.charAt(idx) == '[' ) {
          ++arraySubscriptDepth;
          arraySubscript.append('[');
          continue;
        } else if (ref.charAt(idx) == ']' ) {
          --arraySubscriptDepth;
          arraySubscript.append(']');
          continue;
        }
      }
      // Characters inside brackets, including quotes and dots, are copied into the current
      // subscript.
      if (arraySubscriptDepth > 0) {
        arraySubscript.append(ref.charAt(idx));
      }
    }
    // The final part has no trailing dot, so it is added after the loop.
    subscripts.add(arraySubscript.toString());
    return subscripts;
  }
}
