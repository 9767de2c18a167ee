/*
 * Sets each child's bounds from its XYConstraints, offset by the container's insets. A negative
 * width or height in the constraints falls back to the child's preferred size. A component added
 * without XYConstraints is placed at 0,0 with its preferred size. The container's preferred size
 * encloses the farthest right and bottom edges of the visible children, unless setWidth or
 * setHeight fixed it.
 */
package alrarix.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;

/**
 * Layout manager that places each component at the absolute x, y, width and height
 * of its {@link XYConstraints}. setWidth/setHeight fix the container's preferred size.
 */
public class XYLayout implements LayoutManager2
{
  /**
   * A value of 0 or less means the size is computed from the children in preferredLayoutSize; a
   * positive value is used as is, without insets.
   */
  private int width = 0;
  private int height = 0;
  private HashMap constraints = new HashMap();

  public XYLayout()
  {
  }

  public void setWidth(int width)
  {
    this.width = width;
  }

  public void setHeight(int height)
  {
    this.height = height;
  }

  /**
   * Other constraint objects are ignored, so that component later gets the default bounds from
   * getBounds.
   */
  public void addLayoutComponent(Component comp, Object constraint)
  {
    if (constraint instanceof XYConstraints)
      constraints.put(comp, constraint);
  }

  public void addLayoutComponent(String name, Component comp)
  {
  }

  public void removeLayoutComponent(Component comp)
  {
    constraints.remove(comp);
  }

  /** Bounds of the component: its constraints, preferred size where they say -1. */
  private int[] getBounds(Component comp)
  {
    XYConstraints c = (XYConstraints) constraints.get(comp);
    if (c == null)
      c = new XYConstraints(0, 0, -1, -1);
    Dimension d = comp.getPreferredSize();
    // The array holds x, y, width and height, in that order. For example, constraints (10, 5, -1,
    // 30) with a preferred size of 80x20 give {10, 5, 80, 30}.
    return new int[] {c.x, c.y, c.width < 0 ? d.width : c.width, c.height < 0 ? d.height : c.height};
  }

  public Dimension preferredLayoutSize(Container parent)
  {
    Insets insets = parent.getInsets();
    int w = 0;
    int h = 0;
    for (int i = 0; i < parent.getComponentCount(); i++)
    {
      Component comp = parent.getComponent(i);
      if (!comp.isVisible())
        continue;
      int[] b = getBounds(comp);
      // Example: a child at x=10 with width 50 makes w at least 60. With left and right insets of
      // 5, the preferred width is 70.
      w = Math.max(w, b[0] + b[2]);
      h = Math.max(h, b[1] + b[3]);
    }
    return new Dimension(width > 0 ? width : w + insets.left + insets.right,
        height > 0 ? height : h + insets.top + insets.bottom);
  }

  public Dimension minimumLayoutSize(Container parent)
  {
    return preferredLayoutSize(parent);
  }

  public Dimension maximumLayoutSize(Container parent)
  {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  public void layoutContainer(Container parent)
  {
    Insets insets = parent.getInsets();
    // Invisible children are laid out here as well, although preferredLayoutSize skips them.
    for (int i = 0; i < parent.getComponentCount(); i++)
    {
      Component comp = parent.getComponent(i);
      int[] b = getBounds(comp);
      comp.setBounds(insets.left + b[0], insets.top + b[1], b[2], b[3]);
    }
  }

  public float getLayoutAlignmentX(Container parent)
  {
    return 0.5f;
  }

  public float getLayoutAlignmentY(Container parent)
  {
    return 0.5f;
  }

  public void invalidateLayout(Container parent)
  {
  }
}
