package alrarix.blues.orb.tcp;

/**
 * Closes the idle connections of a pool once they expire; ends when the pool is empty.
 */
class ConnectionReaper implements Runnable {
    private ConnectionPool pool;

    ConnectionReaper(ConnectionPool pool) {
        this.pool = pool;
    }

    public void run() {
        do {
            try {
                Thread.sleep(ConnectionPool.getIdleTimeout());
            } catch (InterruptedException ex) {
                return;
            }
        } while (ConnectionPool.purgeAndCheck(pool));
    }
}
