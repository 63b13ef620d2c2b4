/*
 * Accepts file names that end with a given suffix, ignoring case. The suffix is lowercased once in
 * the constructor and each name before the test, so ".JPG" matches "photo.jpg".
 */
package com.melmevik.Serko.core;

import java.io.File;
import java.io.FilenameFilter;

public class SuffixFileFilter implements FilenameFilter {
	 
    private String suffix;
 
    public SuffixFileFilter(String suffix) {
    	this.suffix = suffix.toLowerCase();
    }
 
    @Override
    public boolean accept(File dir, String name) {
        if (name.toLowerCase().endsWith(this.suffix)) {
            return true;
        }
        return false;
    }
}
