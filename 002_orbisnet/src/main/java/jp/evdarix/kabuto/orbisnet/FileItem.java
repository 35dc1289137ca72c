/*
 * Table row model over a java.io.File. The constructor reads the name, size, type and modification
 * time once into JavaFX string properties, alongside a selection flag. Later changes on disk are
 * not reflected, and delete removes the file but leaves these values as they were. Some accessors
 * return the same text under two names: getFileSize and getFormattedSize, getLastModified and
 * getFormattedDate.
 */
package jp.evdarix.kabuto.orbisnet;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class FileItem {
    private final File file;
    private final BooleanProperty selected;
    private final StringProperty fileName;
    private final StringProperty fileSize;
    private final StringProperty fileType;
    private final StringProperty lastModified;
    /**
     * Raw byte count, since fileSize holds only formatted text. File.length() gives 0 for a file
     * that does not exist.
     */
    private final long fileSizeBytes;
    
    private static final DateTimeFormatter DATE_FORMATTER = 
        DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
    
    public FileItem(File file) {
        this.file = file;
        this.selected = new SimpleBooleanProperty(false);
        this.fileName = new SimpleStringProperty(file.getName());
        this.fileSizeBytes = file.length();
        this.fileSize = new SimpleStringProperty(formatFileSize(file.length()));
        this.fileType = new SimpleStringProperty(getFileType(file));
        this.lastModified = new SimpleStringProperty(formatLastModified(file));
    }
    
    /**
     * ファイルサイズを読みやすい形式にフォーマット
     */
    private String formatFileSize(long size) {
        // For example, 999 gives "999 B", 1536 gives "1.50 KB" and 5,242,880 gives "5.00 MB".
        // There is no GB step, so larger files stay in MB.
        if (size < 1024) {
            return size + " B";
        } else if (size < 1024 * 1024) {
            return String.format("%.2f KB", size / 1024.0);
        } else {
            return String.format("%.2f MB", size / (1024.0 * 1024));
        }
    }
    
    /**
     * ファイル種別取得
     */
    private String getFileType(File file) {
        // The name is lowercased before matching, so "A.UBX" gives UBXログ. Names with no listed
        // suffix, .rtcm included, fall through to その他.
        String name = file.getName().toLowerCase();
        if (name.endsWith(".log")) {
            return "NMEAログ";
        } else if (name.endsWith(".ubx")) {
            return "UBXログ";
        } else if (name.endsWith(".csv")) {
            return "観測データ(CSV)";
        } else if (name.endsWith(".sima")) {
            return "観測データ(SIMA)";
        } else {
            return "その他";
        }
    }
    
    /**
     * 最終更新日時のフォーマット
     */
    private String formatLastModified(File file) {
        try {
            // Any failure here, such as a missing file, yields "-" instead of a date. The time is
            // shown in the system default zone using DATE_FORMATTER.
            BasicFileAttributes attrs = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            LocalDateTime dateTime = LocalDateTime.ofInstant(
                attrs.lastModifiedTime().toInstant(),
                ZoneId.systemDefault()
            );
            return dateTime.format(DATE_FORMATTER);
        } catch (Exception e) {
            return "-";
        }
    }
    
    // Getters
    public File getFile() { return file; }
    public long getFileSizeBytes() { return fileSizeBytes; }
    
    /**
     * ファイル削除
     */
    public boolean delete() {
        // Returns the result of File.delete, which is false when the file could not be removed.
        // The properties keep their old values either way.
        return file.delete();
    }
    
    // Selected property
    public BooleanProperty selectedProperty() { return selected; }
    public boolean isSelected() { return selected.get(); }
    public void setSelected(boolean value) { selected.set(value); }
    /**
     * Boxed form of isSelected.
     */
    public Boolean getSelected() {
        return selected.get();
    }
    
    // FileName property
    public StringProperty fileNameProperty() { return fileName; }
    public String getFileName() { return fileName.get(); }
    
     // FileSize property
    public StringProperty fileSizeProperty() { return fileSize; }
    public String getFileSize() { return fileSize.get(); }
    
    // FormattedSize（フォーマット済みサイズ）
    public String getFormattedSize() {
        return fileSize.get();
    }
    
    // FileType property
    public StringProperty fileTypeProperty() { return fileType; }
    public String getFileType() { return fileType.get(); }
    
    // LastModified property
    public StringProperty lastModifiedProperty() { return lastModified; }
    public String getLastModified() { return lastModified.get(); }
    
    // FormattedDate（フォーマット済み日時）
    public String getFormattedDate() {
        return lastModified.get();
    }
}
