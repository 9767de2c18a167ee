/*
 * Unchecked exception that adds nothing to RuntimeException except a serialVersionUID.
 */
package alrarix.blues.orb;

public class TransferInterruptedException extends RuntimeException {
    private final static long serialVersionUID = 1000L;
}
