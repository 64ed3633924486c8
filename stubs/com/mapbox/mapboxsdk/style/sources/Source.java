// Stand-in for com.mapbox.mapboxsdk.style.sources.Source (Mapbox Maps SDK 9.2.1, not served here).
package com.mapbox.mapboxsdk.style.sources;

public abstract class Source {
    private final String id;

    Source(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
