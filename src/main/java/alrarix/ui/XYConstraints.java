package alrarix.ui;

/**
 * Position and size of a component in an {@link XYLayout}.
 * A width or height of -1 (or less) means the component's preferred size.
 */
public class XYConstraints
{
  int x;
  int y;
  int width;
  int height;

  public XYConstraints(int x, int y, int width, int height)
  {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
