// Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (phone API, served by no registry):
// a MIDP Canvas that runs in full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
	protected FullCanvas()
	{
		setFullScreenMode(true);
	}
}
