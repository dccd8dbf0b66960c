// Stand-in for Nokia's UI API on MIDP 2.0: a full-screen Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Accepts commands, unlike Nokia's FullCanvas, where addCommand throws IllegalStateException.
 */
public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode( true );
	}
}
