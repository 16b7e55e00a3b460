/*
 * Activity entry point that hands the plugin framework a new Main bound to itself.
 */
package com.talritec.desktopnotes;

import com.talritec.framework.IPlugin;
import com.talritec.framework.PluginActivity;

public class DesktopNotes extends PluginActivity {

	@Override
	public IPlugin getMain() {
		return new Main(this);
	}

}
