package com.valtaria.trackers.models;

import java.util.List;

/**
 * Gson models of the TrainingPeaks replies and requests, with the fields Trainingpeaks reads and
 * writes, named as the JSON names them.
 */
public class ModelsTrainingpeaks {

    //oauth/token
    public static class Oauth {
        public String access_token;
        public String error;
    }

    //users/v3/user
    public static class Usuario {
        public User user;
    }

    public static class User {
        public String userId;
    }

    //fitness/v1/athletes/{id}/workouts, totalTime in hours
    public static class ActividadTrainingpeaks {
        public Long workoutId;
        public String startTime;
        public String workoutDay;
        public String title;
        public String description;
        public Integer workoutTypeValueId;
        public Integer publicSettingValue;
        public Double calories;
        public Double totalTime;
        public Double distance;
        public Integer heartRateAverage;
        public Integer heartRateMaximum;
    }

    //fitness/v1/athletes/{id}/workouts/{workoutId}/detaildata
    public static class DatosActividadTrainingpeaks {
        public FlatSamples flatSamples;
        public TotalStats totalStats;
    }

    public static class FlatSamples {
        public List<Channel> channels;
    }

    public static class Channel {
        public String name;
        public List<Double> samples;
    }

    //elapsedTime in milliseconds
    public static class TotalStats {
        public Double calories;
        public Double distance;
        public Double elapsedTime;
        public Integer averageHeartRate;
        public Integer maximumHeartRate;
        public Double maximumSpeed;
    }

    //metrics/athletes/{id}/timedmetrics
    public static class PesoTrainingpeaks {
        public Long id;
        public long athleteId;
        public String timeStamp;
        public List<Detail> details;
    }

    //type 9 weight (kg), 2 fat %, 56 water %, 57 muscle (kg), 12 comment, 14 BMI, 16 BMR
    public static class Detail {
        public int type;
        public String value;

        public Detail(int type, String value) {
            this.type = type;
            this.value = value;
        }
    }
}
