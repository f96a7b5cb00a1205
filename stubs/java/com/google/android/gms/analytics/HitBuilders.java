// Stand-in for Google Analytics' HitBuilders: builds the parameters of an event hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Collects only an event's category and action, plus the event type.
 */
public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> params = new HashMap<>();

        public EventBuilder setCategory(String category) {
            params.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            params.put("&ea", action);
            return this;
        }

        public Map<String, String> build() {
            params.put("&t", "event");
            return new HashMap<>(params);
        }
    }
}
