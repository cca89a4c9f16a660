/*
 * Checks ComponentReference's string helpers on dotted names: taking or removing the first or last
 * component, stripping or listing array subscripts, spotting top-level names, and joining two
 * parts with createReference. Dots and brackets inside single-quoted names must not count as
 * separators or subscripts, and a subscript stays with its own component.
 */
package com.fenvetra.wsm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ComponentReferenceTest {
  @Test
  public void docExamples() {
    // A single quote inside a subscript does not start a quoted name.
    assertEquals("b.a[1']", ComponentReference.firstRemoved("c.b.a[1']"));
    assertEquals("c", ComponentReference.first("c.b.a[1'].d"));
    assertEquals("c.b", ComponentReference.lastRemoved("c.b.a[1']"));
    assertEquals("c", ComponentReference.last("a[1'].b.c"));
    assertEquals("c.b.a[1']", ComponentReference.lastRemoved("c.b.a[1'].d"));
    assertEquals("topLevel.component.a", ComponentReference.arraySubscriptsRemoved("topLevel.component.a[2]"));
    // One entry per component, empty where a component has none; the last component's subscripts
    // come joined as "[1][2]".
    assertEquals(Arrays.asList("", "", "[1][2]"), ComponentReference.arraySubscripts("topLevel.component.a[1][2]"));
  }

  @Test
  public void dottedNamesWithSubscripts() {
    assertEquals("c[2]", ComponentReference.first("c[2].b.a[3]"));
    assertEquals("a[3]", ComponentReference.last("c[2].b.a[3]"));
    assertEquals("c[2].b", ComponentReference.lastRemoved("c[2].b.a[3]"));
    assertEquals("b.a[3]", ComponentReference.firstRemoved("c[2].b.a[3]"));
    // With only one component there is nothing left, so both removals give an empty string.
    assertEquals("", ComponentReference.lastRemoved("a"));
    assertEquals("", ComponentReference.firstRemoved("a[1]"));
  }

  @Test
  public void quotedNames() {
    // The dot inside quotes is part of the name, not a separator.
    assertEquals("'a.b'", ComponentReference.first("'a.b'.c"));
    assertEquals("c", ComponentReference.firstRemoved("'a.b'.c"));
    assertEquals("'a.b'", ComponentReference.lastRemoved("'a.b'.c"));
    // Brackets inside quotes are not subscripts, so only [3] counts.
    assertEquals("x[3]", ComponentReference.last("'q[1]'.x[3]"));
    assertEquals("'q[1]'", ComponentReference.lastRemoved("'q[1]'.x[3]"));
    assertEquals("'q[1]'.x", ComponentReference.arraySubscriptsRemoved("'q[1]'.x[3]"));
    assertEquals(Arrays.asList("", "[3]"), ComponentReference.arraySubscripts("'q[1]'.x[3]"));
    assertEquals("'x.y'", ComponentReference.last("a.'x.y'"));
  }

  @Test
  public void topLevelAndCreateReference() {
    assertTrue(ComponentReference.isTopLevel("a[1]"));
    assertTrue(ComponentReference.isTopLevel("'a.b'"));
    // A dot outside quotes makes a name non-top-level; extractTopLevelItems keeps the remaining
    // names in input order, so x.y and 'c.d'.e drop out.
    assertFalse(ComponentReference.isTopLevel("c.b.a"));
    assertEquals(Arrays.asList("a", "b[2]", "'c.d'"),
        ComponentReference.extractTopLevelItems(Arrays.asList("a", "x.y", "b[2]", "'c.d'", "'c.d'.e")));
    assertEquals("a.b", ComponentReference.createReference("a", "b"));
    // An empty part gives the other part alone, with no dot.
    assertEquals("b", ComponentReference.createReference("", "b"));
    assertEquals("a", ComponentReference.createReference("a", ""));
  }
}
