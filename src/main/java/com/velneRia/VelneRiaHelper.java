package com.velneRia;

import android.content.Context;
import android.text.TextUtils;

import com.activity.basic.lxApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppLog;
import unnamed.CoordinateUtils;
import unnamed.PrefUtils;

/**
 * The flight records: for each of the last MAX_RECORDS flights, the aircraft's last published
 * position, height and distance from home, so a lost drone can be found on the map. Records are
 * kept newest first in the app preferences.
 */
public class VelneRiaHelper {
    public static final String TAG = "VelneRiaHelper";
    public static final String RECORDS_KEY = "eFlyRecordsKey";
    public static final int MAX_RECORDS = 20;
    /** Shortest time between two published updates of one flight. */
    public static final long UPDATE_INTERVAL_MS = 1000;

    /**
     * One flight: startTime tells flights apart, time is when the values were last updated.
     * Distance and height are in metres, speed in m/s.
     */
    public static class AircraftState {
        public long startTime = 0;
        public long time = 0;
        public final CoordinateUtils.GeoPoint position = new CoordinateUtils.GeoPoint();
        public float height = 0;
        public float distance = 0;
        public float speed = 0;
        /** The phone's positions while the flight lasted, oldest first, each with its place name. */
        public final List<CoordinateUtils.GeoPoint> track = new ArrayList<>();
        public final List<String> trackNames = new ArrayList<>();

        public void reset() {
            startTime = 0;
            time = 0;
            position.set(0, 0);
            height = 0;
            distance = 0;
            speed = 0;
            track.clear();
            trackNames.clear();
        }

        public void addTrackPoint(double latitude, double longitude, String name) {
            track.add(new CoordinateUtils.GeoPoint(latitude, longitude));
            trackNames.add(name);
        }

        public void setStartTime(long startTime) {
            this.startTime = startTime;
        }

        public long getTime() {
            return time;
        }

        /**
         * Takes the latest telemetry. Returns true when it is worth publishing: the position is
         * known, something changed, and the last accepted update is at least UPDATE_INTERVAL_MS
         * old. Otherwise the values are left as they were.
         */
        public boolean update(Context context, double latitude, double longitude, float height, float distance, float speed) {
            long now = System.currentTimeMillis();
            CoordinateUtils.GeoPoint point = new CoordinateUtils.GeoPoint(latitude, longitude);
            if (point.isEmpty() || now - time < UPDATE_INTERVAL_MS) {
                return false;
            }
            if (latitude == position.latitude && longitude == position.longitude
                    && height == this.height && distance == this.distance) {
                return false;
            }
            position.set(latitude, longitude);
            this.height = height;
            this.distance = distance;
            this.speed = speed;
            time = now;
            return true;
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("start", startTime).put("time", time)
                    .put("lat", position.latitude).put("lon", position.longitude)
                    .put("height", height).put("distance", distance).put("speed", speed);
        }

        public static AircraftState fromJson(JSONObject o) {
            AircraftState state = new AircraftState();
            state.startTime = o.optLong("start");
            state.time = o.optLong("time");
            state.position.set(o.optDouble("lat"), o.optDouble("lon"));
            state.height = (float) o.optDouble("height");
            state.distance = (float) o.optDouble("distance");
            state.speed = (float) o.optDouble("speed");
            return state;
        }
    }

    private static VelneRiaHelper instance = null;

    /** Newest first; read from the preferences on first use. */
    public final List<AircraftState> records = new ArrayList<>();
    public boolean loaded = false;

    public static synchronized VelneRiaHelper getInstance() {
        if (instance == null) {
            instance = new VelneRiaHelper();
        }
        return instance;
    }

    /**
     * The list itself, so a flight published later shows in the list on screen once its adapter
     * is told (lxFlySetView does so each time the panel opens).
     */
    public synchronized List<AircraftState> getRecords() {
        load();
        return records;
    }

    /**
     * Stores a copy of the state: it replaces the newest record when that is the same flight
     * (same startTime), otherwise it becomes the newest record and the oldest beyond MAX_RECORDS
     * is dropped.
     */
    public synchronized void publish(AircraftState state) {
        load();
        AircraftState copy;
        try {
            copy = AircraftState.fromJson(state.toJson());
        } catch (JSONException e) {
            return;
        }
        if (!records.isEmpty() && records.get(0).startTime == state.startTime) {
            records.set(0, copy);
        } else {
            records.add(0, copy);
            while (records.size() > MAX_RECORDS) {
                records.remove(records.size() - 1);
            }
        }
        save();
    }

    public final void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        String text = (String) PrefUtils.get(lxApplication.getInstance(), RECORDS_KEY, "");
        if (TextUtils.isEmpty(text)) {
            return;
        }
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                records.add(AircraftState.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            AppLog.error(TAG, "bad flight records: %s", e.getMessage());
        }
    }

    public final void save() {
        JSONArray array = new JSONArray();
        try {
            for (AircraftState state : records) {
                array.put(state.toJson());
            }
        } catch (JSONException e) {
            return;
        }
        PrefUtils.put(lxApplication.getInstance(), RECORDS_KEY, array.toString());
    }
}
