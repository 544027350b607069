// Stand-in for FBReader's org.geometerplus.android.fbreader.api.FBReaderIntents: the package its
// intents target.
package org.geometerplus.android.fbreader.api;

public abstract class FBReaderIntents {
    public static String DEFAULT_PACKAGE = "org.geometerplus.zlibrary.ui.android";
}
