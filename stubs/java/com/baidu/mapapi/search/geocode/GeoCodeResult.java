// Stand-in for the Baidu map search SDK (com.baidu.mapapi.search.geocode): a plain stand-in that
// reverse-geocodes through android.location.Geocoder.
package com.baidu.mapapi.search.geocode;

/** The result of an address-to-point search; this stand-in runs none. */
public class GeoCodeResult {
}
