// Stand-in for the AMap search SDK (com.amap.api.services.help): one input tip (a place name and where it is).
package com.amap.api.services.help;

import com.amap.api.services.core.LatLonPoint;

public class Tip {
    private final String name;
    private final String district;
    private final String address;
    private final String adcode;
    private final LatLonPoint point;

    public Tip(String name, String district, String address, String adcode, LatLonPoint point) {
        this.name = name;
        this.district = district;
        this.address = address;
        this.adcode = adcode;
        this.point = point;
    }

    public String getName() { return name; }
    public String getDistrict() { return district; }
    public String getAddress() { return address; }
    public String getAdcode() { return adcode; }
    public LatLonPoint getPoint() { return point; }

    @Override
    public String toString() {
        return "name:" + name + " district:" + district + " adcode:" + adcode;
    }
}
