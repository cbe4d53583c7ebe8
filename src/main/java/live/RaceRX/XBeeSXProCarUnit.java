/*
 * Drives a serial radio through jSerialComm by opening a port, attaching the caller's data
 * listener, and writing API frames that begin with 0x7E, carry a two-byte length and a payload,
 * and end with a checksum. Car data frames are assembled in the shared buff array, while local AT
 * requests get a fresh array per call. Both frame builders use calculateCheckSum and send through
 * writeToComport. setComPort and close swap or release the port, and a number of the interface's
 * configuration methods return constant values.
 */
package live.RaceRX;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XBeeSXProCarUnit implements ICarUnit
{
	private final RaceData raceData;
	private final String _xbeeSXProPortDescription = "RaceRX Crew Chief";
	/**
	 * Fixed at construction and reapplied whenever setComPort opens a new port.
	 */
	private final int  COM_BAUD ;

	InputStream inStream;
	OutputStream outStream;

	SerialPortDataListener normalModeListener;
	private SerialPort comPort;

	private static final Logger logger = LoggerFactory.getLogger(XBeeSXProCarUnit.class);

	public XBeeSXProCarUnit(RaceData rd, int baud, String selectedComPortName, SerialPortDataListener listener) 
	{
		this.normalModeListener = listener;
		this.raceData = rd;
		this.COM_BAUD = baud;

		// These header bytes are rewritten on every writeDataToCarRxBox call as well.
		buff[0] = (byte)(0x7E);
		buff[13] = (byte)(0xFF);
		buff[14] = (byte)(0xFE);
		buff[15] = (byte) 0x00;
		buff[16] = (byte) 0x80;

		if (selectedComPortName != null)
		{
			comPort = SerialPort.getCommPort(selectedComPortName);
		}
		else
		{
			// Without a port name, the ports are listed on stdout and index 0 is used.
			SerialPort[] comPorts = SerialPort.getCommPorts();
			if (comPorts.length >= 1)
			{
				for (int i = 0; i < comPorts.length; i++)
				{
					System.out.println(i + ": " + comPorts[i].getPortDescription() + " on " + comPorts[i].getDescriptivePortName());
				}

				if (comPorts.length >= 2)
				{
					logger.info("Multiple COM Ports Found! Using first one.");
				}
				comPort = comPorts[0];
			}
			else
			{
				logger.error("No Serial Ports Found!");
			}		
		}

		// If the port is missing or fails to open, the streams stay null and later writes end in
		// writeToComport's catch.
		if (comPort != null && comPort.openPort())
		{
			logger.info("Opening {} - {}", comPort.getSystemPortName(), comPort.getPortDescription());
			comPort.setBaudRate(COM_BAUD);
			comPort.addDataListener(normalModeListener);

			inStream = comPort.getInputStream();
			outStream = comPort.getOutputStream();
		}
		else 
		{
			logger.info("Failed to open port or comPort is null.");
		}
	}

	/**
	 * Leaves comPort null, so any write here only logs "No COM Port".
	 */
	public XBeeSXProCarUnit() 
	{
		raceData = null;
		COM_BAUD = 0;
	}

	@Override
	public boolean isCommandMode() 
	{
		return false;
	}

	/**
	 * Shared frame buffer; car data frames use indices 0 to 29.
	 */
	byte buff[] = new byte[256];
	private final long destAddr = 0xFFFFL;

	//TODO return boolean if succesful?
	@Override
	public void writeDataToCarRxBox(int sourceAddress, byte[] customData)
	{
		// Payloads that are not exactly 8 bytes are dropped without any signal to the caller.
		if (customData.length != 8) 
		{
			return;
		}

		buff[0] = (byte)(0x7E);
		buff[13] = (byte)(0xFF);
		buff[14] = (byte)(0xFE);
		buff[15] = (byte) 0x00;
		buff[16] = (byte) 0x80;

		// The 30 bytes are 3 header bytes, a 26-byte payload (type 0x10, id, 8 destination,
		// 0xFFFE, 0x00, 0x80, 4 source, 8 data) and a checksum at index 29.
		int ApiFrameLength = 30;
		int ApiLength = ApiFrameLength - 4;


		buff[1] = 0x00;
		buff[2] = (byte) (ApiLength & 0xFF);
		buff[3] = 0x10;
		buff[4] = 0x00;

		for (int i = 0; i < 8; i++)
		{
			// Big-endian: 0xFFFF fills buff[5..12] with 00 00 00 00 00 00 FF FF.
			buff[5+i] = (byte) ((destAddr >> (8*(7-i))) & 0xFF);
		}

		// Big-endian as well, so 0x01020304 becomes 01 02 03 04 in buff[17..20].
		buff[17] = (byte) ((sourceAddress >> 24) & 0xff);
		buff[18] = (byte) ((sourceAddress >> 16) & 0xff);
		buff[19] = (byte) ((sourceAddress >> 8) & 0xff);
		buff[20] = (byte) (sourceAddress & 0xff);

		System.arraycopy(customData, 0, buff, 21, 8);

		buff[ApiFrameLength-1] = calculateCheckSum(buff, ApiLength);

		writeToComport(buff,ApiFrameLength);

	}

	@Override
	public void writeLocalATRequest(byte frameType, byte[] AT_Cmd, byte frameId, byte[] cmdParameter)
	{
		// A null parameter array is treated as empty.
		int cmdParamLength = (cmdParameter != null) ? cmdParameter.length : 0;
		// frame type + frame id + command + parameters
		int payloadLength = 2 + AT_Cmd.length + cmdParamLength;
		// start delimiter + length (2 bytes) + payload + checksum
		int totalLength = 3 + payloadLength + 1;

		// For a 2-byte command with 1 parameter byte, payloadLength is 5 and totalLength is 9, so
		// the checksum lands at index 8.
		byte frame[] = new byte[totalLength];

		frame[0] = (byte)(0x7E);
		frame[1] = (byte) ((payloadLength >> 8) & 0xFF);
		frame[2] = (byte) (payloadLength & 0xFF);
		frame[3] = frameType;
		frame[4] = frameId;

		System.arraycopy(AT_Cmd, 0, frame, 5, AT_Cmd.length);

		if (cmdParamLength > 0)
		{
			System.arraycopy(cmdParameter, 0, frame, 5 + AT_Cmd.length, cmdParamLength);
		}

		int checksumIndex = 3 + payloadLength;
		frame[checksumIndex] = calculateCheckSum(frame, payloadLength);

		logger.trace("returned checksum = {}", String.format("%02X", frame[checksumIndex]));
		logger.trace("arrayLength = {}", totalLength);

		// The hex dump is built even when debug logging is off.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < totalLength; i++)
		{
			sb.append(String.format("%02X", frame[i])).append(" ");
		}
		logger.debug("Out going AT command = {}", sb);

		writeToComport(frame, totalLength);
	}

	@Override
	public void writeRemoteATRequest()
	{

	}

	/**
	 * Sums ApiLength bytes starting after the 3-byte header, with byte overflow wrapping modulo
	 * 256, then subtracts from 0xFF. For example, 08 01 4E 49 sums to 0xA0, which gives 0x5F.
	 */
	private byte calculateCheckSum(byte buff[], int ApiLength)
	{
		byte checkSum=0;
		for (int i=3; i < ApiLength+3; i++)
		{
			checkSum += buff[i];
		}

		return (byte) (0xff - checkSum);
	}

	/**
	 * Any failure, including a null comPort, is logged, and the caller gets no indication.
	 */
	private void writeToComport(byte buff[], int length)
	{
		try {
			comPort.writeBytes(buff, length);
		}
		catch (Exception e)
		{
			logger.error("No COM Port");
		}
	}

	/**
	 * Any old port is closed and loses its listener before the new one opens.
	 */
	@Override
	public boolean setComPort(String newComPortName) 
	{
		if (comPort != null)
		{
			comPort.closePort();
			comPort.removeDataListener();
		}

		comPort = SerialPort.getCommPort(newComPortName);

		logger.info("Opening {} - {}", comPort.getSystemPortName(), comPort.getPortDescription());
		// Short-circuit: if openPort fails, neither the baud rate nor the listener is applied, and
		// the result is false.
		return comPort.openPort()
				&& comPort.setBaudRate(COM_BAUD)
				&& comPort.addDataListener(normalModeListener);
	}

	@Override
	public SerialPort getSerialPort() 
	{
		return comPort;
	}

	@Override
	public void close()
	{
		if (comPort != null)
		{
			comPort.removeDataListener();
			comPort.closePort();
		}
	}

	@Override
	public boolean setRxDefaults()
	{
		return false;
	}

	@Override
	public String generateEncryptionKey()
	{
		Random random = new SecureRandom();
		StringBuilder hexString = new StringBuilder();

		// Each pass appends two lowercase hex digits, so 16 random bytes give exactly 32
		// characters.
		while (hexString.length() < 32)
		{
			// Generate a random integer between 0 and 255
			int randomNum = random.nextInt(256); // 0-255

			// Convert the integer to a hex string
			String hex = Integer.toHexString(randomNum);

			// Pad with leading zero if necessary (for single digit hex values)
			if (hex.length() < 2)
			{
				hex = "0" + hex;
			}

			hexString.append(hex);
		}

		// Trim to 32 characters in case we went over
		hexString.setLength(32);

		return hexString.toString();
	}

	@Override
	public boolean isRadioOn() 
	{
		return comPort != null && comPort.isOpen();
	}

	@Override
	public String getRadioVersion(RadioType radioType)
	{
		System.out.println("Not yet Implemented");
		return null;
	}

	@Override
	public String printAllSettings(RadioType radioType)
	{
		return "";
	}

	@Override
	public boolean saveToEEPROM(RadioType radioType) 
	{
		return false;
	}

	@Override
	public boolean resetToFactory(RadioType radioType) 
	{
		return false;
	}

	@Override
	public boolean setParameter(RadioType radioType, int pinParameter, int parameterDigital) 
	{
		return false;
	}

	@Override
	public void setEncryptionKey(RadioType radioType, String key) 
	{	
	}

	@Override
	public String getEncryptionKey(RadioType radioType) 
	{
		return "";
	}

	@Override
	public int getParameter(RadioType radioType, int regNumber) 
	{
		return 0;
	}

	@Override
	public boolean enterCmdMode() 
	{
		return false;
	}

	@Override
	public void exitCmdMode() 
	{
	}

	@Override
	public String getPortDescription() 
	{
		return _xbeeSXProPortDescription;
	}

	/**
	 * Only the live port changes; COM_BAUD keeps the constructor value for later setComPort calls.
	 * A null comPort throws here.
	 */
	public void setBaudRate(int BaudRate)
	{
		comPort.setBaudRate(BaudRate);
	}
}
