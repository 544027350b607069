// Stand-in for the Baidu location SDK's com.baidu.location.BDLocation: one fix as LocationClient gives it.
package com.baidu.location;

public class BDLocation {
    /** From the GPS provider. */
    public static final int TypeGpsLocation = 61;
    /** No fix to be had: no enabled provider holds a location. */
    public static final int TypeCriteriaException = 62;
    /** From the network provider while the device has no connection. */
    public static final int TypeOffLineLocation = 66;
    /** From the network provider. */
    public static final int TypeNetWorkLocation = 161;

    int locType = TypeCriteriaException;
    double latitude = Double.MIN_VALUE;
    double longitude = Double.MIN_VALUE;
    String addrStr, country, province, city, district, street, streetNumber;

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getCountry() {
        return country;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public String getStreetNumber() {
        return streetNumber;
    }
}
