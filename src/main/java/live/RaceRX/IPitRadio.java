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
     * Two overloads exist: this one carries a text payload, and the other sends only a message id.
     */
    void sendPitToDriverMessage(byte currentCar, byte carNumber, String binaryMessage);

    void sendPitToDriverMessage(byte messageId, byte currentCar);

    void processNewCanPacket(int id, byte[] data);

    void clearAllCanIds();

    void setRadioComPort(String portComboBox);

    boolean isCarRadioConnected();
    boolean isCCRadioConnected();

    void sendLocalATCmd(byte command1, byte[] command2, byte command3, byte[] key);
}
