// Stand-in for the RongCloud IM kit's io.rong.imkit.plugin.ImagePlugin: the panel's picture entry.
package io.rong.imkit.plugin;

public class ImagePlugin implements IPluginModule {
}
