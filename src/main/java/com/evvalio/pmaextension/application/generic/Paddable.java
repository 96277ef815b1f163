/*
 * One operation: returns the padded form of a byte array.
 */
package com.evvalio.pmaextension.application.generic;

interface Paddable
{
	byte [] addPadding(byte[] in);
}
