package app.radio;

import java.util.ArrayList;

/**
 * The radio stations of the app definition, in the order they were added.
 */
public class RadioStationList extends ArrayList<RadioStationEntry> {

    /**
     * The station with the given id, added when there is none yet.
     */
    public RadioStationEntry getStation(String id) {
        for (RadioStationEntry station : this) {
            if (station.getId().equals(id)) {
                return station;
            }
        }
        // A missed lookup adds the station, so each id is listed once and keeps the place of its
        // first lookup.
        RadioStationEntry station = new RadioStationEntry(id);
        add(station);
        return station;
    }
}
