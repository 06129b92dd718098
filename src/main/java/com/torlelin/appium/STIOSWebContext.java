package com.torlelin.appium;

/**
 * The web context on iOS: as on Android, with iOS's xpath transform.
 */
class STIOSWebContext extends STAndroidWebContext {

    /**
     * Kept here because the parent's constructor takes no UIAutomation flag, and clone must carry
     * it.
     */
    private final boolean mIsUiAutomation;

    STIOSWebContext(EContextType contextType, boolean isUiAutomation) {
        super(contextType);
        mIsUiAutomation = isUiAutomation;
    }

    @Override
    protected String transform(String xpath) {
        return STXPathTransformers.transformIOS(mIsUiAutomation, true, xpath);
    }

    @Override
    protected STContext clone() {
        return new STIOSWebContext(mContextType, mIsUiAutomation);
    }
}
