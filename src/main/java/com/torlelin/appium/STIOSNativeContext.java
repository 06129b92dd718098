/*
 * Translates locators and attribute names for iOS native screens, where the tag property depends
 * on the automation: class under UIAutomation, XCElementType otherwise. Class and tag name
 * searches, and the renamed "type" attribute, follow whatever getTagName returns.
 */
package com.torlelin.appium;

/**
 * iOS's native contexts: nodes carry XCElementType (class under UIAutomation), text, placeholder
 * and accessibilityIdentifier.
 */
class STIOSNativeContext extends STContext {

    private final boolean mIsUiAutomation;

    STIOSNativeContext(EContextType contextType, boolean isUiAutomation) {
        super(contextType);
        mIsUiAutomation = isUiAutomation;
    }

    @Override
    public STSeeTestBy translate(STAppiumBy appiumBy) {
        switch (appiumBy.kind) {
            case XPATH:
                return STSeeTestBy.xpath(STXPathTransformers.transformIOS(mIsUiAutomation, false, appiumBy.value));
            case ID:
            // Both kinds search accessibilityIdentifier, so By.id and an accessibility id with the
            // same value find the same nodes.
            case ACCESSIBILITY_ID:
                return byAttribute("accessibilityIdentifier", appiumBy.value);
            case NAME:
                return byAttribute("text", appiumBy.value);
            case CLASS_NAME:
            case TAG_NAME:
                return byAttribute(getTagName().name, appiumBy.value);
            default:
                STExceptions.throwMethodNotSupportedException();
                return null;
        }
    }

    @Override
    public STSeeTestPropertyName translate(STAppiumPropertyName appiumName) {
        return rename(appiumName, "name", "text", "value", "placeholder", "type", getTagName().name,
                "visible", "onScreen");
    }

    @Override
    public STSeeTestPropertyName getTagName() {
        return mIsUiAutomation ? CLASS_PROPERTY : XC_ELEMENT_TYPE_PROPERTY;
    }

    @Override
    protected STContext clone() {
        // The copy keeps the automation flag, so its tag property and xpath transform stay those
        // of the original.
        return new STIOSNativeContext(mContextType, mIsUiAutomation);
    }
}
