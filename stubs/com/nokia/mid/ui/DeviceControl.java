// Stand-in for Nokia's UI API on MIDP 2.0: the vibra motor is a device that is not here,
// so starting it does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
	/**
	 * No range check, unlike Nokia's, which throws IllegalArgumentException on invalid arguments.
	 */
	public static void startVibra( int frequency, long duration )
	{
	}
}
