// Stand-in for the koala analytics module's event: a name, an optional label and parameters.
package com.koala.analytics.module;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsEvent {
    public final String name;
    public final String label;
    public final Map<String, String> params;

    AnalyticsEvent(String name, String label, Map<String, String> params) {
        this.name = name;
        this.label = label;
        this.params = params;
    }

    @Override
    public String toString() {
        return name + (label == null ? "" : "[" + label + "]") + " " + params;
    }

    public static final class Builder {
        private String name;
        private String label;
        private final Map<String, String> params = new HashMap<>();

        public Builder setEventName(String name) {
            this.name = name;
            return this;
        }

        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        public Builder setParams(Map<String, String> params) {
            if (params != null) this.params.putAll(params);
            return this;
        }

        public AnalyticsEvent build() {
            return new AnalyticsEvent(name, label, new HashMap<>(params));
        }
    }
}
