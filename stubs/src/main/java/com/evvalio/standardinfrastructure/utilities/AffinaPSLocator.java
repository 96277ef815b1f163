package com.evvalio.standardinfrastructure.utilities;

import net.aconite.service.icbc.PSService;

/**
 * Stand-in for the host product's locator of the Affina Personalisation Server (APS). The server is another program;
 * this stand-in answers from the input it is given: the generated application data is the input data followed by the
 * magnetic stripe and user data.
 */
public class AffinaPSLocator {

    public PSService getPsService() {
        return (inputData, inputMag, inputUser) -> new byte[][] {
            ByteArrayUtilities.addByteArrays(ByteArrayUtilities.addByteArrays(bytes(inputData), bytes(inputMag)), bytes(inputUser))};
    }

    private static byte[] bytes(byte[] data) {
        return data == null ? new byte[0] : data;
    }
}
