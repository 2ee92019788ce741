/*
 * Collects request query parameters as string pairs in a HashMap through chained setters, each of
 * which returns the same builder. Dates are rendered with one fixed Joda pattern, enums by their
 * constant name and numbers through String.valueOf; build hands back the map itself.
 */
package com.veldevan.portalapiclient;

import com.veldevan.portalapiclient.models.DateRangeSpan;
import com.veldevan.portalapiclient.models.ScoreInterval;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Package-private class for building request url query parameters
 */
class QueryParamsBuilder
{
    /**
     * Keys are unique, so setting the same parameter twice keeps the last value, and HashMap gives
     * no iteration order, so readers of the map do not see the call order.
     */
    private Map<String, String> mParamsMap;

    QueryParamsBuilder()
    {
        mParamsMap = new HashMap<>();
    }

    QueryParamsBuilder userId(int userId)
    {
        mParamsMap.put("userId", String.valueOf(userId));

        return this;
    }

    QueryParamsBuilder policyVehicleUnitId(String policyVehicleUnitId)
    {
        mParamsMap.put("policyVehicleUnitId", policyVehicleUnitId);
        return this;
    }

    QueryParamsBuilder pvu(String pvu){
        mParamsMap.put("pvu", pvu);

        return this;
    }

    QueryParamsBuilder subscription(String subscription){
        mParamsMap.put("subscription", subscription);

        return this;
    }

    QueryParamsBuilder startDate(DateTime startDate){
        // The pattern's Z prints the zone offset without a colon, like +0100, and a null DateTime
        // throws a NullPointerException here, as it does in the other single-date setters.
        mParamsMap.put("startDate", startDate.toString("yyyy-MM-dd'T'HH:mm:ssZ"));

        return this;
    }

    QueryParamsBuilder endDate(DateTime endDate){
        mParamsMap.put("endDate", endDate.toString("yyyy-MM-dd'T'HH:mm:ssZ"));

        return this;
    }

    QueryParamsBuilder dateRange(DateTime beginDate, DateTime endDate){
        // Shares the endDate key with endDate(), so whichever of the two is called last wins,
        // while the start goes under beginDate rather than startDate.
        mParamsMap.put("beginDate", beginDate.toString("yyyy-MM-dd'T'HH:mm:ssZ"));
        mParamsMap.put("endDate", endDate.toString("yyyy-MM-dd'T'HH:mm:ssZ"));

        return this;
    }

    QueryParamsBuilder sortKeyDateRange(DateTime startDate, DateTime endDate)
    {
        // Unlike the other date setters, null bounds are skipped, so either end may be left open.
        if (startDate != null)
        {
            mParamsMap.put("start", startDate.toString("yyyy-MM-dd'T'HH:mm:ssZ"));
        }

        if (endDate != null)
        {
            mParamsMap.put("end", endDate.toString("yyyy-MM-dd'T'HH:mm:ssZ"));
        }

        return this;
    }

    QueryParamsBuilder clientDateTime(DateTime dateTime)
    {
        mParamsMap.put("clientDateTime", dateTime.toString("yyyy-MM-dd'T'HH:mm:ssZ"));
        return this;
    }

    QueryParamsBuilder clientDateTimeNow()
    {
        // Uses the device clock and default zone at the moment this method is called.
        mParamsMap.put("clientDateTime", DateTime.now().toString("yyyy-MM-dd'T'HH:mm:ssZ"));
        return this;
    }

    QueryParamsBuilder span(DateRangeSpan span)
    {
        mParamsMap.put("span", span.name());
        return this;
    }

    QueryParamsBuilder interval(ScoreInterval interval)
    {
        mParamsMap.put("interval", interval.name());
        return this;
    }

    QueryParamsBuilder includeAvg(boolean include)
    {
        // A false flag adds nothing rather than "false", so the parameter is simply absent.
        if(include)
        {
            mParamsMap.put("includeAvg", "true");
        }
        return this;
    }

    QueryParamsBuilder setRoute(boolean route)
    {
        if(route)
        {
            mParamsMap.put("route", "true");
        }
        return this;
    }

    QueryParamsBuilder latLong(double latitude, double longitude)
    {
        mParamsMap.put("latitude", String.valueOf(latitude));
        mParamsMap.put("longitude", String.valueOf(longitude));

        return this;
    }

    QueryParamsBuilder serviceJobId(int serviceJobId){
        mParamsMap.put("serviceJobId", String.valueOf(serviceJobId));

        return this;
    }

    QueryParamsBuilder workshopId(int workshopId){

        mParamsMap.put("workshopId", String.valueOf(workshopId));

        return this;
    }

    QueryParamsBuilder addPagingParameters(){
        mParamsMap.put("pageIndex","0");

        mParamsMap.put("pageSize", "0");

        return this;
    }

    Map<String, String> build()
    {
        // Returns the live map, not a copy, so setters called after build still change it.
        return mParamsMap;
    }


}
