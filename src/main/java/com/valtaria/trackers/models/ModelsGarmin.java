/*
 * Data holders that mirror the JSON objects in Garmin Connect's activity list, activity details,
 * splits, activity summary, upload and latest-weight replies, with one class per JSON object and
 * nested objects held as fields. They carry no logic, so a field whose name differs from the JSON
 * key is never filled and keeps its default value.
 */
package com.valtaria.trackers.models;

import java.util.List;

/**
 * Gson models of the Garmin Connect replies, with the fields Garmin reads, named as the JSON
 * names them.
 */
public class ModelsGarmin {

    //activitylist-service/activities
    public static class JsonGarmin {
        public String error;
        public List<Activity> activityList;
    }

    public static class Activity {
        public String activityId;
        public String activityName;
        public String description;
        public String startTimeGMT;
        /**
         * activityType and privacy both arrive as objects holding a typeKey string, so they share
         * the TypeKey class.
         */
        public TypeKey activityType;
        public TypeKey privacy;
        /**
         * These are primitive doubles, so a reply without one of these keys leaves the field at 0,
         * not null.
         */
        public double calories;
        public double duration;
        public double distance;
        public double averageHR;
        public double maxHR;
    }

    public static class TypeKey {
        public String typeKey;
    }

    //activity-service/activity/{id}/details
    public static class Details {
        public List<MetricDescriptor> metricDescriptors;
        public List<ActivityDetailMetric> activityDetailMetrics;
    }

    public static class MetricDescriptor {
        public String key;
        /**
         * Integer rather than int, so a descriptor without an index reads as null.
         */
        public Integer metricsIndex;
    }

    public static class ActivityDetailMetric {
        public List<Double> metrics;
    }

    //activity-service/activity/{id}/splits
    public static class Splits {
        public List<LapDto> lapDTOs;
    }

    public static class LapDto {
        /**
         * Every lap value is a wrapper, so a missing key stays null and can be told apart from a
         * real 0.
         */
        public String startTimeGMT;
        public Double elapsedDuration;
        public Double duration;
        public Double distance;
        public Double calories;
        public Double averageHR;
        public Double maxHR;
        public Double averageSpeed;
        public Double maxSpeed;
        public Double averageCadence;
        public Double maxCadence;
        public Double averageBikeCadence;
        public Double maxBikeCadence;
        public Double averagePower;
        public Double maxPower;
    }

    //activity-service/activity/{id}
    public static class ActivityDownloaded {
        public SummaryDTO summaryDTO;
    }

    public static class SummaryDTO {
        public Double movingDuration;
    }

    //upload-service/upload
    public static class SubidaArchivo {
        public DetailedImportResult detailedImportResult;
    }

    public static class DetailedImportResult {
        public List<Success> successes;
    }

    public static class Success {
        public String internalId;
    }

    //weight-service/weight/latest, weight and masses in grams
    public static class PesoGarmin {
        public long timestampGMT;
        /**
         * weight is primitive and reads as 0 when absent, while the body-composition values below
         * stay null when absent.
         */
        public double weight;
        public Double bodyFat;
        public Double bodyWater;
        public Double muscleMass;
        public Double boneMass;
        public Double bmi;
    }
}
