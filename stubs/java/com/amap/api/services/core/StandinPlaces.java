// Stand-in for the AMap search service's place data (com.amap.api.services): there is no AMap server
// here, so geocoding, reverse geocoding, POI search and input tips of the search stand-in (and the
// address of a location fix) are computed from this table of places. The table is the built-in rows
// below plus, when the system property "amap.standin.places" names a file, that file's rows (UTF-8,
// one place a line, fields separated by '|' in the order of the built-in rows).
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class StandinPlaces {
    /** How far from a place a point still takes that place's province, city and district. */
    public static final double ADMIN_RANGE_METERS = 50000;

    // name|type|lat|lng|province|city|district|township|street|streetNum|cityCode|adCode
    private static final String[] BUILT_IN = {
            "三坊七巷|风景名胜|26.0838|119.2965|福建省|福州市|鼓楼区|南街街道|南后街|1号|0591|350102",
            "西湖公园|风景名胜|26.0927|119.2889|福建省|福州市|鼓楼区|鼓西街道|湖滨路|70号|0591|350102",
            "五一广场|风景名胜|26.0780|119.3040|福建省|福州市|鼓楼区|东街街道|五一北路|1号|0591|350102",
            "东街口|交通地名|26.0870|119.3030|福建省|福州市|鼓楼区|东街街道|东街|88号|0591|350102",
            "温泉大酒店|住宿服务|26.0890|119.3110|福建省|福州市|鼓楼区|温泉街道|五四路|218号|0591|350102",
            "福州火车站|火车站|26.1134|119.3197|福建省|福州市|晋安区|王庄街道|华林路|502号|0591|350111",
            "鼓山|自然地名|26.0560|119.3870|福建省|福州市|晋安区|鼓山镇|鼓山路|1号|0591|350111",
            "台江码头|港口码头|26.0560|119.3060|福建省|福州市|台江区|上海街道|江滨中大道|8号|0591|350103",
            "金融街万达广场|商务住宅|26.0420|119.3290|福建省|福州市|仓山区|金山街道|浦上大道|272号|0591|350104",
            "福州南站|火车站|25.9847|119.3918|福建省|福州市|仓山区|城门镇|南站路|1号|0591|350104",
            "福州长乐国际机场|飞机场|25.9350|119.6630|福建省|福州市|长乐区|漳港街道|机场路|1号|0591|350112",
            "天安门|风景名胜|39.9087|116.3975|北京市|北京市|东城区|东华门街道|长安街|1号|010|110101",
            "北京站|火车站|39.9030|116.4270|北京市|北京市|东城区|建国门街道|毛家湾胡同|13号|010|110101",
            "人民广场|风景名胜|31.2323|121.4752|上海市|上海市|黄浦区|南京东路街道|人民大道|120号|021|310101",
            "上海虹桥国际机场|飞机场|31.1979|121.3363|上海市|上海市|长宁区|新泾镇|虹桥路|2550号|021|310105",
    };

    public static final class Place {
        public final String name, type, province, city, district, township, street, streetNum, cityCode, adCode;
        public final double latitude, longitude;

        Place(String[] f) {
            name = f[0]; type = f[1];
            latitude = Double.parseDouble(f[2]); longitude = Double.parseDouble(f[3]);
            province = f[4]; city = f[5]; district = f[6]; township = f[7];
            street = f[8]; streetNum = f[9]; cityCode = f[10]; adCode = f[11];
        }

        public LatLonPoint point() {
            return new LatLonPoint(latitude, longitude);
        }

        public String address() {
            return street + streetNum;
        }

        /** True when the city name, city code or area code given matches this place (empty matches all). */
        public boolean inCity(String c) {
            return c == null || c.isEmpty() || city.startsWith(c) || c.startsWith(city) || cityCode.equals(c) || adCode.equals(c);
        }

        public PoiItem toPoiItem(double fromLat, double fromLng) {
            PoiItem item = new PoiItem(adCode + "-" + name, point(), name, address());
            item.setProvinceName(province);
            item.setCityName(city);
            item.setAdName(district);
            item.setTypeDes(type);
            item.setDistance((int) Math.round(distance(fromLat, fromLng, latitude, longitude)));
            return item;
        }
    }

    private static List<Place> places;

    private StandinPlaces() {
    }

    public static synchronized List<Place> all() {
        if (places == null) {
            List<Place> list = new ArrayList<>();
            for (String row : BUILT_IN) {
                list.add(new Place(row.split("\\|", -1)));
            }
            String file = System.getProperty("amap.standin.places");
            if (file != null && !file.isEmpty()) {
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        String[] f = line.split("\\|", -1);
                        if (f.length >= 12 && !line.startsWith("#")) {
                            list.add(new Place(f));
                        }
                    }
                } catch (Exception e) {
                    // an unreadable file adds no places
                }
            }
            places = Collections.unmodifiableList(list);
        }
        return places;
    }

    /** Great-circle (haversine) distance in metres. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The places within radius metres of the point, nearest first. */
    public static List<Place> within(double lat, double lng, double radius) {
        List<Place> result = new ArrayList<>();
        for (Place p : all()) {
            if (distance(lat, lng, p.latitude, p.longitude) <= radius) {
                result.add(p);
            }
        }
        Collections.sort(result, (a, b) -> Double.compare(distance(lat, lng, a.latitude, a.longitude), distance(lat, lng, b.latitude, b.longitude)));
        return result;
    }

    /** The nearest place within radius metres, or null. */
    public static Place nearest(double lat, double lng, double radius) {
        List<Place> list = within(lat, lng, radius);
        return list.isEmpty() ? null : list.get(0);
    }
}
