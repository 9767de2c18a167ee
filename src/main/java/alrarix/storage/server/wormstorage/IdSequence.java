package alrarix.storage.server.wormstorage;

public class IdSequence {
    // The counter used in generating the sequence ID.
    private static int counter = 0;

    private final static int SEQUENCE_MODULUS = 1000;
    private static final int SEQUENCE_WIDTH = 10;

    public static void setCounter(int counter){

        IdSequence.counter = counter;
    }

    // returns the next available id from the sequence
    public static int nextId(){

        synchronized(IdSequence.class){
             return counter++;
        }
    }

    public static void main(String[] args) {

    }
}
