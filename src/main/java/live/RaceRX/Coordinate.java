package live.RaceRX;

/**
 * A GPS position in decimal degrees. Longitude comes first in the constructor, as it does in the
 * map files and in every caller.
 */
public class Coordinate {
    public double longitude;
    public double latitude;

    public Coordinate() {
    }

    public Coordinate(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
