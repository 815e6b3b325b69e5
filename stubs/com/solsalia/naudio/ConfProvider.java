package com.solsalia.naudio;

/**
 * Stand-in for the maker's native advanced-recording library (com.solsalia.naudio): no
 * configuration is available on this device, so create() gives null.
 */
public class ConfProvider
{
	public Conf create()
	{
		return Conf.getInstance();
	}
}
