package com.evvalio.pmaextension.application.emv.ng;

import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pmaextension.application.emv.EMVDataElements;
import com.evvalio.pmaextension.application.emv.EmvBuilder;

/**
 * This EMV builder pairs a display name with the EMVDataElements definitions rather than the VSDC
 * ones.
 */
public class MChipBuilderNg extends EmvBuilder {

	/**
	 * The class name doubles as the default display name.
	 */
	public MChipBuilderNg() throws BuildEngineException {
		this("MChipBuilderNg");
	}

	/**
	 * Instantiate the MChipBuilderNg object.
	 * 
	 * @param displayName
	 *            The name of the builder which will appear in builder lists
	 * @throws BuildEngineException
	 *             if a problem is encountered
	 */
	public MChipBuilderNg(String displayName) throws BuildEngineException {
		super(displayName, new EMVDataElements());
	}
}
