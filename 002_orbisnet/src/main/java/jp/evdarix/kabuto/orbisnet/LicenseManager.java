/*
 * Activates and verifies a software license against an HTTP JSON API and keeps the outcome in a
 * per-user JSON file together with a generated device ID. activateLicense posts the key and device
 * ID and, on success, saves a LicenseData record. verifyLicense reads that record, rejects it if
 * the stored expiry has passed, then asks the server and rewrites the record when the server's
 * expiry differs. If the server call fails after the local expiry check has passed, verifyLicense
 * still reports success from local data alone. Both paths report to callers through LicenseResult,
 * and every failure is turned into a result rather than thrown.
 */
package jp.evdarix.kabuto.orbisnet;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.UUID;

/**
 * ライセンス管理クラス
 * OrbisNet (PC版) 用
 */
public class LicenseManager {
    
    // ライセンスAPIのベースURL（環境変数 LICENSE_API_URL があればそちらを使う）
    private static final String API_BASE_URL = Optional.ofNullable(System.getenv("LICENSE_API_URL"))
            .orElse("http://license.example/license_pc/simple-api.php");
    /**
     * Both files sit in the per-user directory from getAppDataDirectory; the license file holds
     * one JSON LicenseData record.
     */
    private static final String LICENSE_FILE_NAME = "license.dat";
    private static final String DEVICE_ID_FILE_NAME = "device_id.dat";
    
    private final Gson gson = new Gson();
    private final Path licenseFilePath;
    private final Path deviceIdFilePath;
    
    public LicenseManager() {
        // アプリデータディレクトリのパスを取得
        String appDataDir = getAppDataDirectory();
        this.licenseFilePath = Paths.get(appDataDir, LICENSE_FILE_NAME);
        this.deviceIdFilePath = Paths.get(appDataDir, DEVICE_ID_FILE_NAME);
    }
    
    /**
     * アプリデータディレクトリのパスを取得
     */
    private String getAppDataDirectory() {
        // os.name is lowercased so the checks match values like Windows 10 or Mac OS X; anything
        // else, including Linux, gets the ~/.config location.
        String os = System.getProperty("os.name").toLowerCase();
        String userHome = System.getProperty("user.home");
        
        if (os.contains("win")) {
            // On Windows the folder is built from the APPDATA environment variable rather than
            // from user.home.
            return System.getenv("APPDATA") + File.separator + "OrbisNet";
        } else if (os.contains("mac")) {
            return userHome + "/Library/Application Support/OrbisNet";
        } else {
            return userHome + "/.config/OrbisNet";
        }
    }
    
    /**
     * デバイスIDを取得または生成
     * UUIDを生成してファイルに保存
     */
    public String getDeviceId() {
        // The stored ID is read on each call, with no in-memory copy. A missing or blank file
        // leads to a new PC- plus random UUID ID, which is written out so later calls and
        // activations reuse it.
        try {
            // デバイスIDファイルが存在する場合は読み込む
            if (Files.exists(deviceIdFilePath)) {
                String deviceId = Files.readString(deviceIdFilePath, StandardCharsets.UTF_8).trim();
                if (!deviceId.isEmpty()) {
                    return deviceId;
                }
            }
            
            // 新しいデバイスIDを生成
            String newDeviceId = "PC-" + UUID.randomUUID().toString();
            
            // ディレクトリを作成
            Files.createDirectories(deviceIdFilePath.getParent());
            
            // ファイルに保存
            Files.writeString(deviceIdFilePath, newDeviceId, StandardCharsets.UTF_8);
            
            return newDeviceId;
        } catch (IOException e) {
            e.printStackTrace();
            // The fallback ID is time-based and never saved, so each failing call returns a
            // different value.
            return "PC-TEMP-" + System.currentTimeMillis();
        }
    }
    
    /**
     * ライセンスをアクティベート
     * @param licenseKey ライセンスキー
     * @return アクティベート結果
     */
    public LicenseResult activateLicense(String licenseKey) {
        try {
            // デバイスIDを取得
            String deviceId = getDeviceId();
            
            // APIリクエスト
            URL url = new URL(API_BASE_URL + "/activate");
            // The endpoint is the base URL with /activate appended; timeouts are 10 seconds,
            // double those used by verifyLicense.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            
            // リクエストボディを作成
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("license_key", licenseKey);
            requestBody.addProperty("device_id", deviceId);
            
            String requestBodyStr = requestBody.toString();
            
            // リクエストを送信
            try (OutputStream os = conn.getOutputStream()) {
                os.write(requestBodyStr.getBytes(StandardCharsets.UTF_8));
            }
            
            // レスポンスを読み取る
            int responseCode = conn.getResponseCode();
            
            InputStream is;
            // Non-2xx replies are read from the error stream, so a JSON error body from the server
            // still reaches the success/message handling below.
            if (responseCode >= 200 && responseCode < 300) {
                is = conn.getInputStream();
            } else {
                is = conn.getErrorStream();
            }
            
            // readStream joins lines without separators, which is harmless for a JSON body.
            String response = readStream(is);
            
            
            // レスポンスが空でないかチェック
            if (response == null || response.trim().isEmpty()) {
                // Failures return expiryDate 0 and a null type, which LicenseResult shows as
                // unknown.
                return new LicenseResult(false, "サーバーからの応答が空です", 0, null);
            }
            
            JsonObject jsonResponse;
            try {
                jsonResponse = gson.fromJson(response, JsonObject.class);
            } catch (Exception jsonError) {
                return new LicenseResult(false, "サーバーレスポンスの解析に失敗しました: " + jsonError.getMessage(), 0, null);
            }
            
            // レスポンスの success フィールドが存在するかチェック
            if (!jsonResponse.has("success")) {
                return new LicenseResult(false, "サーバーレスポンスが不正です（successフィールドなし）", 0, null);
            }
            
            // On success, expiry_date is required and read as epoch milliseconds, while
            // license_type falls back to 1year when absent.
            if (jsonResponse.get("success").getAsBoolean()) {
                long expiryDate = jsonResponse.get("expiry_date").getAsLong();
                String licenseType = jsonResponse.has("license_type") ? 
                    jsonResponse.get("license_type").getAsString() : "1year";
                
                // ライセンス情報をローカルに保存
                saveLicenseData(licenseKey, deviceId, expiryDate, licenseType);
                
                return new LicenseResult(true, 
                    jsonResponse.get("message").getAsString(), 
                    expiryDate, 
                    licenseType);
            } else {
                // A rejection keeps the server's message when present and saves nothing locally.
                String message = jsonResponse.has("message") ? 
                    jsonResponse.get("message").getAsString() : "アクティベートに失敗しました";
                return new LicenseResult(false, message, 0, null);
            }
            
        } catch (Exception e) {
            // Network errors, I/O errors and any other exception become a failed result whose
            // message carries the exception text.
            e.printStackTrace();
            return new LicenseResult(false, "通信エラー: " + e.getMessage(), 0, null);
        }
    }
    
    /**
     * ライセンスを検証
     * ローカルに保存されたライセンスを確認し、サーバーに問い合わせる
     */
    public LicenseResult verifyLicense() {
        // The steps run in a fixed order. No file means failure, and a locally expired date means
        // failure without any server call; only after both checks pass is the server asked.
        try {
            // ローカルライセンスファイルが存在しない場合
            if (!isLicenseStored()) {
                return new LicenseResult(false, "ライセンスが登録されていません", 0, null);
            }
            
            // ローカルライセンス情報を読み込む
            LicenseData localData = loadLicenseData();
            
            // 有効期限をチェック
            long now = System.currentTimeMillis();
            // Expiry is in epoch milliseconds and is compared to the current clock. For example, a
            // stored value one millisecond earlier than now already counts as expired.
            if (now > localData.expiryDate) {
                return new LicenseResult(false, "ライセンスの有効期限が切れています", 
                    localData.expiryDate, localData.licenseType);
            }
            
            // サーバーに問い合わせ（オフライン時はローカルデータのみ使用）
            try {
                // Any exception in this block is caught below and reported as valid from local
                // data. That covers a connection failure, a timeout, or a reply missing expected
                // fields; the local expiry check has already passed by this point.
                URL url = new URL(API_BASE_URL + "/verify");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                conn.setDoOutput(true);
                // Uses 5-second timeouts, half those of activation, before falling back to local
                // data.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                
                JsonObject requestBody = new JsonObject();
                requestBody.addProperty("license_key", localData.licenseKey);
                requestBody.addProperty("device_id", localData.deviceId);
                
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(requestBody.toString().getBytes(StandardCharsets.UTF_8));
                }
                
                int responseCode = conn.getResponseCode();
                InputStream is = (responseCode >= 200 && responseCode < 300) ? 
                    conn.getInputStream() : conn.getErrorStream();
                String response = readStream(is);
                
                JsonObject jsonResponse = gson.fromJson(response, JsonObject.class);
                
                // The verify reply must carry a boolean valid. When it is true, expiry_date is
                // also required, and the type falls back to the stored one.
                if (jsonResponse.get("valid").getAsBoolean()) {
                    // サーバーの期限で更新
                    long serverExpiryDate = jsonResponse.get("expiry_date").getAsLong();
                    String licenseType = jsonResponse.has("license_type") ? 
                        jsonResponse.get("license_type").getAsString() : localData.licenseType;
                    
                    // The file is rewritten only when the server's expiry differs; a changed type
                    // alone is not saved.
                    if (serverExpiryDate != localData.expiryDate) {
                        // 期限が変わっていたら更新
                        saveLicenseData(localData.licenseKey, localData.deviceId, serverExpiryDate, licenseType);
                    }
                    
                    return new LicenseResult(true, "ライセンスは有効です（サーバー検証済み）", 
                        serverExpiryDate, licenseType);
                } else {
                    // On rejection the stored expiry and type are returned alongside the server's
                    // message.
                    return new LicenseResult(false, jsonResponse.get("message").getAsString(),
                        localData.expiryDate, localData.licenseType);
                }
                
            } catch (Exception e) {
                // サーバーに接続できない場合はローカルデータのみで判断
                return new LicenseResult(true, "ライセンスは有効です（ローカル確認）", 
                    localData.expiryDate, localData.licenseType);
            }
            
        } catch (Exception e) {
            // Reached when the license file can't be read or parsed into LicenseData.
            e.printStackTrace();
            return new LicenseResult(false, "検証エラー: " + e.getMessage(), 0, null);
        }
    }
    
    /**
     * ライセンスが保存されているか確認
     */
    public boolean isLicenseStored() {
        // The existence of the file alone counts as stored; its contents are not checked here.
        return Files.exists(licenseFilePath);
    }
    
    /**
     * 保存されているライセンスキーを取得
     */
    public String getStoredLicenseKey() {
        try {
            // An empty string stands for no stored key, both when the file is absent and when
            // reading fails.
            if (!isLicenseStored()) {
                return "";
            }
            LicenseData data = loadLicenseData();
            return data.licenseKey;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    
    /**
     * ライセンス情報をファイルに保存
     */
    private void saveLicenseData(String licenseKey, String deviceId, long expiryDate, String licenseType) throws IOException {
        LicenseData data = new LicenseData(licenseKey, deviceId, expiryDate, licenseType);
        
        // ディレクトリを作成
        Files.createDirectories(licenseFilePath.getParent());
        
        // JSONファイルに保存
        String json = gson.toJson(data);
        // Overwrites the whole file; Gson writes the LicenseData fields under their Java field
        // names.
        Files.writeString(licenseFilePath, json, StandardCharsets.UTF_8);
    }
    
    /**
     * ファイルからライセンス情報を読み込み
     */
    private LicenseData loadLicenseData() throws IOException {
        String json = Files.readString(licenseFilePath, StandardCharsets.UTF_8);
        // Gson builds the object through LicenseData's no-arg constructor and fills the public
        // fields by name.
        return gson.fromJson(json, LicenseData.class);
    }
    
    /**
     * ライセンス情報をクリア
     */
    public void clearLicense() {
        try {
            // Only the license file is removed. The device ID file is kept, so a later activation
            // sends the same device ID.
            if (Files.exists(licenseFilePath)) {
                Files.delete(licenseFilePath);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * ストリームを文字列として読み取る
     */
    private String readStream(InputStream is) throws IOException {
        // Closing the reader also closes the connection stream passed in.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder response = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            return response.toString();
        }
    }
    
    /**
     * ライセンスデータ保存用クラス
     */
    public static class LicenseData {
        public String licenseKey;
        public String deviceId;
        /**
         * Epoch milliseconds, as compared with System.currentTimeMillis in verifyLicense.
         */
        public long expiryDate;
        public String licenseType;
        
        public LicenseData() {}
        
        public LicenseData(String licenseKey, String deviceId, long expiryDate, String licenseType) {
            this.licenseKey = licenseKey;
            this.deviceId = deviceId;
            this.expiryDate = expiryDate;
            this.licenseType = licenseType;
        }
    }
    
    /**
     * ライセンス検証結果クラス
     */
    public static class LicenseResult {
        /**
         * Immutable outcome returned by activateLicense and verifyLicense.
         */
        public final boolean success;
        public final String message;
        public final long expiryDate;
        public final String licenseType;
        
        public LicenseResult(boolean success, String message, long expiryDate, String licenseType) {
            this.success = success;
            this.message = message;
            this.expiryDate = expiryDate;
            this.licenseType = licenseType;
        }
        
        /**
         * 有効期限を人間が読みやすい形式で取得
         */
        public String getExpiryDateString() {
            // Zero marks an unknown expiry and returns the unknown text instead of formatting the
            // epoch start.
            if (expiryDate == 0) {
                return "不明";
            }
            // Converts epoch milliseconds in the system default time zone and formats them as
            // year, month, day, hour and minute with Japanese unit characters.
            LocalDateTime dateTime = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(expiryDate), 
                ZoneId.systemDefault()
            );
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日 HH:mm");
            return dateTime.format(formatter);
        }
        
        /**
         * ライセンスタイプを人間が読みやすい形式で取得
         */
        public String getLicenseTypeName() {
            if (licenseType == null) {
                return "不明";
            }
            // Known type codes map to Japanese duration labels; any other code is returned
            // unchanged.
            switch (licenseType) {
                case "1month": return "1ヶ月";
                case "3months": return "3ヶ月";
                case "6months": return "6ヶ月";
                case "1year": return "1年";
                case "lifetime": return "永年";
                default: return licenseType;
            }
        }
    }
}
