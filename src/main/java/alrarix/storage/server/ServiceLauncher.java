/*
 * Starts the service by constructing StorageService, which runs its static setup.
 */
package alrarix.storage.server;

public class ServiceLauncher {

    public static void main(String[] args) throws Exception {
        new StorageService();
    }

}
