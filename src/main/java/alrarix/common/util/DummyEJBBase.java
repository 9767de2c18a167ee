package alrarix.common.util;

/**
 * Base for data-access classes that run outside an EJB container
 * (where SessionBeanBase would be the base inside one).
 */
public class DummyEJBBase {
}
