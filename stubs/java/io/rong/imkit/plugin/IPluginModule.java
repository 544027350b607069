// Stand-in for the RongCloud IM kit's io.rong.imkit.plugin.IPluginModule: one entry of the "+" panel.
package io.rong.imkit.plugin;

public interface IPluginModule {
}
