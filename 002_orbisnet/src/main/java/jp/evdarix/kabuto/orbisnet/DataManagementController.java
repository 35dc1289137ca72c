/*
 * Drives a JavaFX screen that lists sites in a tree and shows the chosen site's files in a
 * checkbox table with totals. initialize creates a SiteManager and an observable file list, fills
 * the tree with fixed site names and their file counts, then binds the table columns. Picking a
 * tree row goes through handleTreeSelection to loadFiles, which rebuilds fileList from SiteManager
 * and refreshes the total, selection and folder labels. The selection count and the enabled state
 * of the share, email and delete buttons follow fileList through its change listener. Dialogs are
 * queued onto the JavaFX thread with Platform.runLater.
 */
package jp.evdarix.kabuto.orbisnet;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;

/**
 * データ管理画面のコントローラ。
 * 現場ごとのファイル一覧の表示と選択を扱う。
 */
public class DataManagementController {

    // ====== FXMLコンポーネント ======
    @FXML private TreeView<String> folderTreeView;
    @FXML private Label currentSiteLabel;
    @FXML private Label totalInfoLabel;
    @FXML private Label selectedCountLabel;
    @FXML private Button selectAllButton;
    @FXML private Button deselectAllButton;
    @FXML private Button refreshButton;
    
    @FXML private TableView<FileItem> fileTableView;
    @FXML private TableColumn<FileItem, Boolean> checkColumn;
    @FXML private TableColumn<FileItem, String> fileNameColumn;
    @FXML private TableColumn<FileItem, String> fileSizeColumn;
    @FXML private TableColumn<FileItem, String> fileTypeColumn;
    @FXML private TableColumn<FileItem, String> lastModifiedColumn;
    
    // 外部連携・操作ボタン
    @FXML private Button shareButton;
    @FXML private Button emailButton;
    @FXML private Button deleteButton; 
    
    @FXML private Label siteInfoLabel;
    
    // ====== データ／管理オブジェクト ======
    private SiteManager siteManager;
    /**
     * Backing list of the table. It is created in initialize before setupTableView binds it and
     * attaches its listener, so replacing it later would leave the table and the listener on the
     * old list.
     */
    private ObservableList<FileItem> fileList;
    /**
     * Bare site name whose files are listed, taken from the tree label. It is null before any pick
     * and while the root row is selected.
     */
    private String currentSite = null;
    
    // ====== ファイルアイテムクラス ======
    public static class FileItem {
        /**
         * Row model for the table. Inside this controller the name FileItem means this nested
         * class, not the top-level FileItem of the same package. Only the checkbox state is stored
         * here; each file detail is read from the wrapped UbxFile on every call.
         */
        private final UbxFile ubxFile;
        private final BooleanProperty selected;
        
        public FileItem(UbxFile ubxFile) {
            this.ubxFile = ubxFile;
            // Rows start unticked, so a freshly loaded site has a selection count of zero.
            this.selected = new SimpleBooleanProperty(false);
        }
        
        public UbxFile getUbxFile() { return ubxFile; }
        public BooleanProperty selectedProperty() { return selected; }
        public boolean isSelected() { return selected.get(); }
        public void setSelected(boolean value) { selected.set(value); }
        
        public String getFileName() { return ubxFile.getFileName(); }
        public Path getFilePath() { return ubxFile.getFilePath(); }
        public String getFormattedSize() { return ubxFile.getFormattedSize(); }
        
        // 拡張子からファイルタイプ文字列を取得
        public String getFileType() {
            // Matching is done on the lowercased name, so "DATA.RTCM" maps to 観測データ(RTCM). The
            // first matching suffix wins, and any other name gives その他.
            String name = getFileName().toLowerCase();
            if (name.endsWith(".log")) return "NMEAログ";
            if (name.endsWith(".ubx")) return "UBXログ";
            if (name.endsWith(".csv")) return "観測データ(CSV)";
            if (name.endsWith(".sima")) return "観測データ(SIMA)";
            if (name.endsWith(".rtcm")) return "観測データ(RTCM)";
            return "その他";
        }
        public String getFormattedDate() { return ubxFile.getFormattedModifiedDate(); }
    }
    
    /**
     * FXMLロード後の初期化
     */
    @FXML
    public void initialize() {
        // SiteManager must exist before setupFolderTree queries it, and fileList must exist before
        // setupTableView hands it to the table, so this order matters. An IOException in the block
        // is logged and shown in an error dialog, and the setup steps after it are skipped.
        try {
            // 1. 管理マネージャーとデータリストの初期化
            siteManager = new SiteManager();
            // Each item's checkbox property is watched, so ticking one row is a list change too.
            fileList = FXCollections.observableArrayList(item -> new Observable[] {item.selectedProperty()});
            
            // 2. UIコンポーネントのセットアップ
            setupFolderTree();
            setupTableView();
            
        } catch (IOException e) {
            System.err.println("ERROR: 初期化失敗");
            e.printStackTrace();
            showError("初期化エラー", "データ管理画面の初期化に失敗しました: " + e.getMessage());
        }
    }
    
/**
 * フォルダツリーの初期化・構築 (リスト表示用)
 */
private void setupFolderTree() {
    // Without the injected tree there is nothing to fill. The method logs, returns, and installs
    // no selection listener.
    if (folderTreeView == null) {
        System.err.println("ERROR: folderTreeView is NULL!");
        return;
    }
    
    TreeItem<String> root = new TreeItem<>("現場一覧");
    root.setExpanded(true);
    
    // Site names are fixed here. Each one becomes the prefix of its tree label, which
    // handleTreeSelection later splits back out.
    String[] siteNames = {"NO.1", "NO.2", "NO.3"};
    
    for (String siteName : siteNames) {
        // Each site is read in its own try. A site whose listing fails is logged and left out of
        // the tree, while the other sites still appear.
        try {
            siteManager.getSiteFolder(siteName);
            
            // ファイル数を取得
            List<Path> files = siteManager.getFilesInSite(siteName);
            // The count is taken once when the tree is built. The label is not refreshed when the
            // site's files change later.
            int fileCount = files.size();
            
            // ルートからの子アイテムとしてTreeItemを追加
            // 表示フォーマット: "NO.1 (6件)"
            String itemText = String.format("%s (%d件)", siteName, fileCount);
            
            TreeItem<String> siteItem = new TreeItem<>(itemText);
            root.getChildren().add(siteItem);
            
        } catch (IOException e) {
            System.err.println("ERROR: " + siteName + " の読み込み失敗");
            e.printStackTrace();
        }
    }
    
    folderTreeView.setRoot(root);
    folderTreeView.setShowRoot(true); // "現場一覧" をルートとして表示
    
    // 選択リスナー
    folderTreeView.getSelectionModel().selectedItemProperty().addListener(
        (observable, oldValue, newValue) -> handleTreeSelection(newValue));
}
    
private void handleTreeSelection(TreeItem<String> item) {
    // A null item arrives when the selection is cleared. It is ignored, so the table keeps its
    // rows.
    if (item == null) return;

    // "現場一覧" が選択された場合はnullをセットして return します。
    if (item.getValue().equals("現場一覧")) {
        currentSite = null;
        currentSiteLabel.setText("現場を選択してください");
        // Clearing fires the list listener, which resets the selection label and disables the
        // action buttons. updateTotalInfo then shows 0 files and 0 B.
        fileList.clear();
        updateTotalInfo();
        return;
    }
    
    // "NO.X (N件)" 形式から現場名を抽出
    // TreeItemに表示されているテキストを取得
    String itemText = item.getValue(); 
    
    // テキストの先頭から最初のスペースまでを現場名として扱う
    // 例: "NO.1 (6件)" から "NO.1" を抽出
    String siteName = itemText.split(" ")[0];

    // siteNameをcurrentSiteにセットし、loadFiles()を呼び出す
    currentSite = siteName;
    // currentSite is set before loading. If loadFiles fails, it already holds the new name while
    // the table still shows the previous site's rows.
    loadFiles(currentSite);
}
    
    /**
     * テーブルビューの初期化・設定
     */
    private void setupTableView() {
        // Returning the row's own property, not a copy, lets the checkbox cell write the tick
        // straight back into the FileItem.
        checkColumn.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        checkColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkColumn));
        // CheckBoxTableCell accepts clicks only when both the column and the table are editable.
        // The table is made editable further down.
        checkColumn.setEditable(true);
        
        // Each text cell gets a fresh read-only snapshot of the value, so the text changes only
        // when the table rebuilds or refreshes its cells.
        fileNameColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
            cellData.getValue().getFileName()));
        fileSizeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
            cellData.getValue().getFormattedSize()));
        fileTypeColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
            cellData.getValue().getFileType()));
        lastModifiedColumn.setCellValueFactory(cellData -> new SimpleStringProperty(
            cellData.getValue().getFormattedDate()));
        
        fileTableView.setItems(fileList);
        fileTableView.setEditable(true);
        
        // This listener fires on add and remove, and on a checkbox toggled in a row, through the
        // list's extractor.
        fileList.addListener((ListChangeListener<Object>) c -> updateSelectionInfo());
    }
    
    /**
     * ファイル一覧読み込み処理
     */
    private void loadFiles(String siteName) {
        try {
            // The listing is fetched before the list is cleared. A failure therefore leaves the
            // previous rows and labels untouched and only shows an error dialog.
            List<Path> files = siteManager.getFilesInSite(siteName);
            
            fileList.clear();
            for (Path file : files) {
                // Every add fires the list listener, so the selection label is recomputed as rows
                // arrive. The direct call below runs once more after the last row.
                fileList.add(new FileItem(new UbxFile(file)));
            }
            currentSiteLabel.setText("現場: " + siteName);
            
            updateTotalInfo();
            updateSelectionInfo();
            updateSiteInfo(siteName);
            
        } catch (IOException e) {
            showError("エラー", "ファイル一覧の取得に失敗しました: " + e.getMessage());
        }
    }
    
    private void updateTotalInfo() {
        int totalFiles = fileList.size();
        long totalSize = fileList.stream().mapToLong(item -> item.getUbxFile().getFileSize()).sum();
        
        String sizeStr;
        // The steps are powers of 1024. For example, 1536 bytes gives "1.5 KB", 3,145,728 gives
        // "3.0 MB", and an empty list gives "0 B". The int products stay below Integer.MAX_VALUE
        // before they are widened for the long comparison.
        if (totalSize < 1024) {
            sizeStr = totalSize + " B";
        } else if (totalSize < 1024 * 1024) {
            sizeStr = String.format("%.1f KB", totalSize / 1024.0);
        } else if (totalSize < 1024 * 1024 * 1024) {
            sizeStr = String.format("%.1f MB", totalSize / (1024.0 * 1024));
        } else {
            sizeStr = String.format("%.1f GB", totalSize / (1024.0 * 1024 * 1024));
        }
        
        totalInfoLabel.setText(String.format("合計: %d ファイル (%s)", totalFiles, sizeStr));
    }
    
    private void updateSelectionInfo() {
        // Counts ticked rows across the whole list. It runs from the list listener on every add,
        // remove or tick, and also when called directly.
        long selectedCount = fileList.stream().filter(FileItem::isSelected).count();
        selectedCountLabel.setText(String.format("選択: %d ファイル", selectedCount));
        
        boolean hasSelection = selectedCount > 0;
        // With nothing ticked, including an empty list, all three action buttons are disabled.
        shareButton.setDisable(!hasSelection);
        emailButton.setDisable(!hasSelection);
        deleteButton.setDisable(!hasSelection);
    }
    
    private void updateSiteInfo(String siteName) {
        // Nothing happens when no siteInfoLabel was injected. Any exception from getSiteFolder
        // falls back to showing the site name instead of the folder path.
        if (siteInfoLabel != null) {
            try {
                Path siteFolder = siteManager.getSiteFolder(siteName);
                siteInfoLabel.setText("保存先: " + siteFolder.toString());
            } catch (Exception e) {
                siteInfoLabel.setText("現場: " + siteName);
            }
        }
    }
    
    @FXML
    private void handleSelectAll() {
        // Each setSelected fires a list change through the extractor, so the label updates row by
        // row. refresh then redraws the checkbox cells, and the last call settles the count.
        fileList.forEach(item -> item.setSelected(true));
        fileTableView.refresh();
        updateSelectionInfo();
    }
    
    @FXML
    private void handleDeselectAll() {
        // Same sequence as handleSelectAll, but every row ends unticked, which leaves the action
        // buttons disabled.
        fileList.forEach(item -> item.setSelected(false));
        fileTableView.refresh();
        updateSelectionInfo();
    }
    
    private void showInfo(String title, String message) {
        // The dialog is built and shown later on the JavaFX application thread. This method
        // returns at once and can be called from any thread; showAndWait blocks only the queued
        // task.
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle(title); alert.setHeaderText(null); alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    private void showWarning(String title, String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(title); alert.setHeaderText(null); alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    private void showError(String title, String message) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title); alert.setHeaderText(null); alert.setContentText(message);
            alert.showAndWait();
        });
    }
}
