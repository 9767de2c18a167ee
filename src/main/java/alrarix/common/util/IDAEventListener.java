/*
 * Empty marker interface; IDMLEventListener extends it.
 */
package alrarix.common.util;

public interface IDAEventListener
{
}
