// Stand-in for Kochava's AttributionUpdateListener: told when the install attribution is known.
package com.kochava.base;

public interface AttributionUpdateListener {
    void onAttributionUpdated(String attribution);
}
