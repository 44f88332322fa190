package com.dratalia.inspections.weex.Component;

import java.text.NumberFormat;

public class NearCarInfo {

    public String carId;
    public double lng;
    public double lat;
    public String imei;
    public float voltage;

    public String getCarId() {
        return carId;
    }
    public double getLng(){
        return lng;
    }
    public double getLat(){
        return lat;
    }
    public String getImei(){
        return imei;
    }

    /**
     * The output always has exactly one decimal. The percent format multiplies by 100, which undoes
     * the division: voltage 85 gives "85.0%", with locale-dependent symbols.
     */
    public String getVoltage() {
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMaximumFractionDigits(1);//设置百分比小数位数，这里为1位

        numberFormat.setMinimumFractionDigits(1);
        return numberFormat.format(voltage / 100);
    }

}
