/*
 * Hooks that XmlParser calls at the start and end of each trigger tag, passing its shared text
 * map, open-tag stack and substitutions; getControls supplies those settings.
 */
package com.galranor.birdeye.junk;

import java.util.Map;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;

public interface PullProcessor {
    void processStart(XmlPullParser parser, Map<String, String> map,
                      Stack<String> tagStack, Map<String, String> substitutions);
    void processEnd(XmlPullParser parser, Map<String, String> map,
                    Stack<String> tagStack, Map<String, String> substitutions);
    XmlParserControls getControls();
}
