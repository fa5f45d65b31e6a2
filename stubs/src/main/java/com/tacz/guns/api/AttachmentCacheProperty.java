// Stand-in for TaCZ's property cache of a gun: each GunProperty's value worked out from the gun's data and
// attachments, which AttachmentPropertyEvent listeners may replace.
package com.tacz.guns.api;

import java.util.HashMap;
import java.util.Map;

public class AttachmentCacheProperty {
    private final Map<GunProperty, Object> cache = new HashMap<>();

    public Object getCache(GunProperty property) {
        return cache.get(property);
    }

    public void setCache(GunProperty property, Object value) {
        cache.put(property, value);
    }
}
