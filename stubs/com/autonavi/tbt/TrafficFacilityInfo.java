// Stand-in for the AMap SDK (not served): a navigation model type, named by AMapNaviListener.
package com.autonavi.tbt;

public class TrafficFacilityInfo {
}
