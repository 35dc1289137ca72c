/*
 * Connects to an NTRIP caster over a plain TCP socket and requests the configured mount point with
 * an HTTP/1.0 GET. It then passes received correction bytes to onRtcmReceived and sends the latest
 * GGA sentence from the Bluetooth service back every five seconds. connect starts each attempt on
 * a fresh single-thread executor, which also runs the retries and the receive loop; a second
 * executor sends GGA. The connection flags and socket streams are shared by these threads and the
 * caller. A lost stream or a failed GGA write restarts the cycle with disconnect followed by
 * connect.
 */
package jp.evdarix.kabuto.orbisnet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * NtripClient: NTRIPサーバーに接続してRTCMデータを受信するクラス
 */
public class NtripClient {
    
    /**
     * Stays null until setNtripConfig is called; connect refuses to start without it.
     */
    private NtripConfig config;
    private BluetoothSerialService bluetoothService;
    private Socket ntripSocket;
    private OutputStream ntripOutputStream;
    private InputStream ntripInputStream;
    
    /**
     * Replaced on every connection attempt. The reception executor also carries the connect and
     * retry tasks, so the receive loop starts only after the handshake task returns.
     */
    private ScheduledExecutorService rtcmReceptionExecutor;
    private ScheduledExecutorService ggaSendExecutor;
    
    private AtomicBoolean isNtripConnected = new AtomicBoolean(false);
    /**
     * True only while connection attempts are in progress. It is cleared once the handshake
     * succeeds or the retries run out, so connect can be called again later to restart.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    
    private Consumer<String> onStatusUpdate;
    private Consumer<byte[]> onRtcmReceived;
    
    /**
     * Delay between attempts. MAX_RETRY_COUNT limits the scheduled retries, so a failing caster
     * gets the first attempt plus up to ten more, five seconds apart.
     */
    private final int RETRY_INTERVAL_MS = 5000;
    private final int MAX_RETRY_COUNT = 10;
    private int currentRetryCount = 0;
    
    public NtripClient(BluetoothSerialService bluetoothService) {
        this.bluetoothService = bluetoothService;
        this.config = null; // 初期設定はnullとし、後から設定する
    }
    
    public void setNtripConfig(NtripConfig config) {
        this.config = config;
    }
    
    public void setOnStatusUpdate(Consumer<String> onStatusUpdate) {
        this.onStatusUpdate = onStatusUpdate;
    }
    
    public void setOnRtcmReceived(Consumer<byte[]> onRtcmReceived) {
        this.onRtcmReceived = onRtcmReceived;
    }
    
    private void notifyStatus(String status) {
        if (onStatusUpdate != null) {
            Platform.runLater(() -> onStatusUpdate.accept(status));
        }
    }
    
    public boolean isConnected() {
        return isNtripConnected.get();
    }
    
    public boolean isNtripConnected() {
        return isNtripConnected.get();
    }
    
    public void connect() {
        if (isRunning.get()) {
            notifyStatus("NTRIP connection process is already running.");
            return;
        }
        if (config == null) {
            notifyStatus("NTRIP configuration not set.");
            return;
        }
        
        // Resetting the counter here gives each connect call, including automatic reconnects after
        // a lost stream, a fresh set of retries.
        isRunning.set(true);
        isNtripConnected.set(false);
        currentRetryCount = 0;
        
        notifyStatus("Connecting to NTRIP " + config.getMountPoint() + "...");
        
        startConnectionAttempt();
    }
    
    private void startConnectionAttempt() {
        if (rtcmReceptionExecutor != null && !rtcmReceptionExecutor.isShutdown()) {
            rtcmReceptionExecutor.shutdownNow();
        }
        if (ggaSendExecutor != null && !ggaSendExecutor.isShutdown()) {
            ggaSendExecutor.shutdownNow();
        }
        
        rtcmReceptionExecutor = Executors.newSingleThreadScheduledExecutor();
        ggaSendExecutor = Executors.newSingleThreadScheduledExecutor();
        
        rtcmReceptionExecutor.submit(this::establishConnection);
    }
    
    private void establishConnection() {
        try {
            ntripSocket = new Socket(config.getUrl(), config.getPort());
            // The 5-second read timeout also applies to the later RTCM reads. If the caster sends
            // nothing for five seconds, read throws and the receive loop treats it as a lost
            // connection.
            ntripSocket.setSoTimeout(5000);
            ntripOutputStream = ntripSocket.getOutputStream();
            ntripInputStream = ntripSocket.getInputStream();
            
            sendNtripRequest();
            readHttpResponse();
            
            isNtripConnected.set(true);
            isRunning.set(false);
            notifyStatus("NTRIP Connected: " + config.getMountPoint());
            currentRetryCount = 0;
            
            startRtcmReception();
            startGgaSending();
            
        } catch (IOException e) {
            System.err.println("NTRIP Connection Error: " + e.getMessage());
            isNtripConnected.set(false);
            
            // Example: currentRetryCount runs from 1 to 10 over successive failures. When the
            // eleventh attempt fails the counter is already 10, so the client gives up and
            // releases the socket.
            if (currentRetryCount < MAX_RETRY_COUNT) {
                currentRetryCount++;
                notifyStatus("NTRIP Connection failed. Retrying in " + (RETRY_INTERVAL_MS / 1000) + "s (Attempt " + currentRetryCount + "/" + MAX_RETRY_COUNT + ")");
                
                rtcmReceptionExecutor.schedule(this::establishConnection, RETRY_INTERVAL_MS, TimeUnit.MILLISECONDS);
            } else {
                notifyStatus("NTRIP Failed to connect after " + MAX_RETRY_COUNT + " attempts. Please check settings.");
                System.err.println("NTRIP Error: Max retry count reached. Disconnecting.");
                isRunning.set(false);
                closeNtripResources();
            }
        }
    }
    
    private void sendNtripRequest() throws IOException {
        String base64Auth = "";
        if (config.getUsername() != null && !config.getUsername().isEmpty()) {
            String authString = config.getUsername() + ":" + config.getPassword();
            base64Auth = Base64.getEncoder().encodeToString(authString.getBytes(StandardCharsets.US_ASCII));
        }

        String request = "GET /" + config.getMountPoint() + " HTTP/1.0\r\n"
                       + "User-Agent: NTRIP JavaFXClient\r\n";
        if (!base64Auth.isEmpty()) {
            request += "Authorization: Basic " + base64Auth + "\r\n";
        }
        request += "\r\n"; // End of HTTP headers
        
        ntripOutputStream.write(request.getBytes(StandardCharsets.US_ASCII));
        ntripOutputStream.flush();
    }
    
    private void readHttpResponse() throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(ntripInputStream, StandardCharsets.US_ASCII));
        StringBuilder response = new StringBuilder();
        String line;
        
        while ((line = reader.readLine()) != null) {
            response.append(line).append("\n");
            if (line.isEmpty()) {
                break;
            }
        }
        
        // A caster answers an unknown mount point with "SOURCETABLE 200 OK" and its source table.
        if (response.toString().startsWith("SOURCETABLE")
                || (!response.toString().contains("200 OK") && !response.toString().contains("ICY 200 OK"))) {
            // Reached on a SOURCETABLE reply or when 200 OK appears nowhere in the header. Any
            // line containing it is accepted, which covers both ICY and HTTP status lines.
            System.err.println("NTRIP Error: Server did not return 200 OK. Response:\n" + response.toString());
            throw new IOException("NTRIP Server Error: " + response.toString().split("\n")[0]);
        }
    }
    
    private void startRtcmReception() {
        rtcmReceptionExecutor.submit(() -> {
            try {
                // The buffer is reused, so each chunk is copied into an array of exactly bytesRead
                // bytes. The callback receives that copy and runs on this reception thread, not
                // the JavaFX thread.
                byte[] buffer = new byte[4096];
                int bytesRead;
                // Ends quietly when the caster closes the stream (read returns -1) or when the
                // connected flag is cleared.
                while (isNtripConnected.get() && (bytesRead = ntripInputStream.read(buffer)) != -1) {
                    if (bytesRead > 0 && onRtcmReceived != null) {
                        byte[] rtcmData = new byte[bytesRead];
                        System.arraycopy(buffer, 0, rtcmData, 0, bytesRead);
                        onRtcmReceived.accept(rtcmData);
                    }
                }
            } catch (IOException e) {
                // A deliberate disconnect clears the flag before closing the socket, so the
                // resulting read error is ignored. Only an unexpected failure triggers disconnect
                // followed by connect.
                if (isNtripConnected.get()) {
                    System.err.println("NTRIP RTCM Reception Error: " + e.getMessage());
                    notifyStatus("NTRIP Error: Connection lost. Retrying...");
                    disconnect();
                    connect();
                }
            }
        });
    }
    
    private void startGgaSending() {
        // Runs immediately and then every five seconds. Nothing is sent until the Bluetooth
        // service has a non-empty GGA sentence, which is written as-is with no terminator added.
        ggaSendExecutor.scheduleAtFixedRate(() -> {
            if (isNtripConnected.get() && ntripOutputStream != null && bluetoothService != null) {
                String ggaMessage = bluetoothService.getLastReceivedGga();
                if (ggaMessage != null && !ggaMessage.isEmpty()) {
                    try {
                        ntripOutputStream.write(ggaMessage.getBytes(StandardCharsets.US_ASCII));
                        ntripOutputStream.flush();
                    } catch (IOException e) {
                        System.err.println("NTRIP Error sending GGA: " + e.getMessage());
                        disconnect(); 
                        connect();
                    }
                }
            }
        }, 0, 5, TimeUnit.SECONDS);
    }
    
    public void disconnect() {
        // The flags are cleared before the streams are closed, so the reception task's error
        // handler sees a deliberate disconnect and does not reconnect.
        isNtripConnected.set(false);
        isRunning.set(false);
        
        if (rtcmReceptionExecutor != null) {
            rtcmReceptionExecutor.shutdownNow();
        }
        if (ggaSendExecutor != null) {
            ggaSendExecutor.shutdownNow();
        }
        
        closeNtripResources();
        notifyStatus("NTRIP Disconnected.");
    }
    
    private void closeNtripResources() {
        // Each resource is closed in its own try so one failure doesn't skip the rest. Each field
        // is also nulled, so the GGA task's null check stops further writes.
        try {
            if (ntripInputStream != null) {
                ntripInputStream.close();
            }
        } catch (IOException e) {
        } finally {
            ntripInputStream = null;
        }
        
        try {
            if (ntripOutputStream != null) {
                ntripOutputStream.close();
            }
        } catch (IOException e) {
            System.err.println("NTRIP Error closing output stream: " + e.getMessage());
        } finally {
            ntripOutputStream = null;
        }
        
        try {
            if (ntripSocket != null && !ntripSocket.isClosed()) {
                ntripSocket.close();
            }
        } catch (IOException e) {
            System.err.println("NTRIP Error closing socket: " + e.getMessage());
        } finally {
            ntripSocket = null;
        }
    }
}
