/*
 * Derives a static key for a chip ID from a master key using the secure crypto engine found by
 * AffinaSCILocator. The engine reference is static and shared by all instances, and is looked up
 * on the first successful construction. deriveVOPStaticKey converts the chip ID to bytes, pads it
 * with zeros to 16 bytes, and derives in ECB mode.
 */
package com.evvalio.pmaextension.platform.javaos;

import com.evvalio.pma.platform.PackagerException;
import com.evvalio.pma.utils.ByteArrayUtilities;
import com.evvalio.securecrypto.CipherMode;
import com.evvalio.securecrypto.SecureCryptoException;
import com.evvalio.securecrypto.generickeyvalue.SCIKey;
import com.evvalio.standardinfrastructure.security.AffinaSCI;
import com.evvalio.standardinfrastructure.utilities.AffinaSCILocator;
import com.evvalio.standardinfrastructure.utilities.SCILocatorException;

public class PackagerHelper {
	
	private static int DERIVATION_DATA_LEN = 16;
	private static AffinaSCI sce = null;
	
	private static final byte[] iv = { 0x00, 0x00, 0x00 ,0x00 ,0x00 ,0x00 ,0x00 ,0x00 };	
 
	public PackagerHelper() throws PackagerException{
		
		// The class lock lets only one thread do the lookup; a failed lookup leaves sce null, so
		// the next construction tries again.
		synchronized(PackagerHelper.class){
			if(sce == null) {
				try {
					sce = AffinaSCILocator.locate();
				} catch (SCILocatorException e) {
					throw new PackagerException("Unable to locate Secure Crypto Engine when trying to derive VOP static key: " + e);
				}
			}
		}
	}

	
	public SCIKey deriveVOPStaticKey(SCIKey masterKey, String chipId) throws PackagerException{
		
		byte[]derivationData = new byte[DERIVATION_DATA_LEN];
		byte[] byteifiedChipId = ByteArrayUtilities.byteify_nospaces(chipId);
		// Chip IDs up to 16 bytes are accepted and longer ones are rejected. For example, an
		// 8-byte ID fills bytes 0 to 7, and bytes 8 to 15 stay zero.
		if (byteifiedChipId.length > DERIVATION_DATA_LEN) throw new PackagerException("Wrong Chip ID lenght. Expected a maximum of " + DERIVATION_DATA_LEN + " got " + chipId.length() + " instead.");
		System.arraycopy(byteifiedChipId, 0, derivationData, 0, byteifiedChipId.length);
		
		for (int i = byteifiedChipId.length; i < DERIVATION_DATA_LEN; i++)
		{
			derivationData[i] = 0;
		}

		SCIKey derivedKey = null;
		try {
			// The engine derives from the full 16-byte block, and any engine failure is rethrown
			// as PackagerException.
			derivedKey = sce.generateDerivedKey(derivationData, masterKey, CipherMode.ECB, null);
		} catch (SecureCryptoException e) {
			throw new PackagerException("Secure crypto engine exception when trying to derive VOP static key: " + e);
		}
		return derivedKey;	
	}
}
