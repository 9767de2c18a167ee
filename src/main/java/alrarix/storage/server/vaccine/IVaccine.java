package alrarix.storage.server.vaccine;

import alrarix.common.util.VirusException;

/**
 * Scan Virus
 */
public interface IVaccine {
    /**
     * init
     * @throws VirusException 
     */
    public void init() throws VirusException;
    /**
     * name
     */
    public String getName();
    /**
     * check
     * @param filePath String
     * @throws VirusException
     */
    public void checkVirus(String filePath) throws VirusException;
}
