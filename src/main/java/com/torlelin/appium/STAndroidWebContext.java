/*
 * Turns test locators into web page searches: most kinds become xpaths over node attributes, css
 * passes through under the name "css", and accessibility ids are not supported. The xpath
 * transform sits in its own method so the iOS web context can replace it while sharing every other
 * rule.
 */
package com.torlelin.appium;

/**
 * The web context: page nodes carry nodeName, id, name, class and text, and css selects too.
 */
class STAndroidWebContext extends STContext {

    STAndroidWebContext(EContextType contextType) {
        super(contextType);
    }

    protected String transform(String xpath) {
        return STXPathTransformers.transformAndroid(true, xpath);
    }

    @Override
    public STSeeTestBy translate(STAppiumBy appiumBy) {
        String v = appiumBy.value;
        switch (appiumBy.kind) {
            case XPATH:
                return STSeeTestBy.xpath(transform(v));
            case ID:
                return byAttribute("id", v);
            case NAME:
                return byAttribute("name", v);
            case CLASS_NAME:
                // Padding both sides with spaces matches whole class tokens: " btn primary "
                // contains " primary ", but a value of "prim" finds nothing.
                return STSeeTestBy.xpath(".//*[contains(concat(' ', @class, ' '), ' " + v + " ')]");
            case TAG_NAME:
                // The anchored (?i) pattern matches whole tag names regardless of case, so "DIV"
                // finds nodeName "div".
                return STSeeTestBy.xpath(".//*[cmd:matches(@nodeName,'(?i)^" + v + "$')]");
            case LINK_TEXT:
                // Link text must equal the anchor's text; the partial form below only has to
                // contain it.
                return STSeeTestBy.xpath(".//a[@text='" + v + "']");
            case PARTIAL_LINK_TEXT:
                return STSeeTestBy.xpath(".//a[contains(@text,'" + v + "')]");
            case CSS:
                return new STSeeTestBy("css", v);
            default:
                STExceptions.throwMethodNotSupportedException();
                return null;
        }
    }

    @Override
    public STSeeTestPropertyName translate(STAppiumPropertyName appiumName) {
        return rename(appiumName);
    }

    @Override
    public STSeeTestPropertyName getTagName() {
        return NODE_NAME_PROPERTY;
    }

    @Override
    protected STContext clone() {
        return new STAndroidWebContext(mContextType);
    }
}
