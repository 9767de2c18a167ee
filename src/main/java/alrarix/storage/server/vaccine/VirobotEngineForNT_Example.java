package alrarix.storage.server.vaccine;

/**
 * Scan Virus
 */
public class VirobotEngineForNT_Example extends VaccineEngine {
}
