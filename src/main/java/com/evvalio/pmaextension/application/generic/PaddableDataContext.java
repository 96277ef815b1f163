/*
 * Forwards padding to a Paddable that is either passed in or created by class name through its
 * no-argument constructor.
 */
package com.evvalio.pmaextension.application.generic;

class PaddableDataContext implements Paddable
{
	private Paddable paddable;

	public PaddableDataContext(Paddable implementation)
	{
    paddable = implementation;
	}

	public PaddableDataContext(String className)
	{
    try
    {
    	paddable = (Paddable)Class.forName(className).newInstance();
    }
    catch(Exception ex)
    {
    	ex.printStackTrace();
    }
	}

	public byte[] addPadding(byte[] data)
	{
  	return paddable.addPadding(data);
	}

	
}
