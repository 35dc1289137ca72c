package jp.evdarix.kabuto.orbisnet;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;

public class MlrtkController implements Initializable {
	@FXML
	private Button validateLicenseButton;

	@FXML
	private Button verifyLicenseButton;

	@FXML
	private Button clearLicenseButton;

	@FXML
	private Button copyDeviceIdButton;

	@FXML
	private Label deviceIdLabel;

	private LicenseManager licenseManager;

	@FXML
	private TextField registrationNumberField;

	@FXML
	private Label measuredRegNoLabel;

	@FXML
	private Label measuredXLabel;

	@FXML
	private Label measuredYLabel;

	@FXML
	private Label measuredHLabel;

	@FXML
	private Label measuredCoordSystemLabel;

	@FXML
	private ComboBox<String> coordinateSystemComboBox;

	@FXML
	private Button startLogButton;

	@FXML
	private Button stopLogButton;

	@FXML
	private Label logFilePathLabel;

	private ObservationLogger observationLogger;

	@FXML
	public Canvas backgroundCanvas;
	@FXML
	public Canvas trajectoryCanvas;
	@FXML
	public Canvas trackingCanvas;
	@FXML
	public Canvas overlayCanvas;
	@FXML
	public Canvas verticalCanvas;
	@FXML
	private Button connectButton;
	@FXML
	private Button disconnectButton;
	@FXML
	private Label bluetoothStatusLabel;
	@FXML
	private ComboBox<String> comPortComboBox;

	@FXML
	private Button connectNtripButton;

	@FXML
	private Button disconnectNtripButton;

	@FXML
	private TextField antennaHeightField;

	@FXML
	private Button saveCoordinateButton;

	@FXML
	private Label currentLatLabel;

	@FXML
	private Label currentLonLabel;

	@FXML
	private Label currentEllipsoidHLabel;

	@FXML
	private Label currentFixQualityDisplayLabel;

	@FXML
	private TextField correctionCxField;

	@FXML
	private TextField correctionCyField;

	@FXML
	private TextField correctionChField;

	@FXML
	private Pane graphicPane;

	@FXML
	private StackPane mapDisplayStackPane;

	private SiteManager siteManager;

	private double scaleX = 1.0, scaleY = 1.0;
	private double offsetX = 0, offsetY = 0;
	private double localDx = 0.0, localDy = 0.0, localDh = 0.0;

	private BluetoothSerialService bluetoothService;
	private NtripClient ntripClient;
	private BL2XY bl2xyConverter;
	private XY2BL xy2blConverter;
	private GraphicsContext trajGc;
	private final Preferences prefs = Preferences.userNodeForPackage(MlrtkController.class);
	private GraphicsContext bgGc, overlayGc;
	private double lastMouseX, lastMouseY;
	private AnimationTimer redrawTimer;
	private boolean isTrajectoryRecording = false;
	private boolean isVerticalTracking = false;
	private double trackingLocalScale = 5000.0;
	private DualLogger dualLogger;

	@FXML
	private TreeView<String> folderTreeView;

	@FXML
	private TableView<DataManagementController.FileItem> fileTableView;

	@FXML
	private TableColumn<DataManagementController.FileItem, Boolean> checkColumn;

	@FXML
	private TableColumn<DataManagementController.FileItem, String> fileNameColumn;

	@FXML
	private TableColumn<DataManagementController.FileItem, String> fileSizeColumn;

	@FXML
	private TableColumn<DataManagementController.FileItem, String> fileTypeColumn;

	@FXML
	private TableColumn<DataManagementController.FileItem, String> lastModifiedColumn;

	private ObservableList<DataManagementController.FileItem> fileList;

	@FXML
	private TableView<DataManagementController.FileItem> fileTableView2;

	@FXML
	private TableColumn<DataManagementController.FileItem, Boolean> checkColumn2;

	@FXML
	private TableColumn<DataManagementController.FileItem, String> fileNameColumn2;

	@FXML
	private TableColumn<DataManagementController.FileItem, String> fileSizeColumn2;

	@FXML
	private TableColumn<DataManagementController.FileItem, String> fileTypeColumn2;

	@FXML
	private TableColumn<DataManagementController.FileItem, String> lastModifiedColumn2;

	private ObservableList<DataManagementController.FileItem> fileList2;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		dualLogger = new DualLogger();
		observationLogger = new ObservationLogger();
		// Initialize runs after FXML injection, so these canvas fields are already set; a missing
		// fx:id in the layout would fail here.
		this.bgGc = this.backgroundCanvas.getGraphicsContext2D();
		this.trajGc = this.trajectoryCanvas.getGraphicsContext2D();
		this.overlayGc = this.overlayCanvas.getGraphicsContext2D();

		// The three map layers follow graphicPane, so they always share one size and draw in the
		// same pixel space.
		this.backgroundCanvas.widthProperty().bind(this.graphicPane.widthProperty());
		this.backgroundCanvas.heightProperty().bind(this.graphicPane.heightProperty());
		this.trajectoryCanvas.widthProperty().bind(this.graphicPane.widthProperty());
		this.trajectoryCanvas.heightProperty().bind(this.graphicPane.heightProperty());
		this.overlayCanvas.widthProperty().bind(this.graphicPane.widthProperty());
		this.overlayCanvas.heightProperty().bind(this.graphicPane.heightProperty());
		// The tracking canvas follows the stack pane instead, so its size can differ from the map
		// layers.
		this.trackingCanvas.widthProperty().bind(this.mapDisplayStackPane.widthProperty());
		this.trackingCanvas.heightProperty().bind(this.mapDisplayStackPane.heightProperty());

		this.mapDisplayStackPane.widthProperty().addListener((obs, oldVal, newVal) -> newVal.doubleValue());
		this.mapDisplayStackPane.heightProperty().addListener((obs, oldVal, newVal) -> newVal.doubleValue());

		this.mapDisplayStackPane.setOnMousePressed(event -> {
			lastMouseX = event.getX();
			lastMouseY = event.getY();

			event.consume();
		});
		// Panning moves the offset by the mouse movement since the last event. The last position
		// is updated each time, so the steps add up and do not compound.
		mapDisplayStackPane.setOnMouseDragged(event -> {
			double deltaX = event.getX() - lastMouseX;
			double deltaY = event.getY() - lastMouseY;
			this.offsetX += deltaX;
			this.offsetY += deltaY;
			lastMouseX = event.getX();
			lastMouseY = event.getY();

			event.consume();
		});
		mapDisplayStackPane.setOnScroll(event -> {
			double zoomFactor = 1.05;
			if (event.getDeltaY() < 0)
				zoomFactor = 1.0 / zoomFactor;

			double mouseX = event.getX();
			double mouseY = event.getY();

			// This keeps the map point under the cursor fixed while zooming. Example: mouse at
			// 100, offset 0, factor 1.05 gives 100 - 100 * 1.05 = -5, so the point at screen 100
			// stays at 100.
			this.offsetX = mouseX - (mouseX - this.offsetX) * zoomFactor;
			this.offsetY = mouseY - (mouseY - this.offsetY) * zoomFactor;
			// X and Y use the same factor, so the map aspect ratio holds across any number of
			// scroll steps.
			this.scaleX *= zoomFactor;
			this.scaleY *= zoomFactor;

			event.consume();
		});
		this.trackingCanvas.setOnScroll(event -> {
			// Tracking zoom only changes its own scale, not the map offset or scale. One step up
			// and one step down return to the same value, since 1.1 and 1/1.1 cancel.
			double zoomFactor = (event.getDeltaY() > 0) ? 1.1 : 1 / 1.1;
			this.trackingLocalScale *= zoomFactor;

			event.consume();
		});

		// A SiteManager failure only shows an error, and setup goes on with siteManager left null.
		// Code that uses it later, such as the file lists, depends on this succeeding.
		try {
			this.siteManager = new SiteManager();
			updateCurrentSiteDisplay();

			selectSite("NO.1");
		} catch (IOException e) {
			showError("現場管理機能の初期化に失敗しました: " + e.getMessage());
		}
		this.bluetoothService = new BluetoothSerialService();
		this.bluetoothService.setController(this);
		// The NTRIP client gets the Bluetooth service at construction, so the service must exist
		// first.
		this.ntripClient = new NtripClient(bluetoothService);
		this.bl2xyConverter = new BL2XY();
		this.xy2blConverter = new XY2BL();

		coordinateSystemComboBox.getItems().addAll("JGD2011 / Japan Plane Rectangular CS I",
				"JGD2011 / Japan Plane Rectangular CS II");
		coordinateSystemComboBox.getSelectionModel().selectFirst();

		registrationNumberField.setText("1");
		registrationNumberField.setOnAction(e -> onSaveCoordinateButtonClick());

		this.redraw();

		setupComPortSelection();
		setupBluetoothListeners();
		setupNtripClient();
		setupNtripListeners();
		setupCoordinateSystemComboBox();

		// The saved system is applied only if it is still one of the listed items. Otherwise the
		// first item stays selected.
		String savedSystem = prefs.get("coordinateSystem", null);
		if (savedSystem != null && coordinateSystemComboBox.getItems().contains(savedSystem)) {
			coordinateSystemComboBox.setValue(savedSystem);
		} else {
			coordinateSystemComboBox.getSelectionModel().selectFirst();
		}
		// This listener is added after the saved value is restored, so restoring does not write
		// the preference back or refresh the display.
		coordinateSystemComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
			if (newVal != null) {
				prefs.put("coordinateSystem", newVal);
				updateCoordinatesDisplay();
			}
		});

		String savedHeight = prefs.get("antennaHeight", "0.000");
		// The text is set before its listener is added, so loading the saved height does not save
		// it again.
		antennaHeightField.setText(savedHeight);
		antennaHeightField.textProperty().addListener((obs, oldVal, newVal) -> {
			// Blank or whitespace-only heights are not saved, so the last stored height is kept.
			// The display refresh is deferred to a later FX pulse.
			if (newVal != null && !newVal.trim().isEmpty()) {
				prefs.put("antennaHeight", newVal);
				Platform.runLater(this::updateCoordinatesDisplay);
			}
		});

		this.localDx = prefs.getDouble("localDx", 0.0);
		this.localDy = prefs.getDouble("localDy", 0.0);
		this.localDh = prefs.getDouble("localDh", 0.0);
		// Corrections are shown to three decimals. A stored 0.12345 appears as "0.123", while the
		// field keeps the full value.
		this.correctionCxField.setText(String.format("%.3f", this.localDx));
		this.correctionCyField.setText(String.format("%.3f", this.localDy));
		this.correctionChField.setText(String.format("%.3f", this.localDh));

		String savedRegNo = prefs.get("lastRegistrationNumber", "1");
		registrationNumberField.setText(savedRegNo);

		boolean logEnabled = prefs.getBoolean("logEnabled", false);
		// Logging is not started here. The buttons are set as if logging were active, and the
		// label says it will begin after connection.
		if (logEnabled) {
			restoreLogState();
			Platform.runLater(() -> {
				this.startLogButton.setDisable(true);
				this.stopLogButton.setDisable(false);
			});
			this.logFilePathLabel.setText("Will start logging after connection");
		}

		// All connection buttons start disabled. The COM port check below enables Connect only
		// when a port exists.
		this.connectButton.setDisable(true);
		this.disconnectButton.setDisable(true);
		this.connectNtripButton.setDisable(true);
		this.disconnectNtripButton.setDisable(true);
		this.saveCoordinateButton.setDisable(false);

		this.currentLatLabel.setText("N/A");
		this.currentLonLabel.setText("N/A");
		this.currentEllipsoidHLabel.setText("N/A");
		this.currentFixQualityDisplayLabel.setText("N/A");

		this.measuredRegNoLabel.setText("N/A");
		this.measuredXLabel.setText("N/A");
		this.measuredYLabel.setText("N/A");
		this.measuredHLabel.setText("N/A");
		this.measuredCoordSystemLabel.setText("N/A");

		// Incoming RTCM is passed to the receiver only while Bluetooth is connected. A write
		// failure is only printed and does not stop local processing or logging of the same data.
		this.ntripClient.setOnRtcmReceived(rtcmData -> {
			if (this.bluetoothService != null && this.bluetoothService.isConnected()) {
				try {
					this.bluetoothService.write(rtcmData);
				} catch (IOException e) {
					System.err.println("Error writing RTCM: " + e.getMessage());
				}
			}
			processRtcmData(rtcmData, rtcmData.length);

			if (dualLogger != null && dualLogger.isLogging()) {
				dualLogger.logRtcm(rtcmData);
			}
		});

		String[] portNames = this.bluetoothService.getAvailableComPorts();
		ObservableList<String> ports = FXCollections.observableArrayList(portNames);
		this.comPortComboBox.setItems(ports);

		if (!ports.isEmpty()) {
			this.comPortComboBox.getSelectionModel().selectFirst();
			this.bluetoothService.setComPortName(this.comPortComboBox.getSelectionModel().getSelectedItem());
			this.connectButton.setDisable(false);
		} else {
			this.connectButton.setDisable(true);
			this.bluetoothStatusLabel.setText("Bluetooth Status: No COM Ports Found");
		}

		// A remembered port that is still available is selected and connected automatically.
		// Otherwise the first port is selected, as in the block above.
		String lastPort = prefs.get("last_com_port", null);
		if (lastPort != null && ports.contains(lastPort)) {
			this.comPortComboBox.setValue(lastPort);
			autoConnect(lastPort);
		} else if (!ports.isEmpty()) {
			this.comPortComboBox.getSelectionModel().selectFirst();
			this.bluetoothService.setComPortName(this.comPortComboBox.getSelectionModel().getSelectedItem());
			this.connectButton.setDisable(false);
		} else {
			this.connectButton.setDisable(true);
			this.bluetoothStatusLabel.setText("Bluetooth Status: No COM Ports Found");
		}

		onLoadNtripServersButtonClick();

		// Each frame draws exactly one mode. Trajectory recording takes precedence over vertical
		// tracking, and the plain map is redrawn only when neither is active.
		this.redrawTimer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				if (isTrajectoryRecording) {
					// A hidden canvas is skipped, but the overlay is still drawn every frame while
					// recording.
					if (trackingCanvas.isVisible()) {
						drawTracking(trackingCanvas.getGraphicsContext2D());
					}
					drawTrackingOverlay(overlayCanvas.getGraphicsContext2D());
				} else if (isVerticalTracking) {
					if (verticalCanvas.isVisible()) {
						drawVerticalTracking(verticalCanvas.getGraphicsContext2D());
					}
				} else {
					redraw();
				}
			}
		};
		this.redrawTimer.start();

		// Deferred because the scene and window are not yet attached to the canvas during
		// initialize. Calling getScene() here would return null.
		Platform.runLater(() -> {
			verticalCanvas.getScene().getWindow().sizeToScene();
			verticalCanvas.getScene().getWindow().requestFocus();
		});
		saveCoordinateButton.setText("観測");

		licenseManager = new LicenseManager();

		// These controls may be absent from the loaded layout, so each one is null-checked before
		// use.
		if (deviceIdLabel != null) {
			deviceIdLabel.setText(licenseManager.getDeviceId());
		}

		if (validateLicenseButton != null) {
			validateLicenseButton.setOnAction(e -> activateLicense());
		}
		if (verifyLicenseButton != null) {
			verifyLicenseButton.setOnAction(e -> verifyLicense());
		}
		if (clearLicenseButton != null) {
			clearLicenseButton.setOnAction(e -> clearLicense());
		}
		if (copyDeviceIdButton != null) {
			copyDeviceIdButton.setOnAction(e -> copyDeviceId());
		}

		// This replaces the logger created at the start of initialize.
		observationLogger = new ObservationLogger();
		if (folderTreeView != null) {
			fileList = FXCollections.observableArrayList();
			setupFolderTreeView();
			setupDataManagementTable();
		}

		// The all-files table is filled only when its view exists in the layout.
		if (fileTableView2 != null) {
			fileList2 = FXCollections.observableArrayList();
			setupAllFilesTable();
			loadAllFiles();
		}
		updateLicenseStatus();
		initializeLicense();
		initializeFileManagement();
		initializeSatelliteDashboard();
	}

	/**
	 * The list is cleared first, so reloading never shows duplicate entries.
	 */
	private void loadAllFiles() {
		fileList2.clear();

		try {
			Path documentsFolder = siteManager.getBaseDirectory();
			// Observations is a sibling of the base directory, not a child of it.
			Path observationsFolder = documentsFolder.getParent().resolve("Observations");

			if (Files.exists(documentsFolder)) {
				// Only .log, .ubx and .rtcm files from the base directory are listed, with the
				// extension matched case-insensitively.
				List<Path> documentsFiles = Files.list(documentsFolder).filter(Files::isRegularFile).filter(path -> {
					String fileName = path.getFileName().toString().toLowerCase();
					return fileName.endsWith(".log") || fileName.endsWith(".ubx") || fileName.endsWith(".rtcm");
				}).collect(Collectors.toList());
				for (Path file : documentsFiles) {
					FileItemWrapper wrapper = new FileItemWrapper(file);
					// Each check box change refreshes the summary, so it always reflects the
					// current selection.
					wrapper.selectedProperty().addListener((obs, oldVal, newVal) -> updateAllFilesInfo());
					fileList2.add(wrapper);
				}
			}

			if (Files.exists(observationsFolder)) {
				List<Path> observationFiles = Files.list(observationsFolder).filter(Files::isRegularFile).filter(path -> {
					String fileName = path.getFileName().toString().toLowerCase();
					return fileName.endsWith(".csv") || fileName.endsWith(".sima");
				}).sorted((p1, p2) -> {
					try {
						return Files.getLastModifiedTime(p2).compareTo(Files.getLastModifiedTime(p1));
					} catch (IOException e) {
						return 0;
					}
				}).collect(Collectors.toList());
				for (Path file : observationFiles) {
					FileItemWrapper wrapper = new FileItemWrapper(file);
					wrapper.selectedProperty().addListener((obs, oldVal, newVal) -> updateAllFilesInfo());
					fileList2.add(wrapper);
				}
			}

			// Both folders are merged into one list ordered newest first, which replaces the
			// per-folder order.
			fileList2.sort((a, b) -> {
				try {
					return Files.getLastModifiedTime(b.getFilePath())
							.compareTo(Files.getLastModifiedTime(a.getFilePath()));
				} catch (IOException e) {
					return 0;
				}
			});

			// Deferred so the summary is computed after the table has received the sorted list.
			Platform.runLater(this::updateAllFilesInfo);

		} catch (IOException e) {
			System.err.println("!!! エラー: 全ファイル読み込み失敗 !!!");
			e.printStackTrace();
			showError("ファイル一覧の取得に失敗しました: " + e.getMessage());
		}
	}
	/**
	 * The folder tree shows a fixed set of three sites.
	 */
	private void setupFolderTreeView() {
	    if (folderTreeView == null) {
	        System.err.println("!!! ERROR: folderTreeView is NULL !!!");
	        return;
	    }

	    // ルートノード作成
	    TreeItem<String> root = new TreeItem<>("現場一覧");
	    root.setExpanded(true);

	    // 3つの現場を追加
	    for (String siteName : new String[]{"NO.1", "NO.2", "NO.3"}) {
	        try {
	            // This call runs for each site before its files are counted.
	            siteManager.getSiteFolder(siteName);

	            // ファイル数をカウント
	            List<Path> files = siteManager.getFilesInSite(siteName);
	            int fileCount = files.size();

	            // ツリー項目作成
	            String itemText = String.format("%s (%d件)", siteName, fileCount);
	            TreeItem<String> siteItem = new TreeItem<>(itemText);

	            root.getChildren().add(siteItem);
	        } catch (IOException e) {
	            System.err.println("!!! ERROR: " + siteName + " の読み込み失敗 !!!");
	            e.printStackTrace();
	        }
	    }

	    // ビューに設定
	    folderTreeView.setRoot(root);
	    folderTreeView.setShowRoot(true);

	    // 選択リスナー
	    folderTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
	        // The root has no parent, so selecting it does not load any files.
	        if (newValue != null && newValue.getParent() != null) { // ルートノードは除外
	            String itemText = newValue.getValue();
	            if (!itemText.equals("現場一覧")) {
	                // "NO.1 (3件)" → "NO.1" を抽出
	                String siteName = itemText.split(" ")[0];
	                loadSiteFiles(siteName);
	            }
	        }
	    });
	}

	/**
	 * Each cell value is a new property built from the item, so it shows the value at the time the
	 * cell is rendered.
	 */
	private void setupDataManagementTable() {
	    // チェックボックス列
	    checkColumn.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
	    checkColumn.setCellFactory(param -> new CheckBoxTableCell<>());

	    // ファイル名列
	    fileNameColumn.setCellValueFactory(cellData -> {
	        String fileName = cellData.getValue().getFileName();
	        return new SimpleStringProperty(fileName);
	    });

	    // サイズ列
	    fileSizeColumn.setCellValueFactory(cellData -> {
	        String size = cellData.getValue().getFormattedSize();
	        return new SimpleStringProperty(size);
	    });

	    // 種類列
	    fileTypeColumn.setCellValueFactory(cellData -> {
	        String type = cellData.getValue().getFileType();
	        return new SimpleStringProperty(type);
	    });

	    // 更新日時列
	    lastModifiedColumn.setCellValueFactory(cellData -> {
	        String date = cellData.getValue().getFormattedDate();
	        return new SimpleStringProperty(date);
	    });

	    // TableViewにセット
	    fileTableView.setEditable(true);
	    fileTableView.setItems(fileList);
	}

	private void setupAllFilesTable() {
	    checkColumn2.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
	    checkColumn2.setCellFactory(param -> new CheckBoxTableCell<>());

	    fileNameColumn2.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getFileName()));
	    fileSizeColumn2.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getFormattedSize()));
	    fileTypeColumn2.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getFileType()));
	    lastModifiedColumn2.setCellValueFactory(cellData -> new SimpleStringProperty(cellData.getValue().getFormattedDate()));

	    fileTableView2.setEditable(true);
	    fileTableView2.setItems(fileList2);
	}
}
