/*
 * Records three receiver streams side by side under MlrtkController.DOCUMENTS_FOLDER: NMEA text,
 * UBX bytes and RTCM bytes, each in a file sharing one base name. startLogging opens all three and
 * sets the logging flag. The log methods write and flush only while that flag is set and their
 * stream is open, and stopLogging closes the streams and clears the flag. Write errors are printed
 * to stderr and not passed to the caller.
 */
package jp.evdarix.kabuto.orbisnet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** NMEAログ・UBXログ・RTCMログの同時記録管理クラス
 * - NMEA→.log（テキスト、UTF-8）
 * - UBX→.ubx（バイナリ）
 * - RTCM→.rtcm（バイナリ）
 */
public class DualLogger {
    
    private BufferedWriter nmeaWriter;
    private FileOutputStream ubxOutputStream;
    private FileOutputStream rtcmOutputStream;
    private boolean logging = false;
    private File currentNmeaFile;
    private File currentUbxFile;
    private File currentRtcmFile;
    
    public DualLogger() {
        // ログディレクトリが存在しない場合は作成
        File logDir = new File(MlrtkController.DOCUMENTS_FOLDER);
        if (!logDir.exists()) {
            // Creates the folder together with any missing parents, so that startLogging can open
            // files inside it.
            logDir.mkdirs();
        }
    }
    
    /**
     * ログが開始されているかチェック
     */
    public boolean isLogging() {
        return logging;
    }
    
    /**
     * ログ記録開始
     */
    public String startLogging(String baseFileName) throws IOException {
        // A second call while logging keeps the files already open and just returns the given
        // name, even if that name differs from the one in use.
        if (logging) {
            return baseFileName;
        }
        
        // ファイル名決定
        currentNmeaFile = new File(MlrtkController.DOCUMENTS_FOLDER, baseFileName + ".log");
        // A base of "run1" gives run1.log, run1.ubx and run1.rtcm. FileWriter and FileOutputStream
        // open without append here, so existing files with that name are overwritten.
        currentUbxFile = new File(MlrtkController.DOCUMENTS_FOLDER, baseFileName + ".ubx");
        currentRtcmFile = new File(MlrtkController.DOCUMENTS_FOLDER, baseFileName + ".rtcm");

        // NMEA: テキストファイル（BufferedWriter, UTF-8）
        nmeaWriter = new BufferedWriter(
            new FileWriter(currentNmeaFile, StandardCharsets.UTF_8)
        );

        // UBX: バイナリファイル
        ubxOutputStream = new FileOutputStream(currentUbxFile);

        // RTCM: バイナリファイル
        rtcmOutputStream = new FileOutputStream(currentRtcmFile);

        // The flag is set only after all three files have opened. If any open throws, logging
        // stays false.
        logging = true;
        return baseFileName;
    }
    
    /**
     * NMEAログ記録（文字列のまま）
     */
    public void logNmea(String nmeaData) {
        if (!logging || nmeaWriter == null) {
            return;
        }
        
        try {
            nmeaWriter.write(nmeaData);
            
            // NMEA文は通常改行で終わるが、確実に1行1文にする
            if (!nmeaData.endsWith("\n")) {
                nmeaWriter.write("\n");
            }
            // Flushing after every sentence keeps the file on disk up to date, at the cost of one
            // write per call.
            nmeaWriter.flush();
            
        } catch (IOException e) {
            System.err.println("NMEA書き込みエラー: " + e.getMessage());
        }
    }
    
    /**
     * UBXログ記録（バイナリデータ）
     */
    public void logUbx(byte[] ubxData) {
        if (!logging || ubxOutputStream == null) {
            return;
        }
        
        try {
            // Bytes are written exactly as given, with no framing added, so the file is the raw
            // concatenation of every chunk passed in.
            ubxOutputStream.write(ubxData);
            ubxOutputStream.flush();
        } catch (IOException e) {
            System.err.println("UBX書き込みエラー: " + e.getMessage());
        }
    }
    
    /**
     * RTCMログ記録（バイナリデータ）
     */
    public void logRtcm(byte[] rtcmData){
        if (!logging ||rtcmOutputStream ==null){
            return;
        }
        try {
            rtcmOutputStream.write(rtcmData);
            rtcmOutputStream.flush();
        } catch (IOException e) {
            System.err.println("RTCM書き込みエラー: " + e.getMessage());
        }
    } 
    
    /**
     * ログ記録停止
     */
    public void stopLogging() {
        if (!logging) {
            return;
        }
        
        try {
            if (nmeaWriter != null) {
                nmeaWriter.close();
                // Nulling each stream makes later log calls return at their null check.
                nmeaWriter = null;
            }
            if (ubxOutputStream != null) {
                ubxOutputStream.close();
                ubxOutputStream = null;
            }
            if (rtcmOutputStream != null) {
                rtcmOutputStream.close();
                rtcmOutputStream = null;
            }
            
            // The flag is cleared only if every close succeeded. A close failure is printed and
            // leaves logging set.
            logging = false;
            
        } catch (IOException e) {
            System.err.println("ログクローズエラー: " + e.getMessage());
        }
    }
    
    /**
     * リソースクリーンアップ
     */
    public void cleanup() {
        stopLogging();
    }
    
    /**
     * 現在のログファイルパス取得
     */
    public String getCurrentLogFilePath() {
        // stopLogging does not clear currentNmeaFile, so after stopping this still returns the
        // last NMEA file's path. Before the first start it returns the placeholder text.
        return currentNmeaFile != null ? currentNmeaFile.getAbsolutePath() : "ログファイルなし";
    }
    
    /**
     * ログディレクトリパス取得
     */
    public static String getLogDirectory() {
        return new File(MlrtkController.DOCUMENTS_FOLDER).getAbsolutePath();
    }
}
