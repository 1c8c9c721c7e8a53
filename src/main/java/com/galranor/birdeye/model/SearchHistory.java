/*
 * Keeps one process-wide list of search strings, seeded with an empty entry, plus a cursor. append
 * skips blank strings and repeats of the last entry, and otherwise moves the cursor to the end.
 * latest jumps to the end, and back walks toward the start.
 */
package com.galranor.birdeye.model;

import com.galranor.birdeye.util.MessageException;

import java.util.ArrayList;
import java.util.List;

public class SearchHistory {
	private static SearchHistory singleton = null;
	private int index;
	private List<String> searches;
	
	private SearchHistory() {
		this.index = 0;
		this.searches = new ArrayList<String>();
		this.searches.add("");
	}

    public synchronized static SearchHistory getInstance() {
        if (singleton == null) {
            singleton = new SearchHistory();
        }
        return singleton;
    }
	
    public String back() {
    	if (this.index < 1) {
    		throw new MessageException("No earlier searches in history.", null);
    	} else {
    		// Returns the entry at the cursor, then steps back. With ["", "a", "b"] and cursor 2,
    		// back gives "b", then "a", then throws.
    		return this.searches.get(this.index--);
    	}
    }
	public String latest() {
    	this.index = this.searches.size() - 1;
    	return this.searches.get(this.index);
	}
    public void append(String s) {
    	if (s == null || s.trim().length() <= 0)
    		return;
    	if (! s.equals(this.searches.get(this.searches.size()-1))) { 
    		this.searches.add(s);
    		this.index = this.searches.size() - 1;
    	}
    }
}
