// Stand-in for the AMap SDK (not served): a navigation model type, named by AMapNaviListener.
package com.amap.api.navi.model;

public class AMapNaviCross {
}
