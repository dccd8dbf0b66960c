// Stand-in for Nokia's UI API on MIDP 2.0: hands out a DirectGraphics over a Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils
{
	public static DirectGraphics getDirectGraphics( Graphics g )
	{
		return new DirectGraphics( g );
	}
}
