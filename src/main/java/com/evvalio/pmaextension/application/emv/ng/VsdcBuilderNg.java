package com.evvalio.pmaextension.application.emv.ng;

import com.evvalio.pma.application.BuildEngineException;
import com.evvalio.pmaextension.application.emv.EmvBuilder;
import com.evvalio.pmaextension.application.emv.VSDCDataElements;

/**
 * Counterpart of MChipBuilderNg that hands VSDCDataElements to EmvBuilder, so VSDC item names and
 * lists apply.
 */
public class VsdcBuilderNg extends EmvBuilder {

	/**
	 * Instantiate VsdcBuilderNg with its default name.
	 * 
	 * @throws BuildEngineException
	 *             if a problem is encountered
	 */
	public VsdcBuilderNg() throws BuildEngineException {
		// Defaults the display name to the class name.
		this("VsdcBuilderNg");
	}

	/**
	 * Instantiate VsdcBuilderNg object.
	 * 
	 * @param displayName
	 *            The name of the builder which will appear in builder lists
	 * @throws BuildEngineException
	 *             if a problem is encountered
	 */
	public VsdcBuilderNg(String displayName) throws BuildEngineException {
		super(displayName, new VSDCDataElements());

	}

}
