/*
 * Bridges a serial port to the rest of the program: connect opens the named port at 115200 baud, 8
 * data bits, no parity, 1 stop bit, and registers a listener whose callback passes each chunk of
 * available bytes to processReceivedBytes. That method splits the mixed stream into binary UBX
 * frames, forwarded whole to the controller, and newline-terminated NMEA sentences; GGA sentences
 * also update the cached position, fix quality and last sentence that the getters return. Status
 * text goes to the onStatusChange consumer and sentences to onDataReceived, while writeLog appends
 * to a file only between startLogging and stopLogging. Parser state lives in fields, so a frame or
 * sentence split across two chunks is completed on a later call.
 */
package jp.evdarix.kabuto.orbisnet;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

public class BluetoothSerialService {
    /**
     * Receives UBX frames and NMEA text; every forward checks it for null, so parsing still runs
     * when no controller is set.
     */
    private MlrtkController controller;
    private SerialPort comPort;
    private String comPortName;
    private boolean connected = false;
    private Consumer<String> onStatusChange;
    private Consumer<String> onDataReceived;

    /**
     * Holds the sentence being assembled; while empty no '$' has been seen, so bytes outside a
     * sentence are dropped.
     */
    private StringBuilder nmeaBuffer = new StringBuilder();
    private ByteArrayOutputStream ubxBuffer = new ByteArrayOutputStream();
    /**
     * Stays true from the frame header until the full declared length has arrived, across listener
     * calls.
     */
    private boolean inUbxMessage = false;

    private FileWriter logWriter;
    private boolean logging = false;
    private File currentLogFile;
    private InputStream mmInStream;

    /**
     * Last GGA sentence with CRLF appended, null until the first one arrives.
     */
    private String lastReceivedGga = null;
    /**
     * Decimal degrees, metres and fix quality from the latest GGA; 0.0 and 0 until one is parsed.
     */
    private double currentLatitude = 0.0;
    private double currentLongitude = 0.0;
    private double currentEllipsoidHeight = 0.0;
    private int currentFixQuality = 0;

    public void setController(MlrtkController controller) {
        this.controller = controller;
    }

    public void setComPortName(String portName) {
        this.comPortName = portName;
    }

    public String getComPortName() {
        return comPortName;
    }

    public void setOnStatusChange(Consumer<String> listener) {
        this.onStatusChange = listener;
    }

    public void setOnDataReceived(Consumer<String> listener) {
        this.onDataReceived = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isLogging() {
        return logging;
    }

    public String getLastReceivedGga() {
        return lastReceivedGga;
    }

    public double getCurrentLatitude() {
        return currentLatitude;
    }

    public double getCurrentLongitude() {
        return currentLongitude;
    }

    public double getCurrentEllipsoidHeight() {
        return currentEllipsoidHeight;
    }

    public int getCurrentFixQuality() {
        return currentFixQuality;
    }

    /**
     * System names of the ports jSerialComm currently reports, in its order; an empty array when
     * none are found.
     */
    public String[] getAvailableComPorts() {
        SerialPort[] ports = SerialPort.getCommPorts();
        String[] portNames = new String[ports.length];
        for (int i = 0; i < ports.length; i++) {
            portNames[i] = ports[i].getSystemPortName();
        }
        return portNames;
    }

    /**
     * Blocks on mmInStream in 1024-byte reads and hands each filled slice to the controller rather
     * than to this class's own parser; the loop ends only when a read throws IOException.
     */
    private void readLoop() {
        byte[] buffer = new byte[1024];
        int bytes;
        while (true) {
            try {
                bytes = mmInStream.read(buffer);
                byte[] receivedBytes = Arrays.copyOf(buffer, bytes);
                if (controller != null) {
                    controller.processReceivedBytes(receivedBytes);
                }
            } catch (IOException e) {
                break;
            }
        }
    }

    /**
     * An unset or empty port name fails before any port object is created.
     */
    public boolean connect() {
        if (comPortName == null || comPortName.isEmpty()) {
            notifyStatus("COMポートが選択されていません。");
            return false;
        }

        comPort = SerialPort.getCommPort(comPortName);
        comPort.setBaudRate(115200);
        comPort.setNumDataBits(8);
        comPort.setNumStopBits(1);
        comPort.setParity(SerialPort.NO_PARITY);
        comPort.setFlowControl(SerialPort.FLOW_CONTROL_DISABLED);

        // connected and the Connected status are set before the listener is attached, so parsing
        // starts only after openPort succeeded.
        if (comPort.openPort()) {
            connected = true;
            notifyStatus("Connected");

            // データ受信イベントリスナーの設定
            comPort.removeDataListener();
            // The earlier listener is removed first so a reconnect does not keep one from a
            // previous connection.
            comPort.addDataListener(new SerialPortDataListener() {
                @Override
                public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_AVAILABLE; }
                @Override
                public void serialEvent(SerialPortEvent event) {
                    if (event.getEventType() == SerialPort.LISTENING_EVENT_DATA_AVAILABLE) {
                        // Reads exactly the bytes the port reports as buffered, so each event
                        // yields one chunk that may end mid-frame or mid-sentence.
                        int numRead = comPort.bytesAvailable();
                        if (numRead > 0) {
                            byte[] readBuffer = new byte[numRead];
                            comPort.readBytes(readBuffer, readBuffer.length);
                            processReceivedBytes(readBuffer);
                        }
                    }
                }
            });
            return true;
        } else {
            connected = false;
            notifyStatus("Connection Failed");
            System.err.println("COMポート " + comPortName + " への接続に失敗しました。");
            return false;
        }
    }

    /**
     * Does nothing if the port was never opened or is already closed; otherwise the listener is
     * removed before the port closes.
     */
    public void disconnect() {
        if (comPort != null && comPort.isOpen()) {
            comPort.removeDataListener(); // イベントリスナーを削除
            comPort.closePort();
            connected = false;
            notifyStatus("Disconnected");
        }
    }

    /**
     * Writes and flushes on the caller's thread; an unopened port raises IOException rather than
     * dropping the data.
     */
    public void write(byte[] data) throws IOException {
        if (comPort != null && comPort.isOpen()) {
            OutputStream out = comPort.getOutputStream();
            out.write(data);
            out.flush();
        } else {
            throw new IOException("Serial port is not open.");
        }
    }

    private void processReceivedBytes(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            byte b = data[i];

            // A frame starts only when 0xB5 is directly followed by 0x62 in the same chunk and no
            // frame is in progress; a lone 0xB5 at the end of a chunk falls through to the NMEA
            // branch.
            if ((b & 0xFF) == 0xB5 && !inUbxMessage && i + 1 < data.length && (data[i + 1] & 0xFF) == 0x62) {
                inUbxMessage = true;
                ubxBuffer.reset();
                ubxBuffer.write(b);
            } else if (inUbxMessage) {
                ubxBuffer.write(b);
                // Bytes 4 and 5 are the little-endian payload length, readable once 8 bytes are
                // present; total = 6 header bytes + payload + 2 checksum bytes. Example: length
                // bytes 0x1C 0x00 give 28, so the frame completes at 36 bytes.
                if (ubxBuffer.size() >= 8) {
                    byte[] ubxBytes = ubxBuffer.toByteArray();
                    int len = (ubxBytes[4] & 0xFF) | ((ubxBytes[5] & 0xFF) << 8);
                    int expectedTotalLength = 6 + len + 2;
                    if (ubxBuffer.size() >= expectedTotalLength) {
                        byte[] completeUbxMessage = Arrays.copyOf(ubxBytes, expectedTotalLength);
                        if (controller != null) {
                            controller.onUbxDataReceived(completeUbxMessage);
                        }
                        // Clearing the flag returns the following bytes to NMEA handling.
                        inUbxMessage = false;
                        ubxBuffer.reset();
                    }
                }
            } else {
                char c = (char) (b & 0xFF);
                // '$' always restarts the sentence, discarding any unterminated text before it.
                if (c == '$') {
                    nmeaBuffer.setLength(0);
                    nmeaBuffer.append(c);
                } else if (c == '\n') {
                    if (nmeaBuffer.length() > 0) {
                        // trim drops the '\r' of a CRLF line ending before the sentence is
                        // dispatched.
                        String nmeaSentence = nmeaBuffer.toString().trim();
                        if (nmeaSentence.startsWith("$")) {
                            processNmeaSentence(nmeaSentence);
                        }
                        nmeaBuffer.setLength(0);
                    }
                } else {
                    if (nmeaBuffer.length() > 0) {
                        nmeaBuffer.append(c);
                    }
                }
            }
        }
    }

    private void processNmeaSentence(String nmeaSentence) {
        // GGA from the GP or GN talker updates the cached fix; every sentence, GGA or not, then
        // goes to the controller with '\n' and to onDataReceived without a terminator.
        if (nmeaSentence.startsWith("$GPGGA") || nmeaSentence.startsWith("$GNGGA")) {
            parseAndStoreGga(nmeaSentence);
            lastReceivedGga = nmeaSentence + "\r\n";
        }

        if (controller != null) {
            controller.onNmeaDataReceived(nmeaSentence + "\n");
        }

        if (onDataReceived != null) {
            onDataReceived.accept(nmeaSentence);
        }
    }

    /**
     * The checksum after '*' is removed before splitting so the last field parses; empty trailing
     * fields (differential age and station ID without corrections) are kept, and sentences with
     * fewer than 15 fields are ignored and keep the previous position.
     */
    private void parseAndStoreGga(String gga) {
        String cleanGga = gga.trim();
        int asteriskIndex = cleanGga.indexOf('*');
        if (asteriskIndex != -1) {
            cleanGga = cleanGga.substring(0, asteriskIndex);
        }

        String[] parts = cleanGga.split(",", -1);
        if (parts.length < 15) return;

        try {
            // Fields assigned before a parse failure keep their new values; the catch only logs.
            currentLatitude = parseLatitude(parts[2], parts[3]);
            currentLongitude = parseLongitude(parts[4], parts[5]);
            // Altitude above mean sea level plus geoid separation gives height above the
            // ellipsoid, with empty fields counted as 0. Example: 40.5 and 36.7 give 77.2.
            double altitudeAntenna = parts[9].isEmpty() ? 0.0 : Double.parseDouble(parts[9]);
            double geoidHeight = parts[11].isEmpty() ? 0.0 : Double.parseDouble(parts[11]);
            currentEllipsoidHeight = altitudeAntenna + geoidHeight;
            currentFixQuality = Integer.parseInt(parts[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            System.err.println("Error parsing GGA: " + gga + " - " + e.getMessage());
        }
    }

    /**
     * ddmm.mmmm: the two digits before '.' and the fraction are minutes. Example: 3539.1234 gives
     * 35 + 39.1234/60 ≈ 35.652057. Any hemisphere other than N, including empty, makes the result
     * negative.
     */
    private double parseLatitude(String latStr, String ns) {
        if (latStr.isEmpty()) return 0.0;
        double degrees = Double.parseDouble(latStr.substring(0, latStr.indexOf(".") - 2));
        double minutes = Double.parseDouble(latStr.substring(latStr.indexOf(".") - 2));
        double lat = degrees + minutes / 60.0;
        return ns.equals("N") ? lat : -lat;
    }

    /**
     * Same split for dddmm.mmmm: 13945.6789 gives 139 + 45.6789/60 ≈ 139.761315; any hemisphere
     * other than E makes it negative.
     */
    private double parseLongitude(String lonStr, String ew) {
        if (lonStr.isEmpty()) return 0.0;
        double degrees = Double.parseDouble(lonStr.substring(0, lonStr.indexOf(".") - 2));
        double minutes = Double.parseDouble(lonStr.substring(lonStr.indexOf(".") - 2));
        double lon = degrees + minutes / 60.0;
        return ew.equals("E") ? lon : -lon;
    }

    /**
     * Requires a connection; a second call while logging returns the current path without opening
     * another writer. The file goes in a Documents folder relative to the working directory,
     * opened as UTF-8 in append mode so existing contents stay.
     */
    public String startLogging(String filename) throws IOException {
        if (!connected) {
            throw new IOException("Bluetooth not connected.");
        }
        if (logging) {
            System.out.println("ログは既に記録中です。");
            return currentLogFile != null ? currentLogFile.getAbsolutePath() : null;
        }

        File docDir = new File("Documents");
        if (!docDir.exists()) {
            if (!docDir.mkdirs()) {
                throw new IOException("ログディレクトリの作成に失敗: " + docDir.getAbsolutePath());
            }
        }
        File logFile = new File(docDir, filename);
        currentLogFile = logFile;
        logWriter = new FileWriter(logFile, StandardCharsets.UTF_8, true);
        logging = true;
        System.out.println("ログ記録を開始: " + logFile.getAbsolutePath());
        return logFile.getAbsolutePath();
    }

    /**
     * finally resets state even if close fails, so startLogging can open a new file afterwards.
     */
    public void stopLogging() {
        if (logging && logWriter != null) {
            try {
                logWriter.close();
                System.out.println("ログ記録を停止しました。");
            } catch (IOException e) {
                System.err.println("ログファイルのクローズエラー: " + e.getMessage());
            } finally {
                logWriter = null;
                logging = false;
            }
        }
    }

    /**
     * Each line is flushed at once so the file stays current; the caller supplies any line
     * terminator, and a write error ends logging.
     */
    public void writeLog(String line) {
        if (logging && logWriter != null) {
            try {
                logWriter.write(line);
                logWriter.flush();
            } catch (IOException e) {
                System.err.println("ログファイルへの書き込みエラー: " + e.getMessage());
                stopLogging();
            }
        }
    }

    private void notifyStatus(String status) {
        if (onStatusChange != null) {
            onStatusChange.accept(status);
        }
    }

    /**
     * Unlike startLogging, resolves Documents under the user's home directory, creating it when
     * absent.
     */
    public File getDocumentsDir() {
        String home = System.getProperty("user.home");
        File dir = new File(home, "Documents");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }
}
