/*
 * Stand-in for the map SDK's BusRouteOverlay (a map renderer, not rebuilt here): it only lets the
 * app's code compile and run; there is no map to zoom.
 */
package com.amap.api.maps.overlay;

public class BusRouteOverlay {
	public void zoomToSpan() {
	}
}
