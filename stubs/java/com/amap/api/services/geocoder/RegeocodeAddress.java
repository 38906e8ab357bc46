// Stand-in for the AMap search SDK (com.amap.api.services.geocoder): the address parts and nearby POIs
// of a point.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

public class RegeocodeAddress {
    private String province = "";
    private String city = "";
    private String district = "";
    private String township = "";
    private String neighborhood = "";
    private String building = "";
    private String formatAddress = "";
    private List<PoiItem> pois;

    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getDistrict() { return district; }
    public void setDistrict(String district) { this.district = district; }
    public String getTownship() { return township; }
    public void setTownship(String township) { this.township = township; }
    public String getNeighborhood() { return neighborhood; }
    public void setNeighborhood(String neighborhood) { this.neighborhood = neighborhood; }
    public String getBuilding() { return building; }
    public void setBuilding(String building) { this.building = building; }
    public String getFormatAddress() { return formatAddress; }
    public void setFormatAddress(String formatAddress) { this.formatAddress = formatAddress; }
    public List<PoiItem> getPois() { return pois; }
    public void setPois(List<PoiItem> pois) { this.pois = pois; }
}
