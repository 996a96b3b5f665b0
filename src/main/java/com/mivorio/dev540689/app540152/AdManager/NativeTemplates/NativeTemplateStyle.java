package com.mivorio.dev540689.app540152.AdManager.NativeTemplates;

/**
 * Style handed to TemplateView.setStyles; the app builds it with no options, so the view keeps
 * its own look.
 */
public class NativeTemplateStyle {

    public static class Builder {
        public NativeTemplateStyle build() {
            return new NativeTemplateStyle();
        }
    }
}
