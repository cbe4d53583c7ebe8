/*
 * Bridges the pit computer to the car's telemetry radio over a serial port. A serial listener
 * rebuilds 15-byte frames from the port, checks their checksum, pulls out a CAN ID and eight data
 * bytes, and passes them to processNewCanPacket. Frames on CAN ID 701 are pit-radio commands
 * (filter lists and periodic status) handled here; every other frame goes to the race data CAN
 * decoder and, on a new GPS fix, to distance and track-marker updates. Outgoing commands are
 * eight-byte payloads written to ID 701 through the car unit. A one-second timer and the status
 * frames share lastStatusTime to judge the car link, and a port disconnect starts a background
 * retry of the configured port.
 */
package live.RaceRX;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortMessageListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RFD900PitRadio implements IPitRadio {

	private final int pitRadioCanIdCmd = 701;
	private final byte CAN_FILTER_INFO = 0x02;
	private final byte PITRADIO_STATUS = 0x0A;
	private final byte MSG_FOR_DRIVER = 0x0;
	private final byte CAN_FILTER_ADD = 0x1;
	private final byte CAN_FILTER_GET_ALL = 0x2;
	private final byte CAN_FILTER_CLEAR = 0x3;
	/**
	 * Replaced by a fresh instance on each getFilters call; CAN_FILTER_INFO replies then fill it
	 * and call notifyAll on it once the announced count is reached.
	 */
	public CanFilters RFD900CanFilters = new CanFilters();
	ICarUnit carRadio;
	RaceData raceData;
	private long onTimeCounter = 0;
	/**
	 * Time of the last status frame. Starting it 3501 ms in the past makes the car radio count as
	 * lost until the first status arrives. It is volatile because the timer thread and the serial
	 * event thread both use it.
	 */
	private volatile long lastStatusTime = System.currentTimeMillis()-3501L;
	private volatile boolean isCarRadioConnected = false;
	private boolean isCCRadioConnected = false;
	private final Timer connectionCheckTimer;
	private final String selectedComPort;
	private final long reconnectInterval = 2000;

	public RFD900PitRadio(RaceData raceData, int comBaud, String selectedComPort, String radioType, RaceData.DATAMODE dataMode) {
		this.selectedComPort = selectedComPort;
		this.raceData = raceData;
		// The listener is handed over before carRadio is assigned, so serialEvent ignores events
		// while carRadio is still null.
		this.carRadio = CarUnitFactory.getRadioInstance(dataMode, radioType, raceData, comBaud, this.selectedComPort, new  radioMessageListener());
		this.isCCRadioConnected = carRadio.isRadioOn();
		this.isCarRadioConnected = false;
		connectionCheckTimer = new Timer(true);
		connectionCheckTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				long currentTime = System.currentTimeMillis();
				// Example: a last status at 10000 ms and a check at 13600 ms gives a 3600 ms gap,
				// over 3500, so the link is marked down. The loss is logged only on the first
				// check that finds it, while the flag is still true.
				if ((currentTime - lastStatusTime) > 3500L  && raceData.dataModeType == RaceData.DATAMODE.PRODUCTION){
					if (isCarRadioConnected) {
						String readableTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(currentTime));
						System.out.println("RFD900PitRadio connection Lost at: " + readableTime);
					}
					isCarRadioConnected = false;
				}else{
					// Outside PRODUCTION mode this branch always runs, so the car radio reads as
					// connected there.
					isCarRadioConnected = true;
				}
			}
		}, 0, 1000);
	}

	@Override
	public void sendLocalATCmd(byte frameType, byte[] AT_Cmd, byte frameID, byte[] cmdParameter) {
	}

	@Override
	public CanFilters getPitRadioFilters() {
		return RFD900CanFilters;
	}

	@Override
	public void getFilters() {
		// A fresh set starts the collection over; the replies come back through handlePitRadioCmd.
		RFD900CanFilters = new CanFilters();
		byte[] data = new byte[8];
		data[0] = CAN_FILTER_INFO;
		data[7] = (byte) 0;
		data[6] = (byte) 0;
		data[5] = (byte) 0;
		data[4] = (byte) 0;
		data[3] = (byte) 0;
		data[2] = (byte) 0;
		data[1] = (byte) 0;
		this.carRadio.writeDataToCarRxBox(pitRadioCanIdCmd, data);
		this.carRadio.writeDataToCarRxBox(pitRadioCanIdCmd, data);
	}

	@Override
	public void setRadioComPort(String comPort) {
		isCCRadioConnected = carRadio.setComPort(comPort);
	}

	@Override
	public void close() {
		carRadio.close();
		carRadio.close();
		connectionCheckTimer.cancel();
	}

	@Override
	public ICarUnit getCarRadio() {
		return carRadio;
	}

	@Override
	public void sendPitToDriverMessage(byte ccMessage1, byte ccMessage2, String textToDisplay) {
		byte[] data = new byte[8];
		data[0] = this.MSG_FOR_DRIVER;
		data[1] = ccMessage1;
		data[2] = ccMessage2;
		data[7] = (byte) 0;
		data[6] = (byte) 0;
		data[5] = (byte) 0;
		data[4] = (byte) 0;
		data[3] = (byte) 0;
		// Only the first four characters fit, in bytes 3 to 6, each cast to its low byte. For
		// example, "PIT STOP" sends 'P','I','T',' ', and "OK" leaves bytes 5 and 6 at zero.
		if(!textToDisplay.isEmpty()){
			for (int i = 0; i < 4; i++) {
				if(textToDisplay.length() > i){
					data[i+3] = (byte) textToDisplay.charAt(i);
				}
			}
		}
		this.carRadio.writeDataToCarRxBox(pitRadioCanIdCmd,data);
	}

	@Override
	public void sendPitToDriverMessage(byte ccMessage1, byte ccMessage2) {
		sendPitToDriverMessage(ccMessage1, ccMessage2, "");
	}

	@Override
	public void processNewCanPacket(int canID, byte[] data) {
		// Outside PRODUCTION mode every incoming frame is dropped here.
		if (raceData.dataModeType == RaceData.DATAMODE.PRODUCTION) {
			if (canID == pitRadioCanIdCmd) {
				handlePitRadioCmd(data);
			} else {
				long timeStamp = System.currentTimeMillis();
				raceData.canProtocol.processCanData(canID, data, timeStamp);
				// A new GPS fix advances the distance at the same timestamp the decoder used, then
				// checks track markers.
				if (raceData.canProtocol.isNewGPS()) {
					raceData.addGpsDistance(timeStamp);
					raceData.track.checkMarkerEvents();
				}
			}
		}
	}

	private void handlePitRadioCmd(byte[] data) {

		switch (data[0]) {
			case CAN_FILTER_INFO:
				System.out.print("RX Box receiving new filter ID: ");
			// -1 marks a set that has not seen a reply yet; the first reply clears the list and
			// takes the total from byte 1.
			if (RFD900CanFilters.totalFilterCount == -1) {
				RFD900CanFilters.canList.clear();
				RFD900CanFilters.totalFilterCount = data[1];
			} else {
				if (RFD900CanFilters.totalFilterCount != data[1]) {
					System.out.println("This shouldnt happen.");
				}
			}
			// Bytes 3 to 6 hold the ID big-endian; for example, 00 00 02 BD gives 701.
			int id = ((data[3] & 0xFF) << 24) | (
					         (data[4] & 0xFF) << 16) | (
					         (data[5] & 0xFF) << 8) | (
					         (data[6] & 0xFF));
			if (!RFD900CanFilters.recievedAllFilters) {
				// Byte 2 is the zero-based index of this filter, so 1 is added for the log.
				System.out.println(id + " which is " + (data[2] + 1) + " of " + data[1]);
				RFD900CanFilters.canList.add(id);
			} else {
				System.out.println(id + " Received too many CAN IDS");
			}
			// When the list reaches the announced total, the set is checked against the decoder's
			// known IDs and waiters are woken; notifyAll needs the lock held on the same object.
			if (RFD900CanFilters.canList.size() >= RFD900CanFilters.totalFilterCount) {
				synchronized (RFD900CanFilters) {
					CanFilters.inSyncWithPitRadio(raceData.canProtocol.getCanIDFormatMap(), RFD900CanFilters);
					RFD900CanFilters.recievedAllFilters = true;
					RFD900CanFilters.notifyAll();
				}
			}
				break;

			case PITRADIO_STATUS:
				// Status layout: bytes 1 and 2 form a big-endian on-time counter, byte 6 is the
				// driver status and byte 7 is the radio's filter count.
				int driverStatus = data[6];
				int filterCount = data[7];
				onTimeCounter = (((data[1]) & 0xFF) << 8
						                 | ((data[2]) & 0xFF));
				if(raceData.dataMap.containsKey(RaceData.DataField.DriverMSG)){
					raceData.dataMap.get(RaceData.DataField.DriverMSG).addData(driverStatus,System.currentTimeMillis());
				}
				// A radio reporting zero filters is sent every ID the decoder knows, one frame per
				// ID.
				if (filterCount == 0) {
					setAllCanIds();
				}
				long currentTime = System.currentTimeMillis();
				// A gap over 3500 ms since the previous status means the link had been counted
				// lost, so the recovery and its length in seconds are logged.
				if ((currentTime - lastStatusTime) > 3500L) {
					String readableTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(currentTime));
					System.out.println("RFD900PitRadio connection Restored at: " + readableTime + " Was disconnected: " + ((currentTime - lastStatusTime)/1000.0) + " seconds.");
				}
				isCarRadioConnected = true;
				lastStatusTime = currentTime;
				break;
			default:
				break;
		}
	}

	@Override
	public boolean isCarRadioConnected() {
		return this.isCarRadioConnected;
	}

	@Override
	public boolean isCCRadioConnected() {
		return this.isCCRadioConnected;
	}

	@Override
	public void clearAllCanIds() {
		byte[] data = new byte[8];
		data[0] = CAN_FILTER_CLEAR;
		data[7] = (byte) 0;
		data[6] = (byte) 0;
		data[5] = (byte) 0;
		data[4] = (byte) 0;
		data[3] = (byte) 0;
		data[2] = (byte) 0;
		data[1] = (byte) 0;
		this.carRadio.writeDataToCarRxBox(pitRadioCanIdCmd, data);
	}

	private void setAllCanIds() {
		raceData.canProtocol.getCanIDFormatMap().keySet().forEach(canId -> {
			byte[] data = new byte[8];
			data[0] = CAN_FILTER_ADD;
			// Here the ID sits in bytes 1 to 4, big-endian; for example, 0x12345678 becomes 12 34
			// 56 78.
			data[1] = (byte) (canId >> 24);
			data[2] = (byte) (canId >> 16);
			data[3] = (byte) (canId >> 8);
			data[4] = (byte) (canId & 0x000000FF);
			data[7] = (byte) 0;
			data[6] = (byte) 0;
			data[5] = (byte) 0;
			this.carRadio.writeDataToCarRxBox(pitRadioCanIdCmd, data);
		});
	}

	private void reconnect() {
		// Each call starts its own thread, so repeated disconnect events can run several retry
		// loops at once.
		new Thread(() -> {
			System.out.println("Attempting to reconnect...");
			boolean reconnected = false;
			// The retry loop keeps going until setComPort succeeds. An interrupt, or a port that is
			// not there yet (getCommPort throws), only logs and then retries; it does not end the
			// thread.
			while (!reconnected) {
				try {
					Thread.sleep(this.reconnectInterval);
					isCCRadioConnected = carRadio.setComPort(selectedComPort);
					if (isCCRadioConnected) {
						System.out.println("Reconnected to the port.");
						reconnected = true;
					} else {
						System.out.println("Reconnection attempt failed.  Will attempt to reconnect again in "+this.reconnectInterval/1000+" seconds.");
					}
				} catch (InterruptedException | RuntimeException e) {
					System.out.println("Exception during reconnection attempt: " + e.getMessage());
				}
			}
		}).start();
	}

	private final class  radioMessageListener implements SerialPortMessageListener{

		private final byte[] lastPartialMsg = new byte[15];
		boolean partialMessage = false;
		int lastPartialMsgSize = 0;

		@Override
		public int getListeningEvents() {
			return SerialPort.LISTENING_EVENT_DATA_RECEIVED | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
		}

		@Override
		public byte[] getMessageDelimiter() {
			// With delimiterIndicatesEndOfMessage false, jSerialComm treats FF FE as the start of
			// a message. A frame is FF FE, then the CAN ID in bytes 2 to 5, data in bytes 6 to 13,
			// and a checksum in byte 14.
			return new byte[]{(byte) 0xFF, (byte) 0xFE};
		}

		@Override
		public boolean delimiterIndicatesEndOfMessage() {
			return false;
		}

		@Override
		public void serialEvent(SerialPortEvent event) {
			// The listener starts inside the factory, before carRadio is assigned
			if (carRadio == null) return;

			// A disconnect event carries no data, so nothing of it is parsed.
			if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) { // Port lost: mark both radios down and start reconnecting
				isCarRadioConnected = false;
				isCCRadioConnected = false;
				System.out.println("Port disconnected at "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis())));
				reconnect();
				return;
			}
			byte checkSum = (byte)0x00;
			boolean formatCorrect = false;
			byte[] delimitedMessage = event.getReceivedData();
			byte[] validMessage = new byte[15];
			// A short chunk is joined to the stored one only if the two make exactly 15 bytes, for
			// example 9 + 6; otherwise it replaces the stored chunk. Chunks longer than 15 bytes
			// are dropped.
			if (delimitedMessage.length < 15) {
				if ((lastPartialMsgSize + delimitedMessage.length) == 15 && partialMessage) {
					System.arraycopy(lastPartialMsg, 0, validMessage, 0, lastPartialMsgSize);
					System.arraycopy(delimitedMessage, 0, validMessage, lastPartialMsgSize, delimitedMessage.length);
					partialMessage = false;
					formatCorrect = true;
				} else  {
					System.arraycopy(delimitedMessage, 0, lastPartialMsg, 0, delimitedMessage.length);
					lastPartialMsgSize = delimitedMessage.length;
					partialMessage = true;
				}
			}
			else if (delimitedMessage.length == 15) { // a full message arrived in one event
				validMessage = delimitedMessage;
				partialMessage = false;
				formatCorrect = true;
			}

			if (formatCorrect) {
				// The checksum is 0xFF minus the low byte of the sum of bytes 0 to 13. For
				// example, a sum of 0x3A5 keeps 0xA5, so byte 14 must be 0x5A.
				for (byte b : validMessage) {
					checkSum += b;
				}
				checkSum -= validMessage[validMessage.length-1]; // exclude the checksum byte itself
				checkSum = (byte) (0xFF - checkSum);
				if (checkSum == validMessage[validMessage.length-1]) {
					int canID = 0;
					for (int i = 2;i<6; i++) { // bytes that indicate the CAN ID
						canID = (canID << 8) | (validMessage[i] & 0xff);
					}
					byte[] data = new byte[8];
					for (int i = 0;i<8;i++) {
						data[i] = (byte)(validMessage[i+6] & 0xff);
					}
					// for troubleshooting print the machine generated CAN ID's
					if (canID == 0){
						System.out.println("Data RX: "+canID+
								" Data: "+data[0]+
								" "+data[1]+
								" "+data[2]+
								" "+data[3]+
								" "+data[4]+
								" "+data[5]+
								" "+data[6]+
								" "+data[7]
								+" CS:"+checkSum
						);
					}
					// Verified frames take the same path as any other CAN packet, so ID 701 still
					// reaches handlePitRadioCmd.
					processNewCanPacket(canID,data);

				} else {
					System.out.println("Invalid CAN Message RX");
				}
			}
		}
	}
}
