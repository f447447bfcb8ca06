// Stand-in for the Baidu map SDK (com.baidu.mapapi): a plain stand-in of a map renderer; no tiles are drawn.
package com.baidu.mapapi.map;

/** What BaiduMap.addOverlay takes; markers are the only overlay here. */
public abstract class OverlayOptions {
}
