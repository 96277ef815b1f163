package net.aconite.service.icbc;

/**
 * Stand-in for the host product's client of the Affina Personalisation Server (APS): generates an application's
 * personalisation data from the input, magnetic stripe and user data.
 */
public interface PSService {

    byte[][] generateADPData(byte[] inputData, byte[] inputMag, byte[] inputUser) throws Exception;
}
