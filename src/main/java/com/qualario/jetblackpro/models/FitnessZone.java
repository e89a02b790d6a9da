/*
 * Holds one training zone: its name, prefix, detail text and type, set at construction, plus the
 * bands a calculation writes later. The bands are kept both as display strings and as numeric
 * bounds. The strings feed screens and email text, while the float bounds are what range lookups
 * compare against.
 */
package com.qualario.jetblackpro.models;

public class FitnessZone {
    /**
     * Constants run in order from the lowest band to the highest.
     */
    public enum TypeFitnessZone {
        FITNESS_TEST_ZONE_RECOVERY,
        FITNESS_TEST_ZONE_AEROBIC,
        FITNESS_TEST_ZONE_TEMPO,
        FITNESS_TEST_ZONE_AEROBIC_THRESHOLD,
        FITNESS_TEST_ZONE_V02,
        FITNESS_TEST_ZONE_VV02
    }

    private String name;
    private String pre;
    private String detail;
    /**
     * Display text for the band, or a placeholder such as "---"; null until set.
     */
    private String watts;
    private String hr;
    /**
     * Numeric bounds stay 0 until set, so an untouched zone covers only the value 0.
     */
    private float wattsFrom;
    private float wattsTo;
    private float heartRateFrom;
    private float heartRateTo;
    private TypeFitnessZone type;

    public FitnessZone(String name, String pre, String detail, TypeFitnessZone type) {
        this.name = name;
        this.pre = pre;
        this.detail = detail;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPre() {
        return pre;
    }

    public void setPre(String pre) {
        this.pre = pre;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public String getWatts() {
        return watts;
    }

    public void setWatts(String watts) {
        this.watts = watts;
    }

    public String getHr() {
        return hr;
    }

    public void setHr(String hr) {
        this.hr = hr;
    }

    public float getWattsFrom() {
        return wattsFrom;
    }

    public void setWattsFrom(float wattsFrom) {
        this.wattsFrom = wattsFrom;
    }

    public float getWattsTo() {
        return wattsTo;
    }

    public void setWattsTo(float wattsTo) {
        this.wattsTo = wattsTo;
    }

    public float getHeartRateFrom() {
        return heartRateFrom;
    }

    public void setHeartRateFrom(float heartRateFrom) {
        this.heartRateFrom = heartRateFrom;
    }

    public float getHeartRateTo() {
        return heartRateTo;
    }

    public void setHeartRateTo(float heartRateTo) {
        this.heartRateTo = heartRateTo;
    }

    public TypeFitnessZone getType() {
        return type;
    }

    public void setType(TypeFitnessZone type) {
        this.type = type;
    }
}
