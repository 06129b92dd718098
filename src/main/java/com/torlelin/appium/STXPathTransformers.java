/*
 * Rewrites XPath expressions with regular expressions. Every rewrite goes through mapGroup1, which
 * replaces group 1 of each match and keeps the text between matches. Class-name steps become
 * attribute predicates. iOS attributes are renamed, and script XPaths turn @text into text() and
 * @nodeName into a union of two local-name() forms.
 */
package com.torlelin.appium;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class STXPathTransformers {

	static interface STXPathTransformer {
		String transform(String xpath);
	}

	private static String mapGroup1(String xpath, Pattern pGroup1, Function<String, String> mapper) {
		Matcher m = pGroup1.matcher(xpath);
		List<String> matches = new ArrayList<>();
		List<Integer> ranges = new ArrayList<>();
		ranges.add(0);
		while (m.find()) {
			matches.add(m.group(1));
			ranges.add(m.start(1));
			ranges.add(m.end(1));
		}
		ranges.add(xpath.length());

		List<String> parts = new ArrayList<>();
		for (int i = 0; i < ranges.size() - 1; i += 2) {
			parts.add(xpath.substring(ranges.get(i), ranges.get(i + 1)));
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < matches.size(); i++) {
			sb.append(parts.get(i));
			sb.append(mapper.apply(matches.get(i)));
		}
		sb.append(parts.get(parts.size() - 1));
		return sb.toString();
	}

	static class STXPathClassNameTransformer implements STXPathTransformer {

		private final String mAttributeName;
		private final boolean mIsWeb;

		STXPathClassNameTransformer(boolean isWeb) {
			mIsWeb = isWeb;
			mAttributeName = mIsWeb ? "nodeName" : "class";
		}

		private String mapClassName(String classname) {
			// Axis steps stay literal.
			if ("..".equals(classname) || ".".equals(classname)) {
				return classname;
			}
			// A web name such as "div" becomes *[cmd:matches(@nodeName,'(?i)^div$')]. A native
			// name such as "TextView" becomes *[@class='TextView'].
			if (mIsWeb) {
				// Any other name is matched case-insensitively against nodeName.
				return String.format("*[cmd:matches(@%s,'(?i)^%s$')]", mAttributeName, classname);
			} else {
				return "*[@" + mAttributeName + "='" + classname + "']";
			}
		}

		@Override
		public String transform(String xpath) {
			Pattern pattern1 = Pattern.compile("\\/+([^\\/*]+?)(?=[\\[\\/])");
			Pattern pattern2 = Pattern.compile("\\/([^\\/'*\"]*?)$");
			xpath = mapGroup1(xpath, pattern1, exp -> mapClassName(exp));
			xpath = mapGroup1(xpath, pattern2, exp -> mapClassName(exp));
			return xpath;
		}
	}

	static class STXPathAttributesTransformer implements STXPathTransformer {

		private final String newName;
		Pattern pattern = null;

		STXPathAttributesTransformer(String originalName, String newName) {
			this.newName = newName;
			// Every occurrence of the attribute is renamed; a longer name starting with it is not.
			pattern = Pattern.compile(String.format("@(%s)\\b", originalName));
		}

		@Override
		public String transform(String xpath) {
			return mapGroup1(xpath, pattern, xp -> newName);
		}
	}

	private static final STXPathTransformer tIosValueToPlaceholder = new STXPathAttributesTransformer("value",
			"placeholder");
	private static final STXPathTransformer tIosNameToText = new STXPathAttributesTransformer("name", "text");
	private static final STXPathTransformer tIosVisibleToOnScreen = new STXPathAttributesTransformer("visible",
			"onScreen");

	public static String transformAndroid(boolean isWeb, String xpath) {
		return new STXPathClassNameTransformer(isWeb).transform(xpath);
	}

	/**
	 * UIAutomation paths get the class-name rewrite first. Native paths then rename name to text,
	 * value to placeholder, and type to class or XCElementType. visible becomes onScreen in every
	 * case.
	 */
	public static String transformIOS(boolean isUIAutomation, boolean isWeb, String xpath) {
		STXPathTransformer iosTypeToClass = new STXPathAttributesTransformer("type", (isUIAutomation ? "class" : "XCElementType"));
		if (isUIAutomation) {
			xpath = new STXPathClassNameTransformer(isWeb).transform(xpath);
		}

		if (!isWeb) {
			xpath = tIosNameToText.transform(xpath);
			xpath = tIosValueToPlaceholder.transform(xpath);
			xpath = iosTypeToClass.transform(xpath);
		}
		return tIosVisibleToOnScreen.transform(xpath);
	}

	static class STXScriptTextXpathTransformer implements STXPathTransformer {

		private final Pattern pattern = Pattern.compile("(@text)\\b");

		@Override
		public String transform(String xpath) {
			return mapGroup1(xpath, pattern, xp -> "text()");
		}
	}

	static class STXScriptNodeNameXpathTransformer implements STXPathTransformer {

		private final Pattern pattern = Pattern.compile("(@nodeName)\\b");

		@Override
		public String transform(String xpath) {
			String xpath1 = mapGroup1(xpath, pattern,
					xp -> "translate(" + "local-name(), 'abcdefghijklmnopqrstuvwxyz', 'ABCDEFGHIJKLMNOPQRSTUVWXYZ')");
			String xpath2 = mapGroup1(xpath, pattern, xp -> "local-name()");
			return xpath1 + " | " + xpath2;
		}
	}

	private static STXScriptTextXpathTransformer tScriptXpathText = new STXScriptTextXpathTransformer();
	private static STXScriptNodeNameXpathTransformer tScriptXpathNodeName = new STXScriptNodeNameXpathTransformer();

	public static String transformScriptXpath(String xpath) {
		xpath = tScriptXpathText.transform(xpath);
		return tScriptXpathNodeName.transform(xpath);

	}
}
