// Stand-in for the AMap SDK (not served): a route search result, named by OnRouteSearchListener.
package com.amap.api.services.route;

public class DriveRouteResult {
}
