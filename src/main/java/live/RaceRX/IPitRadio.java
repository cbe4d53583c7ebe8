package live.RaceRX;

/**
 * Pit-side radio that filters CAN traffic and sends messages from the pit to a driver's car.
 */
public interface IPitRadio {
    CanFilters getPitRadioFilters();
    void getFilters();
    void close();
    ICarUnit getCarRadio();
    /**
     * Two overloads exist: this one carries a text payload, and the other sends only the message bytes.
     */
    void sendPitToDriverMessage(byte ccMessage1, byte ccMessage2, String textToDisplay);

    void sendPitToDriverMessage(byte ccMessage1, byte ccMessage2);

    void processNewCanPacket(int id, byte[] data);

    void clearAllCanIds();

    void setRadioComPort(String comPort);

    boolean isCarRadioConnected();
    boolean isCCRadioConnected();

    void sendLocalATCmd(byte frameType, byte[] atCommand, byte frameId, byte[] cmdParameter);
}
