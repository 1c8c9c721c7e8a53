/*
 * Holds the mutable state one XML parse shares: trigger tag names, a stack of open tags, muted tag
 * names and a rename map. The getters hand out the live collections, so callers change this state
 * in place.
 */
package com.galranor.birdeye.junk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * What XmlParser works with: the trigger tags that call the processor, the stack of open tags,
 * the tags whose text is dropped, and the tag renames.
 */
public class XmlParserControls {
    private Set<String> triggers = new HashSet<>();
    private Stack<String> tags = new Stack<>();
    private Set<String> mutes = new HashSet<>();
    private Map<String, String> subs = new HashMap<>();

    public Set<String> getTriggers() {
        return triggers;
    }

    public Stack<String> getTags() {
        return tags;
    }

    public Set<String> getMutes() {
        return mutes;
    }

    public Map<String, String> getSubs() {
        return subs;
    }
}
