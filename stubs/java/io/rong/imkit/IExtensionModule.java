// Stand-in for the RongCloud IM kit's io.rong.imkit.IExtensionModule: what the input bar's "+"
// panel offers.
package io.rong.imkit;

import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.model.Conversation;

import java.util.List;

public interface IExtensionModule {
    List<IPluginModule> getPluginModules(Conversation.ConversationType conversationType);
}
