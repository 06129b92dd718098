/*
 * Maps each locator kind a test may use onto an Android native search. Xpaths go through the
 * Android transform, and ids, accessibility ids and names become attribute searches. Class and tag
 * names both search the class property. Any other kind, such as css or link text, ends in
 * UnsupportedCommandException.
 */
package com.torlelin.appium;

/**
 * Android's native contexts: nodes carry class, id, text and contentDescription.
 */
class STAndroidNativeContext extends STContext {

    STAndroidNativeContext(EContextType contextType) {
        super(contextType);
    }

    /**
     * An id such as "com.app:id/login" is searched as its bare part "login".
     */
    @Override
    public STSeeTestBy translate(STAppiumBy appiumBy) {
        switch (appiumBy.kind) {
            case XPATH:
                return STSeeTestBy.xpath(STXPathTransformers.transformAndroid(false, appiumBy.value));
            case ID:
                // The prefix up to ":id/" is dropped only when it holds no slash, so
                // "com.app:id/login" becomes "login" and a bare "login" is left as is.
                return byAttribute("id", appiumBy.value.replaceFirst("^[^/]*:id/", ""));
            case ACCESSIBILITY_ID:
                return byAttribute("contentDescription", appiumBy.value);
            case NAME:
                return byAttribute("text", appiumBy.value);
            case CLASS_NAME:
            case TAG_NAME:
                return byAttribute(CLASS_PROPERTY.name, appiumBy.value);
            default:
                // The call always throws; the return only satisfies the compiler.
                STExceptions.throwMethodNotSupportedException();
                return null;
        }
    }

    @Override
    public STSeeTestPropertyName translate(STAppiumPropertyName appiumName) {
        return rename(appiumName, "className", "class", "resourceId", "id", "displayed", "onScreen");
    }

    @Override
    public STSeeTestPropertyName getTagName() {
        return CLASS_PROPERTY;
    }

    @Override
    protected STContext clone() {
        return new STAndroidNativeContext(mContextType);
    }
}
