package com.zalrevio.plugin.imagebrowser;

/**
 * The options of the browser that is open: long-press save and the image toolbar's change
 * choices. MImageBrowser sets them each time it opens the browser.
 */
public class GlobalImageBrowserParams {

    private static final GlobalImageBrowserParams INSTANCE = new GlobalImageBrowserParams();

    private boolean saveOnlongPress;

    private ToolbarParams toolbarParams;

    public static GlobalImageBrowserParams getInstance() {
        return INSTANCE;
    }

    public boolean isSaveOnlongPress() {
        return saveOnlongPress;
    }

    public void setSaveOnlongPress(boolean saveOnlongPress) {
        this.saveOnlongPress = saveOnlongPress;
    }

    public ToolbarParams getToolbarParams() {
        return toolbarParams;
    }

    public void setToolbarParams(ToolbarParams toolbarParams) {
        this.toolbarParams = toolbarParams;
    }

    /**
     * Whether an image page offers "change picture", and by which means: 1 camera, 2 gallery.
     */
    public static class ToolbarParams {
        private final boolean showChange;
        private final int[] savePhotoOptions;

        public ToolbarParams(boolean showChange, int[] savePhotoOptions) {
            this.showChange = showChange;
            this.savePhotoOptions = savePhotoOptions;
        }

        public boolean showChange() {
            return showChange;
        }

        public int[] getSavePhotoOptions() {
            return savePhotoOptions;
        }
    }
}
