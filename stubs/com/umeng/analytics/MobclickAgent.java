// Stand-in for the Umeng analytics SDK (MobclickAgent; not served by any registry): nothing is sent
// anywhere. Events, page starts and reported errors are kept in memory, in order, for a caller or a test
// to read back: getEvents(), getPages(), getErrors().
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobclickAgent {
    /** One recorded onEvent call. */
    public static final class Event {
        public final String id;
        public final Map<String, String> params;

        Event(String id, Map<String, String> params) {
            this.id = id;
            this.params = params;
        }

        @Override
        public String toString() {
            return id + params;
        }
    }

    private static final List<Event> events = new ArrayList<Event>();
    private static final List<String> pages = new ArrayList<String>();
    private static final List<Throwable> errors = new ArrayList<Throwable>();

    public static void setDebugMode(boolean debug) {
    }

    public static void onEvent(Context context, String eventId) {
        record(eventId, new HashMap<String, String>());
    }

    public static void onEvent(Context context, String eventId, Map<String, String> params) {
        record(eventId, params == null ? new HashMap<String, String>() : new HashMap<String, String>(params));
    }

    public static synchronized void onPageStart(String page) {
        pages.add(page);
    }

    public static void onPageEnd(String page) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static synchronized void reportError(Context context, Throwable error) {
        errors.add(error);
    }

    private static synchronized void record(String eventId, Map<String, String> params) {
        events.add(new Event(eventId, Collections.unmodifiableMap(params)));
    }

    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(events);
    }

    public static synchronized List<String> getPages() {
        return new ArrayList<String>(pages);
    }

    public static synchronized List<Throwable> getErrors() {
        return new ArrayList<Throwable>(errors);
    }
}
