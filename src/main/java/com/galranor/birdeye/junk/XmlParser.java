/*
 * Streams XML through a namespace-aware pull parser, keeping a stack of open tag names and
 * collecting trimmed, non-empty element text into one map keyed by tag or its substitute name. The
 * processor's controls supply the stack, trigger and mute tag sets and substitutions. The
 * processor is called at the start and end of each trigger tag with that map, which is shared
 * across the whole document. Any exception is logged and ends the parse.
 */
package com.galranor.birdeye.junk;

import android.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlParser {
    private static final String UTF_8 = "UTF-8";

    public void parse(InputStream inputStream, PullProcessor pullProcessor) {
        try {
            XmlParserControls controls = pullProcessor.getControls();
            //define all the parameters
            Stack<String> tagStack = controls.getTags();
            Set<String> triggers = controls.getTriggers();
            Set<String> mutes = controls.getMutes();
            Map<String,String> substitutions = controls.getSubs();

            String tag = null;
            Map<String,String> keyValues = new HashMap<>();

            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(inputStream, UTF_8);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT){

                switch (eventType){
                    case XmlPullParser.START_DOCUMENT: //Starting new document
                        break;
                    case XmlPullParser.START_TAG:
                        //Starting new tag
                        tag = parser.getName();
                        // Pushed before processStart, so the trigger tag is on top of the stack
                        // when the processor sees it.
                        tagStack.push(tag);
                        if(triggers.contains(tag)) {
                            pullProcessor.processStart(parser, keyValues, tagStack, substitutions);
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // Text counts only when the last tag event was the start of the innermost
                        // open element: in <a>x<b>y</b>z</a>, x and y are kept but z is skipped
                        // because tag is still b.
                        if(tag.equals(tagStack.peek()) && !mutes.contains(tag)) {
                            String text = parser.getText();
                            if (text == null) {
                                text = "";
                            }
                            text = text.trim();
                            if(!"".equals(text)) {
                                if(substitutions.containsKey(tag)) {
                                    // A repeated tag or substitute name overwrites the earlier
                                    // value.
                                    keyValues.put(substitutions.get(tag), text);
                                }
                                else {
                                    keyValues.put(tag, text);
                                }
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        //Closing current tag
                        tag = parser.getName();
                        if(triggers.contains(tag)) {
                            // processEnd runs before the pop, so the closing tag is still on top
                            // of the stack.
                            pullProcessor.processEnd(parser, keyValues, tagStack, substitutions);
                        }
                        tagStack.pop();
                } //end switch
                eventType = parser.next();

            } //end while

        } catch(Exception e){
            Log.e("XML", "", e);
        }

    }
}
