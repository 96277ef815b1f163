/*
 * An unchecked argument exception carrying a message, which it can write to its logger at debug
 * level.
 */
package com.evvalio.pmaextension.application.emv;

import org.apache.log4j.Logger;

public class RecordException extends IllegalArgumentException
{
	private static Logger log = Logger.getLogger(RecordException.class);

	public RecordException(String theMsg)
	{
		super(theMsg);
	}

	public void reportTheException()
	{
		log.debug(this);
	}
}
