/*
 * A process-wide singleton maps each course category to a lesson index. setCurrentIndex writes it
 * and getLessonIndex reads it back, and both are synchronized, so callers on different threads
 * share one consistent map. It also exposes two private flags through read-only accessors:
 * isActive, isRestricted and isPagingDisabled all return the same field.
 */
package com.elrotro.mgarden.utils.classcache;

import com.elrotro.mgarden.utils.classcache.ClassManager.CourseCategory;

import java.util.HashMap;

/**
 * Remembers the lesson last opened in each course (the map marks it) and holds the store-review
 * restrictions, which no platform of this app turns on.
 */
public class ClassOrderManager {
    private static final ClassOrderManager instance = new ClassOrderManager();
    private final HashMap<CourseCategory, Integer> currentIndex = new HashMap<CourseCategory, Integer>();
    private boolean restricted;
    private boolean testLogin;

    public static ClassOrderManager getInstance() {
        return instance;
    }

    public synchronized void setCurrentIndex(CourseCategory category, int index) {
        currentIndex.put(category, index);
    }

    /**
     * A course that was never set yields 0, the first index, instead of null. Setting a course
     * again replaces its index: set(MA, 4) then set(MA, 2) reads back 2.
     */
    public synchronized int getLessonIndex(CourseCategory category) {
        Integer index = currentIndex.get(category);
        return index == null ? 0 : index;
    }

    public boolean isActive() {
        return restricted;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isPagingDisabled() {
        return restricted;
    }

    public boolean isTestLoginEnabled() {
        return testLogin;
    }
}
