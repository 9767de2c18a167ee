package alrarix.common.util;

import java.io.Externalizable;

/**
 * Base of the data objects sent as Externalizable (e.g. alrarix.util.logging.DestinyLog):
 * each subclass writes and reads its own fields in writeExternal/readExternal.
 */
public abstract class CDObject implements Externalizable
{
}
