/*
 * Stand-in for the maker's native advanced-recording library (com.solsalia.naudio): no
 * configuration is available on this device, so create() gives null.
 */
package com.solsalia.naudio;

public class ConfProvider
{
	public Conf create()
	{
		return Conf.getInstance();
	}
}
