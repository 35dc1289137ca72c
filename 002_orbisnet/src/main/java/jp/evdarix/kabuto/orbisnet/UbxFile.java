/*
 * Captures a file's name, its parent directory's name, its size and its creation and modification
 * times once, in the constructor, and formats them for display. The fields never change
 * afterwards, so later changes to the file on disk are not reflected. If reading the attributes
 * fails, the size stays 0 and both times are the moment of construction.
 */
package jp.evdarix.kabuto.orbisnet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class UbxFile {
    private final String fileName;
    private final String siteName;
    private final Path filePath;
    private final long fileSize; // バイト単位
    private final LocalDateTime createdDate;
    private final LocalDateTime modifiedDate;
    
    public UbxFile(Path filePath) {
        this.filePath = filePath;
        this.fileName = filePath.getFileName().toString();
        // The path must have a parent, or getParent() returns null and this line throws. For
        // "/data/siteA/x.ubx" the site name is "siteA".
        this.siteName = filePath.getParent().getFileName().toString();
        
        // ファイル属性取得
        long size = 0;
        // These defaults remain only when readAttributes throws; on success all three values are
        // overwritten.
        LocalDateTime created = LocalDateTime.now();
        LocalDateTime modified = LocalDateTime.now();

        try {
            BasicFileAttributes attr = Files.readAttributes(filePath, BasicFileAttributes.class);
            size = attr.size();
            created = LocalDateTime.ofInstant(attr.creationTime().toInstant(), 
                                            ZoneId.systemDefault());
            modified = LocalDateTime.ofInstant(attr.lastModifiedTime().toInstant(), 
                                             ZoneId.systemDefault());
        } catch (IOException e) {
            // ファイル属性取得失敗時はデフォルト値を使用
            System.err.println("ファイル属性の取得に失敗: " + e.getMessage());
        }

        this.fileSize = size;
        this.createdDate = created;
        this.modifiedDate = modified;
    }
    
    // Getters
    public String getFileName() { return fileName; }
    public String getSiteName() { return siteName; }
    public Path getFilePath() { return filePath; }
    public long getFileSize() { return fileSize; }
    public LocalDateTime getCreatedDate() { return createdDate; }
    public LocalDateTime getModifiedDate() { return modifiedDate; }
    
    /**
     * ファイルサイズを読みやすい形式で取得
     */
    public String getFormattedSize() {
        // Each unit is used below 1024 of the next one. For example, 1023 gives "1023 B", 1536
        // gives "1.5 KB" and 3145728 gives "3.0 MB".
        if (fileSize < 1024) {
            return fileSize + " B";
        } else if (fileSize < 1024 * 1024) {
            return String.format("%.1f KB", fileSize / 1024.0);
        } else if (fileSize < 1024 * 1024 * 1024) {
            return String.format("%.1f MB", fileSize / (1024.0 * 1024.0));
        } else {
            return String.format("%.1f GB", fileSize / (1024.0 * 1024.0 * 1024.0));
        }
    }
    
    /**
     * 作成日時を読みやすい形式で取得
     */
    public String getFormattedCreatedDate() {
        return createdDate.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
    }
    
    /**
     * 変更日時を読みやすい形式で取得
     */
    public String getFormattedModifiedDate() {
        return modifiedDate.format(DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"));
    }
    
    /**
     * 観測点名を取得（拡張子を除く）
     */
    public String getObservationPoint() {
        int dotIndex = fileName.lastIndexOf('.');
        // Requiring dotIndex > 0 keeps a leading-dot name whole: ".ubx" stays ".ubx", "x.ubx"
        // gives "x", and "a.b.ubx" gives "a.b".
        if (dotIndex > 0) {
            return fileName.substring(0, dotIndex);
        }
        return fileName;
    }
    
    @Override
    public String toString() {
        // For example, "siteA/x.ubx (1.5 KB)".
        return String.format("%s/%s (%s)", siteName, fileName, getFormattedSize());
    }
}
