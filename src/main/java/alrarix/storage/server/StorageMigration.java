/*
 * A Thread subclass with no members, running Thread's empty default run.
 */
package alrarix.storage.server;

public class StorageMigration extends Thread
{

}
