/*
 * Models where commands run: a native context, with or without instrumentation, or a web context,
 * each mapped to the Appium and SeeTest names it goes by. Static factories build the Android or
 * iOS subclass for a given type. The byAttribute and rename helpers build SeeTest locators and
 * property names for those subclasses. Callers read the type through getType, the name getters,
 * isNative and isInstrumented, and subclasses must provide clone.
 */
package com.torlelin.appium;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

abstract class STContext implements IDictionary {

    /**
     * Each type carries the name reported to Appium, the SeeTest name (both native types share
     * "NATIVE") and the aliases accepted when parsing a context name.
     */
    protected enum EContextType {
        NATIVE_NON_INSTRUMENTED("NATIVE_APP", "NATIVE", Arrays.asList("NATIVE_APP", "NATIVE", "NATIVE_APP_NON_INSTRUMENTED")),
        NATIVE_INSTRUMENTED    ("NATIVE_APP_INSTRUMENTED", "NATIVE", Arrays.asList("NATIVE_APP_INSTRUMENTED")),
        WEB                    ("WEBVIEW_1", "WEB", Arrays.asList("WEBVIEW_1", "WEB", "CHROMIUM"));

        private final String			mAppiumName;
        private final String			mSeetestName;
        private final List<String> 		mAliases;

        EContextType(String appiumName, String seetestName, List<String> aliases) {
            mAppiumName = appiumName;
            mSeetestName = seetestName;
            mAliases = aliases;
        }

        public boolean hasAlias(String name) {
            // Null or blank names never match; others are trimmed and uppercased first, so "
            // webview_1 " matches WEB.
            return StringUtils.isBlank(name) ? false : mAliases.contains(name.toUpperCase().trim());
        }

        public String getAppiumName() {
            return mAppiumName;
        }

        public String getSeetestName() {
            return mSeetestName;
        }

        public static Optional<EContextType> fromString(String alias) {
            // Checks types in declaration order and returns the first alias match, or empty when
            // none matches, as for null.
            return Arrays.stream(EContextType.values()).filter(e -> e.hasAlias(alias)).findFirst();
        }
    }

    protected static final STSeeTestPropertyName
            XC_ELEMENT_TYPE_PROPERTY = STAttributes.stName("XCElementType"),
            NODE_NAME_PROPERTY       = STAttributes.stName("nodeName"),
            CLASS_PROPERTY           = STAttributes.stName("class");

    /**
     * The constructor overwrites this initializer with whatever type it is given; the factories
     * below always pass a non-null one.
     */
    protected EContextType mContextType = EContextType.NATIVE_NON_INSTRUMENTED;

    public String getAppiumName() {
        return mContextType.getAppiumName();
    }

    public String getSeetestName() {
        return mContextType.getSeetestName();
    }

    public boolean isNative() {
        return mContextType == EContextType.NATIVE_INSTRUMENTED ||
               mContextType == EContextType.NATIVE_NON_INSTRUMENTED;
    }

    public boolean isInstrumented() {
        return mContextType == EContextType.NATIVE_INSTRUMENTED;
    }

    STContext(EContextType contextType) {
        mContextType = contextType;
    }

    public EContextType getType() {
        return mContextType;
    }

    static STContext newAndroidNativeNonInstrumentedContext() {
        return new STAndroidNativeContext(EContextType.NATIVE_NON_INSTRUMENTED);
    }

    static STContext newAndroidNativeInstrumentedContext() {
        return new STAndroidNativeContext(EContextType.NATIVE_INSTRUMENTED);
    }

    static STContext newAndroidWebContext() {
        return new STAndroidWebContext(EContextType.WEB);
    }

    static STContext newIOSNativeNonInstrumentedContext(boolean isUiAutomation) {
        return new STIOSNativeContext(EContextType.NATIVE_NON_INSTRUMENTED, isUiAutomation);
    }

    static STContext newIOSNativeInstrumentedContext(boolean isUiAutomation) {
        return new STIOSNativeContext(EContextType.NATIVE_INSTRUMENTED, isUiAutomation);
    }

    static STContext newIOSWebContext(boolean isUiAutomation) {
        return new STIOSWebContext(EContextType.WEB, isUiAutomation);
    }

    /**
     * An xpath of the nodes under the searched one whose attribute equals the value.
     */
    static STSeeTestBy byAttribute(String attribute, String value) {
        return STSeeTestBy.xpath(".//*[@" + attribute + "='" + value + "']");
    }

    /**
     * Renames an attribute by the given from/to pairs; a name not among them stays as it is.
     */
    static STSeeTestPropertyName rename(STAppiumPropertyName appiumName, String... fromTo) {
        // Walks the array in pairs and stops at the first from-name equal to the attribute's name;
        // a trailing unpaired entry is never read. Example: name "id" with ("id", "resource-id")
        // yields "resource-id".
        for (int i = 0; i + 1 < fromTo.length; i += 2) {
            if (fromTo[i].equals(appiumName.name))
                return STAttributes.stName(fromTo[i + 1]);
        }
        return STAttributes.stName(appiumName.name);
    }

    @Override
    protected abstract STContext clone();

}
