// Stand-in for the AMap SDK (not served): a geocoding (address to point) result; none is searched.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
