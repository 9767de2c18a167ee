package alrarix.blues.orb;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The streams of one connection of the blues protocol.
 */
public interface Connection {
    OutputStream getOutput();

    DataOutputStream getDataOutput();

    InputStream getInput();

    DataInputStream getDataInput();

    boolean isPersistent();
}
