/*
 * Runs the main screen of a GNSS field-survey tool. It splits the receiver's serial bytes into UBX
 * frames and NMEA sentences, converts GGA positions to plane rectangular coordinates with grid and
 * geoid corrections, and draws reference points, the current position and tracks on stacked
 * canvases. initialize wires services, preferences and tables in order, then starts an
 * AnimationTimer whose drawing depends on the tracking-mode flags. A GGA sentence updates
 * currentLatitude and related fields; updateCoordinatesDisplay and onMessageReceived then fill the
 * static bhdd, lldd, geoidval and JGD2011H, from which currentX and currentY follow. NTRIP
 * corrections are forwarded to the receiver and scanned for base-station messages.
 */
package jp.evdarix.kabuto.orbisnet;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.animation.AnimationTimer;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;


/**
 * Controller for the main FXML view. Its state is plain fields, read and written by handlers,
 * runLater blocks and the redraw timer. The byte-splitter state for incoming serial data also
 * lives in fields, so bytes from two streams passed in interleaved would be mixed together.
 */
public class MlrtkController implements Initializable {
    
    // 座標サンプルを時刻付きで保持するクラス
    private static class PositionSample {
        /**
         * Plane coordinates in metres as given by updatePositionAccuracy, where x and y are
         * currentX and currentY and h is JGD2011H.
         */
        double x;
        double y;
        double h;
        long timestamp;
        
        /**
         * The timestamp is taken from the wall clock at construction rather than passed in, so it
         * records when the sample entered the window.
         */
        public PositionSample(double x, double y, double h) {
            this.x = x;
            this.y = y;
            this.h = h;
            this.timestamp = System.currentTimeMillis();
        }
    }
    /**
     * The license controls are partly optional: most handlers null-check the buttons and boxes
     * before use, while licenseKeyField and licenseStatusLabel are used directly and must be
     * present in the FXML.
     */
    @FXML private TextField licenseKeyField;
    @FXML private Button validateLicenseButton;
    @FXML private Button verifyLicenseButton;
    @FXML private Button clearLicenseButton;
    @FXML private Button copyDeviceIdButton;
    @FXML private Label licenseStatusLabel;
    @FXML private Label licenseExpiryLabel;
    @FXML private Label licenseTypeLabel;
    @FXML private Label deviceIdLabel;
    @FXML private HBox expiryBox;
    @FXML private HBox typeBox;
    /**
     * Created in initialize and created again in initializeLicense, which initialize calls later;
     * the handlers read this field when they run, so they all use the second instance.
     */
    private LicenseManager licenseManager;

    // 計測管理
    @FXML private TextField registrationNumberField;
    /**
     * These show the corrected plane X, Y and H as text with three decimals. Other methods read
     * the texts back as numbers (updateBaseStationDisplay, onLocalizationButtonClick,
     * getCurrentCoordinates), so a blank or "N/A" text means no usable position.
     */
    @FXML private TextField xCoordField;
    @FXML private TextField yCoordField;
    @FXML private TextField hCoordField;

    /**
     * Filled only by saveObservationResult, with the values of the last saved observation;
     * initialize sets them to "N/A".
     */
    @FXML private Label measuredRegNoLabel;
    @FXML private Label measuredXLabel;
    @FXML private Label measuredYLabel;
    @FXML private Label measuredHLabel;
    @FXML private Label measuredCoordSystemLabel;
    /**
     * Ends up holding the system numbers "1" to "19" after setupCoordinateSystemComboBox;
     * updateCoordinatesDisplay parses the selected text as an integer into selectedKei.
     */
    @FXML private ComboBox<String> coordinateSystemComboBox; // 座標系選択コンボボックス
   
    
    // フィールド変数として
    private int nextPointNumber = 1;  // 次の測点番号
    private String prefix = "";        // プレフィックス（P、Pile など）
    /**
     * The DOP labels are written both by updateDopValues and again by parseGsaSentence;
     * resetAccuracyData returns them to "N/A".
     */
    @FXML private Label pdopLabel;
    @FXML private Label hdopLabel;
    @FXML private Label vdopLabel;
    @FXML private Button startLogButton;
    @FXML private Button stopLogButton;
    @FXML private Label logFilePathLabel;

    /**
     * Recreated later in initialize, so the instance used by saveObservationResult and the export
     * handler is the last one made there.
     */
    private ObservationLogger observationLogger;
    /**
     * Last DOP values from a GSA sentence whose three DOP fields were numeric, 0.0 until then;
     * saveObservationResult copies them into each stored observation.
     */
    private double currentPdop = 0.0;
    private double currentHdop = 0.0;
    private double currentVdop = 0.0;
    
    // RTCM1005パーサーとの連携
    private RtcmMessageParser rtcmParser = new RtcmMessageParser();
    /**
     * Last base-station position decoded from an RTCM 1005 or 1006 message; null until one has
     * been seen.
     */
    private Rtcm1005Parser.StationPosition baseStationPosition = null;
    
    // 基準局情報表示用
    @FXML private Label baseStationXLabel;            // 基準局X座標
    @FXML private Label baseStationYLabel;            // 基準局Y座標
    @FXML private Label baseStationHLabel;            // 基準局標高
    @FXML private Label baseStationDistanceLabel;     // 基準局距離
    
    // 現在の座標系を保持（メッセージ区別用）
    private String currentCoordinateSystem = "";
    
    // PDOP値の静的保持
    public static String staticPdop;

    // スカイプロット画面関連
    @FXML private Button showSkyPlotButton;
    /**
     * Non-null only while the sky plot window exists. Its close handler sets both fields back to
     * null, and parseGsaSentence stops sending used satellites once the controller is null.
     */
    private Stage skyPlotStage = null;
    private SkyPlotController skyPlotController = null;
    // 水平&垂直分析関連
    @FXML private Label horizontalRmsLabel;
    /**
     * Once three samples exist, the RMS labels hold plain numbers with four decimals.
     * parseGsaSentence parses these texts back as the horizontal and vertical RMS for the
     * dashboard.
     */
    @FXML private Label verticalRmsLabel;
    
    // 直近の座標サンプル保持用
    private Queue<PositionSample> recentSamples = new LinkedList<>();
    /**
     * Size of the sliding window of recent positions behind the RMS figures; with fewer than three
     * samples no RMS is shown.
     */
    private static final int MAX_SAMPLES = 10;  // サンプリングバッファ数

    // staticインスタンス用
    private static MlrtkController instance;
    /**
     * Canvas layers: backgroundCanvas holds the grid, trajectoryCanvas the reference points and
     * plotted segments, and overlayCanvas the current-position marker. trackingCanvas is the
     * horizontal tracking view and the two vertical canvases the height-against-time graph.
     * initialize binds the first three to graphicPane's size.
     */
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
    public Canvas verticalOverlayCanvas;
    /**
     * Copies of the last arguments to the styled showAlert overload, which records them here
     * before posting the dialog.
     */
    private Alert.AlertType alertType;
    private String title;
    private String message;
    @FXML private Label welcomeText;
    @FXML private Button exitButton;
    @FXML private Button loadReferenceFileButton;
    @FXML private Button connectButton;
    @FXML private  Button disconnectButton;
    @FXML private  Label bluetoothStatusLabel;
    @FXML private ComboBox<String> comPortComboBox;
    @FXML private Button loadPortsButton;
    @FXML private ComboBox<NtripConfig> ntripInfoComboBox;
    @FXML private Button loadNtripServersButton;
    @FXML private TextField ntripUrlInput;
    @FXML private TextField ntripPortInput;
    @FXML private TextField ntripMountPointInput;
    @FXML private TextField ntripUsernameInput;
    @FXML private TextField ntripPasswordInput;
    @FXML private Button saveNtripButton;
    @FXML private Button connectNtripButton;
    @FXML private Button disconnectNtripButton;
    @FXML private Label ntripStatusLabel;
    @FXML private CheckBox convertTermCheckbox;
    @FXML private Label fixQualityLabel;
    @FXML private Label nearestLabel;
    @FXML private TextField antennaHeightField;
    @FXML private Button saveCoordinateButton;
    @FXML private  Button startTrajectoryButton;
    @FXML private Button startVerticalTrackingButton;
    @FXML private  Button endTrajectoryButton;
    @FXML private Label currentLatLabel;
    @FXML private  Label currentLonLabel;
    @FXML private Label currentEllipsoidHLabel;
    @FXML private  Label currentFixQualityDisplayLabel;
    @FXML private Label rawNmeaLabel;
    @FXML private Label xyCoordinatesLabel;
    @FXML private TextField correctionCxField;
    @FXML private TextField correctionCyField;
    @FXML private TextField correctionChField;
    @FXML  private Pane graphicPane;
    @FXML private  StackPane mapDisplayStackPane;
    @FXML private  ImageView welcomeImageView; // ウェルカム画像用のImageView
    
    /**
     * FXMLLoader creates the controller through this constructor, so the static instance points at
     * the controller of the most recently loaded view.
     */
    public MlrtkController() {
        instance = this;
    }
    
    /**
     * Returns null until a controller has been constructed.
     */
    public static MlrtkController getInstance() {
        return instance;
    }

    // トラジェクトリモード用フラグ
    private boolean trajectoryMode = false;

    // 情報ペインの新規ラベル用
    @FXML private VBox satelliteDashboard;
    @FXML private ProgressBar gpsProgressBar;
    @FXML private ProgressBar glonassProgressBar;
    @FXML private ProgressBar galileoProgressBar;
    @FXML private ProgressBar qzssProgressBar;
    @FXML private Label gpsCountLabel;
    @FXML private Label glonassCountLabel;
    @FXML private Label galileoCountLabel;
    @FXML private Label qzssCountLabel;
    @FXML private Label totalSatelliteLabel;
    @FXML private Label dashboardFixStatusLabel;
    @FXML private Label dashboardHdopLabel;
    @FXML private Label dashboardVdopLabel;
    @FXML private Label dashboardHRmsLabel;
    @FXML private Label dashboardLatLabel;
    @FXML private Label dashboardLonLabel;
    @FXML private Label dashboardAltLabel;
    @FXML private Label dashboardUpdateTimeLabel;

    // 測点選択用ラベルボタン
    @FXML private Button btnSite1;
    @FXML private Button btnSite2;
    @FXML private Button btnSite3;

    // 現在の測点のラベル
    @FXML private Label lblCurrentSite;
    @FXML private TextField txtObservationPoint;
    
    // ファイル管理ボタン
    @FXML private Button btnDataManagement;
    
    /**
     * With isUbxLogging, this is the per-observation UBX file. onSaveCoordinateButtonClick or
     * startLogging opens it, onUbxDataReceived writes to it only while both are set, and
     * stopUbxLogging closes it and clears both.
     */
    private FileOutputStream ubxOutputStream;
    private boolean isUbxLogging = false;
    /**
     * Null if its constructor throws in initialize; the file-table and save methods use it
     * directly, so they depend on that construction having succeeded.
     */
    private SiteManager siteManager;
    /**
     * One of "NO.1", "NO.2" or "NO.3", set by selectSite; it names the site folder that new
     * observation UBX files go into.
     */
    private String currentSite = "NO.1";
    private FileOutputStream currentUbxOutputStream;
    private Path currentUbxFilePath;
    
    // 衛星数保持用
    private int gpsCount = 0;
    /**
     * Last visible-satellite counts per system from GSV sentences; updateSatelliteCount replaces
     * one of them and shows their sum as the total.
     */
    private int glonassCount = 0;
    private int galileoCount = 0;
    private int qzssCount = 0;

    private final boolean mapMode = false;

    private final boolean isMapLoaded = false;
    
    // 別ウインドウの地図表示用フラグ
    private boolean isMapWindowOpen = false;
    
    // HTTPサーバー関連フィールド
    private SimpleHttpServer httpServer;
    private static final boolean isBrowserMode = false;
    private static final boolean isServerRunning = false;
    
    // 座標変換関連フィールド
    private double scaleX = 1.0;
    /**
     * With scaleX and the two offsets, this maps plane metres to graphicPane pixels. transformY
     * gives the horizontal pixel as y * scaleX + offsetX, and transformX gives the vertical pixel
     * as x * scaleY + offsetY. Dragging adds to the offsets and scrolling multiplies both scales;
     * autoAdjustPlotRange, fitToView and updateReferencePointDisplay recompute them.
     */
    private double scaleY = 1.0;
    private double offsetX = 0.0;
    private double offsetY = 0.0;
    private double latestDisplayX = 0.0;
    private double latestDisplayY = 0.0;
    
   @FXML
   private WebEngine webEngine;

   // 地図連動用フィールド
    private double localDx = 0.0;
    /**
     * localDx, localDy and localDh are local offsets in metres added to the converted X, Y and H.
     * They are restored from preferences in initialize, changed by the localization dialog and
     * zeroed by the reset button, and written back to preferences each time.
     */
    private double localDy = 0.0;
    private double localDh = 0.0;

    // 計測強制の為仮の設定
    private static final double SCALE = 3.0;     // 地図のスケーリング係数（適宜調整）
    /**
     * Static results of onMessageReceived. dB and dL (arc-seconds) and dH (metres) are the
     * interpolated corrections from the semi* tables; bhdd and lldd are latitude and longitude in
     * degrees after subtracting them. geoidval is the interpolated geoid height, and JGD2011H the
     * height after the antenna, dH and the geoid are subtracted.
     */
    public static double dB;    // B変換用フィールド
    public static double bhdd;  // Bh変換用フィールド
    public static double dL;    // L変換用フィールド
    public static double lldd;    // L変換用フィールド
    public static double dH;    // 楕円体高
    public static double geoidval;   //ジオイド高
    public static double JGD2011H;  //平均海面高
    /**
     * System number 1 to 19, parsed from the combo box by updateCoordinatesDisplay, or 0 when
     * nothing could be parsed; every BL2XY and XY2BL call in this class takes it.
     */
    public static int selectedKei;  //選択平面直角座標系
    /**
     * Metres, parsed from antennaHeightField by updateCoordinatesDisplay and subtracted from the
     * ellipsoid height.
     */
    public static double antennaHeight; //アンテナの高さ

    // 計測接続変数
    private int kon2gen = 0;
    
    private Circle previousPoint = null;
    
    // 連続ポイントの基準管理用
    private final Double baseX = null;
    private final Double baseY = null;
    private final Double lastPlottedX = null;
    private final Double lastPlottedY = null;
    private final boolean keepLastAsBase = false;
    
    // Bluetooth接続用フィールド
    private BluetoothSerialService bluetoothService;

    // ntrip接続用フィールド
    private NtripClient ntripClient;
    
    // 座標変換ツール
    private BL2XY bl2xyConverter;
    /**
     * Handed to SimpleHttpServer together with the reference points and selectedKei.
     */
    private XY2BL xy2blConverter;
    
    // 現在の座標データ保存用
    private double currentLatitude = 0;
    /**
     * Raw GGA latitude and longitude in degrees and ellipsoid height in metres, 0 until the first
     * GGA; updateCoordinatesDisplay treats a zero latitude or longitude as no position yet.
     */
    private double currentLongitude = 0;
    private double currentEllipsoidHeight = 0;
    /**
     * GGA fix-quality code of the latest sentence (0 invalid, 1 single, 2 DGPS, 4 fix, 5 float and
     * so on); it selects colours and labels.
     */
    private int currentFixQuality = 0;
    
    // 座標変換用の基準点情報
    // NaN until the first fix sets the plot range around it
    private double plotMinX = Double.NaN, plotMaxX, plotMinY, plotMaxY;
    private final double plotWidth = 800;     // プロットパネルの幅（ピクセル）
    private final double plotHeight = 600;// プロットパネルの高さ（ピクセル）

    // 画面描画関連の設定
    private Double centerLat = null;  // 地図の中心緯度
    private Double centerLon = null;  // 地図の中心経度
    private static final double PIXELS_PER_DEGREE = 1000000; // デフォルトのスケール

    /**
     * Points read from the reference CSV, with x as northing and y as easting in metres. Drawing,
     * the nearest-point label, autoAdjustPlotRange and the map server all read this list.
     */
    private List<ReferencePoint> referencePoints = new ArrayList<>();
    private final List<Node> referencePointGraphics = new ArrayList<>();
    private final boolean mapViewVisible = true;
    /**
     * Current plane position with the local offsets applied, X as northing and Y as easting.
     * Written by onNmeaDataReceived and updateCoordinatesDisplay and read by the drawing methods.
     */
    private double currentX = 0.0;
    private double currentY = 0.0;
    private final double scale = 0.5;
  
    @FXML
    private GraphicsContext gc;
    
    // 軌跡表示用のGraphicsContext
    private GraphicsContext trajGc;  // ← 軌跡専用のキャンバス用

    /**
     * Previous point of the plotted line: each drawing step draws from here to the new point and
     * then stores the new point.
     */
    private double lastX;
    private double lastY;
    private final double originX = 0.0;      // グリッドの原点X
    private final double originY = 0.0;      // グリッドの原点Y
    private final double canvasWidth = 800.0;  // キャンバスの幅
    private final double canvasHeight = 600.0; // キャンバスの高さ
    private final List<Node> gridGraphics = new ArrayList<>();
    
    // 軸ラベルテキスト
    private Text xAxisLabel = null;  // X軸ラベル（北方向）
    private Text yAxisLabel = null;  // Y軸ラベル（東方向）
    
    // グリッド表示用フラグ
    private final boolean useReferencePointForScale = true;  // 基準点を使って自動スケール計算するかどうか
    
    // 保存する座標値を保持
    private Double pendingLat = null;
    private Double pendingLon = null;

    // プリファレンスのキー
    private final Preferences prefs = Preferences.userNodeForPackage(MlrtkController.class);
    /**
     * Saved after each successful connection; initialize reconnects to it when the port is still
     * listed.
     */
    private static final String PREF_LAST_PORT  = "last_com_port";
    /**
     * Name of the NTRIP configuration last connected; onLoadNtripServersButtonClick selects the
     * configuration with this name when it is present.
     */
    private static final String PREF_LAST_NTRIP = "last_ntrip_config";

 // --- メイン分割ペイン ---
    @FXML private SplitPane mainSplitPane;

    // GraphicsContext
    private GraphicsContext bgGc;
    private GraphicsContext overlayGc;

    // トラジェクトリ表示フラグ
    private final boolean showTrajectory = false; // トラジェクトリ表示を無効化
    
    // 現在値ドットフラグ
    private boolean shouldDrawCurrentPoint = false;
    
    // NMEAデータ受信状態フラグ
    private boolean isNmeaDataAvailable = false;
    
    // マウス操作のドラッグ管理
    private double lastMouseX, lastMouseY;

    // 連続ポイント処理の前回座標保持
    private double lastPointX = Double.NaN, lastPointY = Double.NaN;

    // リアルタイム描画最適化用
    private Timeline redrawDelayTimeline;
    private final long REDRAW_DELAY_MS = 300; // 描画遅延時間をミリ秒で指定
    /**
     * Started in initialize and not stopped anywhere in this class. It draws once per JavaFX pulse
     * on the application thread, so its drawing code reads fields that other FX-thread code writes
     * without locking.
     */
    private AnimationTimer redrawTimer; // フレーム最適化用タイマー
    
    // データ保持
    private List<ReferencePoint> trajectoryPoints = new ArrayList<>();
    private List<Double> heightTrajectory = new ArrayList<>();
    private double trackingCenterH = 0.0;
    /**
     * isTrajectoryRecording selects horizontal tracking and isVerticalTracking the height graph.
     * The redraw timer checks them in that order; the start and end buttons and reference-file
     * loading set them.
     */
    private boolean isTrajectoryRecording = false;
    private boolean isVerticalTracking = false;
    private AnimationTimer trajectoryTimer;
    /**
     * Plane position at the centre of trackingCanvas, taken from the current position when
     * horizontal tracking starts.
     */
    private double trackingCenterX = 0.0;
    private double trackingCenterY = 0.0;
    private double savedScaleX = 1.0;        // 定点追尾モード開始時の保存スケーリング値   //　デフォルト値はここで
    private double savedScaleY = 1.0;        // 定点追尾モード開始時の保存スケーリング値()
    /**
     * Pixels per metre on trackingCanvas. Horizontal tracking sets 500, scrolling on that canvas
     * multiplies or divides it by 1.1, and ending tracking sets it to 1.
     */
    private double trackingLocalScale = 5000.0;  // 追跡用の局所スケール（より大きく）
    /**
     * Height of the first trajectory point, stored when vertical tracking starts.
     */
    private double initialHeight = 0.0;
    /**
     * These four define the height graph: pixel x = seconds * verticalScaleX + verticalOffsetX,
     * and pixel y = centre - height change * verticalScaleY. onStartVerticalTrackingButtonClick
     * recomputes the two scales to fit the recorded track.
     */
    private double verticalScaleX = 20.0;      // X軸スケーリング（1ピクセルあたり0.05m）
    private double verticalOffsetX = 50.0;       // X軸オフセット
    private double verticalScaleY = 500.0;      // Y軸スケーリング
    private double verticalOffsetY = 50.0;
    /**
     * Timestamp in milliseconds of the first trajectory point, the zero of the time axis.
     */
    private long startTime = 0;
    /**
     * Continuous logger for NMEA, UBX and RTCM; every write path in this class checks isLogging
     * first.
     */
    private DualLogger dualLogger;
    
    // UBXメッセージ処理用の変数
    private int ubxState = 0; // UBXステートマシン
    private int payloadLen = 0; // ペイロード長さ
    /**
     * Holds the UBX frame being assembled, from the two sync bytes through the checksum; it is
     * reset after each complete, bad-length or timed-out frame.
     */
    private final ByteArrayOutputStream ubxBuffer = new ByteArrayOutputStream();
    
    // NMEA文字列バッファ
    private final StringBuilder nmeaBuffer = new StringBuilder();

    // ファイル管理の情報ペインのラベル用
    @FXML private TreeView<String> folderTreeView;  // 左ペイン
    @FXML private Label currentSiteLabel;          // トップバー
    @FXML private Label totalInfoLabel;            // トップバー
    @FXML private Label selectedCountLabel;        // ツールバー

    // TableViewとカラム
    @FXML private TableView<DataManagementController.FileItem> fileTableView;
    @FXML private TableColumn<DataManagementController.FileItem, Boolean> checkColumn;
    @FXML private TableColumn<DataManagementController.FileItem, String> fileNameColumn;
    @FXML private TableColumn<DataManagementController.FileItem, String> fileSizeColumn;
    @FXML private TableColumn<DataManagementController.FileItem, String> fileTypeColumn;
    @FXML private TableColumn<DataManagementController.FileItem, String> lastModifiedColumn;

    // ボタン
    @FXML private Button shareButton;
    @FXML private Button emailButton;
    @FXML private Button deleteButton;
    @FXML private Button selectAllButton;
    @FXML private  Button deselectAllButton;
    @FXML private  Button refreshButton;

    // その他
    @FXML private Label siteInfoLabel;             // ステータスバー
    
    /**
     * Rows of the per-site table, filled by loadSiteFiles; fileList2 holds the all-files table.
     */
    private ObservableList<DataManagementController.FileItem> fileList;
    private String selectedSite = null;
    /**
     * Filled by loadFileList and read by the count and button helpers beside it; the tables are
     * given fileList and fileList2 as their items.
     */
    private final ObservableList<FileItem> fileItems = FXCollections.observableArrayList();
    
    // 「統計帳票情報」ペイン用のフィールド
    @FXML private Label totalInfoLabel2; // 統計ペイン用の全体情報ラベル
    @FXML private Label selectedCountLabel2; // 統計ペイン用の選択数ラベル
    @FXML private TableView<DataManagementController.FileItem> fileTableView2; // 統計ペイン用のTableView
    @FXML private TableColumn<DataManagementController.FileItem, Boolean> checkColumn2; // 統計ペイン用のチェックカラム
    @FXML private TableColumn<DataManagementController.FileItem, String> fileNameColumn2; // 統計ペイン用のファイル名カラム
    @FXML private TableColumn<DataManagementController.FileItem, String> fileSizeColumn2; // 統計ペイン用のファイルサイズカラム
    @FXML private TableColumn<DataManagementController.FileItem, String> fileTypeColumn2; // 統計ペイン用のファイルタイプカラム
    @FXML private TableColumn<DataManagementController.FileItem, String> lastModifiedColumn2; // 統計ペイン用の最終更新日カラム
    @FXML private Button shareButton2; // 統計ペイン用の共有ボタン
    @FXML private Button emailButton2; // 統計ペイン用のメールボタン
    @FXML private Button deleteButton2; // 統計ペイン用の削除ボタン
    @FXML private Button selectAllButton2; // 統計ペイン用の全選択ボタン
    @FXML private Button deselectAllButton2; // 統計ペイン用の全選択解除ボタン
    @FXML private Button refreshButton2; // 統計ペイン用の更新ボタン
    private ObservableList<DataManagementController.FileItem> fileList2; // 統計ペイン用のファイルアイテムリスト
    /**
     * Evaluated once when the class loads, so the two folder paths below are fixed for the whole
     * run.
     */
    private static final String appDataDir = ParameterDownloader.getDataDirectory();
    public static final String OBSERVATIONS_FOLDER = appDataDir + File.separator + "Observations";
    public static final String DOCUMENTS_FOLDER = appDataDir + File.separator + "Documents";

    /**
     * True from a detected UBX sync pair until the frame is finished or dropped; while it is set,
     * every byte goes to ubxBuffer instead of the NMEA assembler.
     */
    private boolean inUbxMessage = false;
    private int expectedLength = 0;          // ヘッダ+ペイロード+チェックサム
    private long ubxStartTime = 0;           // タイムアウト追跡用
    private static final long UBX_TIMEOUT_MS = 1000; // 1秒以上なければリセット
    
 // 重複処理を防ぐための直前処理した文字列保持用
 private String lastProcessedSentence = "";
 /**
  * With lastProcessedSentence, lets processSentence drop an identical sentence that repeats within
  * 100 ms.
  */
 private long lastProcessedTime = 0;

	/**
	 * Runs once after FXML injection. Canvases and their contexts come first because the initial
	 * redraw and the timer use them. The site manager comes before selectSite and the services
	 * before their listeners; COM-port and NTRIP loading come after the buttons are put in their
	 * disabled start state.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		dualLogger = new DualLogger();
		observationLogger = new ObservationLogger();
		// Cached contexts used by the plotting helpers; redraw fetches each context from its
		// canvas instead.
		this.bgGc = this.backgroundCanvas.getGraphicsContext2D();
		this.trajGc = this.trajectoryCanvas.getGraphicsContext2D();
		this.overlayGc = this.overlayCanvas.getGraphicsContext2D();

		// Binding keeps the three map layers the same size as graphicPane, so their pixel
		// coordinates line up; the tracking canvas follows the stack pane instead.
		this.backgroundCanvas.widthProperty().bind(this.graphicPane.widthProperty());
		this.backgroundCanvas.heightProperty().bind(this.graphicPane.heightProperty());
		this.trajectoryCanvas.widthProperty().bind(this.graphicPane.widthProperty());
		this.trajectoryCanvas.heightProperty().bind(this.graphicPane.heightProperty());
		this.overlayCanvas.widthProperty().bind(this.graphicPane.widthProperty());
		this.overlayCanvas.heightProperty().bind(this.graphicPane.heightProperty());
		this.trackingCanvas.widthProperty().bind(this.mapDisplayStackPane.widthProperty());
		this.trackingCanvas.heightProperty().bind(this.mapDisplayStackPane.heightProperty());

		this.mapDisplayStackPane.widthProperty().addListener((obs, oldVal, newVal) -> newVal.doubleValue());
		this.mapDisplayStackPane.heightProperty().addListener((obs, oldVal, newVal) -> newVal.doubleValue());

		// The press position is the starting point for the drag deltas; consuming the event stops
		// parent nodes from also reacting.
		this.mapDisplayStackPane.setOnMousePressed(event -> {
			lastMouseX = event.getX();
			lastMouseY = event.getY();

			event.consume();
		});
		// Panning moves the offsets by the pointer movement in pixels, so the whole map shifts by
		// that amount; the timer redraws on the next pulse.
		mapDisplayStackPane.setOnMouseDragged(event -> {
			double deltaX = event.getX() - lastMouseX;
			double deltaY = event.getY() - lastMouseY;
			this.offsetX += deltaX;
			this.offsetY += deltaY;
			lastMouseX = event.getX();
			lastMouseY = event.getY();

			event.consume();
		});
		// Zooms by 5 percent per scroll step around the pointer: offset becomes m - (m - offset) *
		// f, which keeps the plane point under the pointer at the same pixel. For example, m =
		// 400, offset = 100 and f = 1.05 give 400 - 300 * 1.05 = 85.
		mapDisplayStackPane.setOnScroll(event -> {
			double zoomFactor = 1.05;
			if (event.getDeltaY() < 0)
				zoomFactor = 1.0 / zoomFactor;

			double mouseX = event.getX();
			double mouseY = event.getY();

			this.offsetX = mouseX - (mouseX - this.offsetX) * zoomFactor;
			this.offsetY = mouseY - (mouseY - this.offsetY) * zoomFactor;
			this.scaleX *= zoomFactor;
			this.scaleY *= zoomFactor;

			event.consume();
		});
		// Zoom on the tracking canvas changes only trackingLocalScale, by a factor of 1.1 per
		// step; the map offsets and scales are untouched.
		this.trackingCanvas.setOnScroll(event -> {
			double zoomFactor = (event.getDeltaY() > 0) ? 1.1 : 1 / 1.1;
			this.trackingLocalScale *= zoomFactor;

			event.consume();
		});

		// If SiteManager cannot be created, the error is shown, siteManager stays null and
		// selectSite is skipped; later calls that use the site manager depend on it existing.
		try {
			this.siteManager = new SiteManager();
			updateCurrentSiteDisplay();

			selectSite("NO.1");
		} catch (IOException e) {
			showError("現場管理機能の初期化に失敗しました: " + e.getMessage());
		}
		// The service gets a back-reference to this controller, and the NTRIP client is built on
		// the same service so it can write corrections to the receiver.
		this.bluetoothService = new BluetoothSerialService();
		this.bluetoothService.setController(this);
		this.ntripClient = new NtripClient(bluetoothService);
		this.bl2xyConverter = new BL2XY();
		this.xy2blConverter = new XY2BL();

		// These two entries are replaced when setupCoordinateSystemComboBox below sets the list to
		// "1" through "19".
		coordinateSystemComboBox.getItems().addAll("JGD2011 / Japan Plane Rectangular CS I",
				"JGD2011 / Japan Plane Rectangular CS II");
		coordinateSystemComboBox.getSelectionModel().selectFirst();

		// The Enter key in this field starts an observation. The "1" is a start value that the
		// saved registration number replaces further down.
		registrationNumberField.setText("1");
		registrationNumberField.setOnAction(e -> onSaveCoordinateButtonClick());

		// Before any data arrives this draws only the empty overlay, because no reference points
		// are loaded and recording is off.
		this.redraw();

		setupComPortSelection();
		setupBluetoothListeners();
		setupNtripClient();
		setupNtripListeners();
		setupCoordinateSystemComboBox();

		// Runs after setupCoordinateSystemComboBox, so a saved value is restored only if it is one
		// of "1" to "19".
		String savedSystem = prefs.get("coordinateSystem", null);
		if (savedSystem != null && coordinateSystemComboBox.getItems().contains(savedSystem)) {
			coordinateSystemComboBox.setValue(savedSystem);
		} else {
			coordinateSystemComboBox.getSelectionModel().selectFirst();
		}
		// Added in addition to the listener from setupCoordinateSystemComboBox: both call
		// updateCoordinatesDisplay on a change, and this one also stores the choice.
		coordinateSystemComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
			if (newVal != null) {
				prefs.put("coordinateSystem", newVal);
				updateCoordinatesDisplay();
			}
		});

		// Each non-blank edit is saved at once, and the coordinate display is refreshed after the
		// current event so the new height is used.
		String savedHeight = prefs.get("antennaHeight", "0.000");
		antennaHeightField.setText(savedHeight);
		antennaHeightField.textProperty().addListener((obs, oldVal, newVal) -> {
			if (newVal != null && !newVal.trim().isEmpty()) {
				prefs.put("antennaHeight", newVal);
				Platform.runLater(this::updateCoordinatesDisplay);
			}
		});

		// Offsets are restored from preferences and shown with three decimals; they are 0.0 when
		// never saved.
		this.localDx = prefs.getDouble("localDx", 0.0);
		this.localDy = prefs.getDouble("localDy", 0.0);
		this.localDh = prefs.getDouble("localDh", 0.0);
		this.correctionCxField.setText(String.format("%.3f", this.localDx));
		this.correctionCyField.setText(String.format("%.3f", this.localDy));
		this.correctionChField.setText(String.format("%.3f", this.localDh));

		String savedRegNo = prefs.get("lastRegistrationNumber", "1");
		registrationNumberField.setText(savedRegNo);

		// If logging was left on at the previous exit, restoreLogState restarts the DualLogger now
		// and the buttons are set to the logging state.
		boolean logEnabled = prefs.getBoolean("logEnabled", false);
		if (logEnabled) {
			restoreLogState();
			Platform.runLater(() -> {
				this.startLogButton.setDisable(true);
				this.stopLogButton.setDisable(false);
			});
			this.logFilePathLabel.setText("Will start logging after connection");
		}

		// Start state: all connect buttons are off, and the port and NTRIP loading below turn on
		// the ones that have something to connect to.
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

		// Each correction block from NTRIP is written to the receiver when connected, fed to the
		// RTCM parser for base-station messages, and logged. This handler is registered after the
		// one set in setupNtripClient.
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

		// Selecting the first port here and again below gives the same result when no saved port
		// matches.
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

		// A saved port that is still listed is selected and connected at once on a background
		// thread; otherwise the first port is only selected and the user must press Connect.
		String lastPort = prefs.get(PREF_LAST_PORT, null);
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

		// Loads the saved NTRIP configurations and fills the NTRIP fields from the remembered or
		// the first one.
		onLoadNtripServersButtonClick();

		// Per frame: during horizontal tracking the tracking canvas and its overlay are drawn,
		// during vertical tracking the height graph, otherwise the three map layers. The
		// visibility checks skip drawing on hidden canvases.
		this.redrawTimer = new AnimationTimer() {
			@Override
			public void handle(long now) {
				if (isTrajectoryRecording) {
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

		// Deferred because the scene and window do not exist yet while initialize runs.
		Platform.runLater(() -> {
			verticalCanvas.getScene().getWindow().sizeToScene();
			verticalCanvas.getScene().getWindow().requestFocus();
		});
		saveCoordinateButton.setText("観測");

		// Set up here and again by initializeLicense below; setOnAction replaces handlers, so each
		// button ends up with one.
		licenseManager = new LicenseManager();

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

		observationLogger = new ObservationLogger();
		// The data-management tables exist only in some layouts, so each is set up only when its
		// FXML node was injected.
		if (folderTreeView != null) {
			fileList = FXCollections.observableArrayList();
			setupFolderTreeView();
			setupDataManagementTable();
		}

		if (fileTableView2 != null) {
			fileList2 = FXCollections.observableArrayList();
			setupAllFilesTable();
			loadAllFiles();
		}
		// License status, file management and the dashboard are set up last, after the tables and
		// lists they use exist.
		updateLicenseStatus();
		initializeLicense();
		initializeFileManagement();
		initializeSatelliteDashboard();
	}

	/**
	 * Rebuilds the all-files list: .log, .ubx and .rtcm files in the site manager's base
	 * directory, then .csv and .sima files in an Observations folder beside it. Each file is
	 * wrapped in a FileItemWrapper whose checkbox refreshes the footer. Missing folders are
	 * skipped; an IOException while listing shows an error and leaves the rows added so far.
	 */
	private void loadAllFiles() {
		fileList2.clear();

		try {
			Path documentsFolder = siteManager.getBaseDirectory();
			Path observationsFolder = documentsFolder.getParent().resolve("Observations");

			if (Files.exists(documentsFolder)) {
				// Only .log, .ubx and .rtcm files from the base directory are listed, with the
				// extension matched case-insensitively.
				// The listing is closed once it has been read.
				List<Path> documentsFiles;
				try (Stream<Path> listing = Files.list(documentsFolder)) {
					documentsFiles = listing.filter(Files::isRegularFile).filter(path -> {
						String fileName = path.getFileName().toString().toLowerCase();
						return fileName.endsWith(".log") || fileName.endsWith(".ubx") || fileName.endsWith(".rtcm");
					}).collect(Collectors.toList());
				}
				for (Path file : documentsFiles) {
					FileItemWrapper wrapper = new FileItemWrapper(file);
					wrapper.selectedProperty().addListener((obs, oldVal, newVal) -> updateAllFilesInfo());
					fileList2.add(wrapper);
				}
			}

			// Observations is resolved in the parent of the base directory, beside it rather than
			// inside it.
			if (Files.exists(observationsFolder)) {
				List<Path> observationFiles;
				try (Stream<Path> listing = Files.list(observationsFolder)) {
					observationFiles = listing.filter(Files::isRegularFile).filter(path -> {
						String fileName = path.getFileName().toString().toLowerCase();
						return fileName.endsWith(".csv") || fileName.endsWith(".sima");
					}).sorted((p1, p2) -> {
						try {
							return Files.getLastModifiedTime(p2).compareTo(Files.getLastModifiedTime(p1));
						} catch (IOException e) {
							return 0;
						}
					}).collect(Collectors.toList());
				}
				for (Path file : observationFiles) {
					FileItemWrapper wrapper = new FileItemWrapper(file);
					wrapper.selectedProperty().addListener((obs, oldVal, newVal) -> updateAllFilesInfo());
					fileList2.add(wrapper);
				}
			}

			// The combined list is sorted newest first by modification time; a file whose time
			// cannot be read compares as equal to the others.
			fileList2.sort((a, b) -> {
				try {
					return Files.getLastModifiedTime(b.getFilePath())
							.compareTo(Files.getLastModifiedTime(a.getFilePath()));
				} catch (IOException e) {
					return 0;
				}
			});

			// Deferred so the footer labels change after the table has taken the new rows.
			Platform.runLater(this::updateAllFilesInfo);

		} catch (IOException e) {
			System.err.println("!!! エラー: 全ファイル読み込み失敗 !!!");
			e.printStackTrace();
			showError("ファイル一覧の取得に失敗しました: " + e.getMessage());
		}
	}
	/**
	 * Builds the site tree: a root with the three fixed sites, each labelled with its file count,
	 * for example "NO.2 (5件)". A site whose folder cannot be read is left out. Selecting a site
	 * row loads its files into fileList.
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
	 * The text columns wrap each getter result in a new property, so they show the value as it was
	 * when the cell was built. The check column binds to each item's selectedProperty, so ticking
	 * a box writes back to the item. The table must be editable for the checkbox cells to accept
	 * clicks.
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

	/**
	 * Same column setup for the all-files table, which shows fileList2.
	 */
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

    /**
     * 選択された現場のファイル一覧を読み込む
     */
    private void loadSiteFiles(String siteName) {
        // Remembers the site so handleRefresh can reload it. The rows are rebuilt from
        // siteManager.getFilesInSite, each path wrapped in a UbxFile.
        selectedSite = siteName;  // 選択された現場を保存
        fileList.clear();
        
        try {
            // 現場のファイル一覧を取得
            List<Path> files = siteManager.getFilesInSite(siteName);
            
            // ObservableList<FileItem>に変換
            for (Path file : files) {
                // UbxFileにラップされたFileItemを作成
                UbxFile ubxFile = new UbxFile(file);
                DataManagementController.FileItem item = new DataManagementController.FileItem(ubxFile);
                
                item.selectedProperty().addListener((obs, oldVal, newVal) -> {
                    // 個別チェックボックスがクリックされたらラベル更新
                    updateDataManagementInfo();
                });
                
                fileList.add(item);
            }
            
            // UIスレッドで表示を更新
            Platform.runLater(() -> {
                currentSiteLabel.setText("現場: " + siteName);
                updateDataManagementInfo();
                
                // siteInfoLabelに保存先フォルダを表示
                if (siteInfoLabel != null) {
                    try {
                        Path siteFolder = siteManager.getSiteFolder(siteName);
                        siteInfoLabel.setText("保存先: " + siteFolder.toString());
                    } catch (Exception e) {
                        siteInfoLabel.setText("");
                    }
                }
                
                // 各列のセル値ファクトリを設定
                fileNameColumn.setCellValueFactory(cellData -> {
                    String fileName = cellData.getValue().getFileName();
                    return new SimpleStringProperty(fileName);
                });
                
                // The text columns are set again here because setupFileTableView, run from
                // initializeFileManagement, replaced them with PropertyValueFactory lookups; these
                // lambdas read the FileItem getters directly.
                fileSizeColumn.setCellValueFactory(cellData -> {
                    String size = cellData.getValue().getFormattedSize();
                    return new SimpleStringProperty(size);
                });
                
                fileTypeColumn.setCellValueFactory(cellData -> {
                    String type = cellData.getValue().getFileType();
                    return new SimpleStringProperty(type);
                });
                
                lastModifiedColumn.setCellValueFactory(cellData -> {
                    String date = cellData.getValue().getFormattedDate();
                    return new SimpleStringProperty(date);
                });
                
                // テーブルビューを強制的に再描画
                fileTableView.refresh();
            });
            
        } catch (IOException e) {
            System.err.println("エラー: ファイル読み込み失敗");
            e.printStackTrace();
            showError("ファイル一覧の取得に失敗しました: " + e.getMessage());
        }
    }

    /**
     * データ管理タブのフッター情報を更新
     */
    private void updateDataManagementInfo() {
        // 合計ファイル数とサイズを計算
        int totalFiles = fileList.size();
        // Sizes are summed from each item's UbxFile and shown as bytes below 1024, KB with one
        // decimal below 1 MiB, and MB otherwise. For example, 1536 bytes give "1.5 KB" and
        // 3,145,728 bytes give "3.0 MB".
        long totalSize = fileList.stream()
            .mapToLong(item -> item.getUbxFile().getFileSize())
            .sum();
        
        // サイズを人間が読みやすい形式に変換
        String sizeStr;
        if (totalSize < 1024) {
            sizeStr = totalSize + " B";
        } else if (totalSize < 1024 * 1024) {
            sizeStr = String.format("%.1f KB", totalSize / 1024.0);
        } else {
            sizeStr = String.format("%.1f MB", totalSize / (1024.0 * 1024.0));
        }
        
        // 合計ラベルを更新
        totalInfoLabel.setText(String.format("合計: %d ファイル (%s)", totalFiles, sizeStr));
        
        // 選択ファイル数を計算
        long selectedCount = fileList.stream()
            .filter(DataManagementController.FileItem::isSelected)
            .count();
        
        // 選択ラベルを更新
        selectedCountLabel.setText(String.format("選択: %d ファイル", selectedCount));
        
        // ボタンの有効/無効を設定
        boolean hasSelection = selectedCount > 0;
        // Select-all stays usable even with nothing selected; the other buttons act on a selection
        // and are disabled without one.
        selectAllButton.setDisable(false);  // 全選択は常に有効
        deselectAllButton.setDisable(!hasSelection);
        shareButton.setDisable(!hasSelection);
        emailButton.setDisable(!hasSelection);
        deleteButton.setDisable(!hasSelection);
    }

    /**
     * 全選択ボタン（fileTableView）
     */
    @FXML
    private void handleSelectAll() {
        // Each setSelected call fires that item's listener, so the footer is recomputed once per
        // changed row and once more here.
        fileList.forEach(item -> item.setSelected(true));
        fileTableView.refresh();
        updateDataManagementInfo();
    }

    // ============================================
    // 全ファイルタブ: 情報表示・更新
    // ============================================


    /**
     * 全ファイル情報表示を更新
     */
    private void updateAllFilesInfo() {
        // 合計ファイル数とサイズを計算
        int totalFiles = fileList2.size();
        // Same footer logic as updateDataManagementInfo, for the all-files table; FileItemWrapper
        // builds a new UbxFile on each getUbxFile call.
        long totalSize = fileList2.stream()
            .mapToLong(item -> item.getUbxFile().getFileSize())
            .sum();
        
        // サイズを人間が読みやすい形式に変換
        String sizeStr;
        if (totalSize < 1024) {
            sizeStr = totalSize + " B";
        } else if (totalSize < 1024 * 1024) {
            sizeStr = String.format("%.1f KB", totalSize / 1024.0);
        } else {
            sizeStr = String.format("%.1f MB", totalSize / (1024.0 * 1024.0));
        }
        
        // 合計ラベルを更新
        totalInfoLabel2.setText(String.format("合計: %d ファイル (%s)", totalFiles, sizeStr));
        
        // 選択ファイル数を計算
        long selectedCount = fileList2.stream()
            .filter(DataManagementController.FileItem::isSelected)
            .count();
        
        // 選択ラベルを更新
        selectedCountLabel2.setText(String.format("選択: %d ファイル", selectedCount));
        
        // ボタンの有効/無効を設定
        boolean hasSelection = selectedCount > 0;
        selectAllButton2.setDisable(false);  // 全選択は常に有効
        deselectAllButton2.setDisable(!hasSelection);
        shareButton2.setDisable(!hasSelection);
        emailButton2.setDisable(!hasSelection);
        deleteButton2.setDisable(!hasSelection);
    }

    @FXML
    private void handleSelectAll2() {
        fileList2.forEach(item -> item.setSelected(true));
        fileTableView2.refresh();
        updateAllFilesInfo();
    }

    @FXML
    private void handleDeselectAll2() {
        fileList2.forEach(item -> item.setSelected(false));
        fileTableView2.refresh();
        updateAllFilesInfo();
    }

    @FXML
    private void handleRefresh2() {
        // Reloads from disk so deleted or new files show up; selections are lost because new
        // wrappers are created.
        loadAllFiles();
        showInfo("ファイル一覧を更新しました");
    }

    @FXML
    private void handleShare2() {
        // With one file, a save dialog offers its name. With several, a folder is chosen and each
        // file is copied under its own name. Existing target files are replaced, and failures are
        // only counted.
        List<DataManagementController.FileItem> selectedFiles = fileList2.stream()
            .filter(DataManagementController.FileItem::isSelected)
            .toList();
        
        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }
        
        if (selectedFiles.size() == 1) {
            // 1件の場合: ファイル保存ダイアログ
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("ファイルを保存");
            fileChooser.setInitialFileName(selectedFiles.get(0).getFileName());
            
            File targetFile = fileChooser.showSaveDialog(shareButton2.getScene().getWindow());
            if (targetFile != null) {
                try {
                    Files.copy(selectedFiles.get(0).getFilePath(), targetFile.toPath(), 
                        StandardCopyOption.REPLACE_EXISTING);
                    showInfo("ファイルをコピーしました\n保存先: " + targetFile.getAbsolutePath());
                } catch (IOException e) {
                    showError("ファイルのコピーに失敗しました: " + e.getMessage());
                }
            }
        } else {
            // 複数件の場合: ディレクトリ選択ダイアログ
            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("保存先フォルダを選択");
            
            File targetDir = dirChooser.showDialog(shareButton2.getScene().getWindow());
            if (targetDir != null) {
                int successCount = 0;
                int failCount = 0;
                
                for (DataManagementController.FileItem item : selectedFiles) {
                    try {
                        Path targetPath = targetDir.toPath().resolve(item.getFileName());
                        Files.copy(item.getFilePath(), targetPath, 
                            StandardCopyOption.REPLACE_EXISTING);
                        successCount++;
                    } catch (IOException e) {
                        failCount++;
                    }
                }
                
                showInfo(String.format("%d 件のファイルをコピーしました\n失敗: %d 件\n保存先: %s",
                    successCount, failCount, targetDir.getAbsolutePath()));
            }
        }
    }

    @FXML
    private void handleEmailSend2() {
        // Puts the selected paths on the system clipboard, one per line, and tells the user to
        // attach them by hand; no mail program is started.
        List<DataManagementController.FileItem> selectedFiles = fileList2.stream()
            .filter(DataManagementController.FileItem::isSelected)
            .toList();
        
        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }
        
        String filePathsText = selectedFiles.stream()
            .map(item -> item.getFilePath().toString())
            .collect(Collectors.joining("\n"));
        
        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(filePathsText);
        clipboard.setContent(content);
        
        showInfo("ファイルパスをクリップボードにコピーしました。\n\n" +
            "選択されたファイル:\n" +
            selectedFiles.stream()
                .map(item -> "・" + item.getFileName())
                .collect(Collectors.joining("\n")) +
            "\n\nメールクライアントを開いて、\nファイルを手動で添付してください。");
    }

    @FXML
    private void handleDelete2() {
        // After confirmation, each file is deleted and its row removed only when the delete
        // succeeded, so a file that could not be deleted stays listed and selected.
        List<DataManagementController.FileItem> selectedFiles = fileList2.stream()
            .filter(DataManagementController.FileItem::isSelected)
            .toList();
        
        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }
        
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("削除確認");
        confirm.setContentText(String.format(
            "%d 件のファイルを削除しますか？\nこの操作は取り消せません。", selectedFiles.size()));
        
        Optional<ButtonType> result = confirm.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            int successCount = 0;
            
            for (DataManagementController.FileItem item : selectedFiles) {
                try {
                    Files.delete(item.getFilePath());
                    fileList2.remove(item);
                    successCount++;
                } catch (IOException e) {
                    System.err.println("削除失敗: " + item.getFileName());
                }
            }
            
            fileTableView2.refresh();
            updateAllFilesInfo();
            showInfo(String.format("%d 件のファイルを削除しました", successCount));
        }
    }

    // ============================================
    // FileItemWrapper クラス
    // ============================================

    /**
     * ファイルパスから属性を読み取って表示するFileItem
     */
    private class FileItemWrapper extends DataManagementController.FileItem {
        /**
         * Passes null to the parent constructor and overrides every getter the tables use, so the
         * row reads its data from the path alone. Size and modification time are read once at
         * construction; if that fails, the size is 0 and the time is the moment of construction.
         */
        private final Path filePath;
        private final String fileName;
        private final long fileSize;
        private final LocalDateTime modifiedDate;

        public FileItemWrapper(Path filePath) {
            super(null);
            this.filePath = filePath;
            this.fileName = filePath.getFileName().toString();
            
            // ファイル属性を読み取り
            long size = 0;
            LocalDateTime modified = LocalDateTime.now();
            
            try {
                BasicFileAttributes attr = Files.readAttributes(filePath, BasicFileAttributes.class);
                size = attr.size();
                modified = LocalDateTime.ofInstant(
                    attr.lastModifiedTime().toInstant(),
                    ZoneId.systemDefault()
                );
            } catch (IOException e) {
                System.err.println("ファイル属性取得エラー: " + fileName);
            }
            
            this.fileSize = size;
            this.modifiedDate = modified;
        }

        @Override
        public String getFileName() {
            return fileName;
        }

        @Override
        public String getFormattedSize() {
            // Same thresholds as the footers; for example, 2048 bytes give "2.0 KB".
            if (fileSize < 1024) {
                return fileSize + " B";
            } else if (fileSize < 1024 * 1024) {
                return String.format("%.1f KB", fileSize / 1024.0);
            } else {
                return String.format("%.1f MB", fileSize / (1024.0 * 1024.0));
            }
        }

        @Override
        public String getFileType() {
            // 拡張子を取得
            String ext = "";
            // The extension is taken after the last dot only when that dot is neither the first
            // nor the last character, so ".hidden" and "name." get the plain label "ファイル". Any
            // extension other than the four listed is shown upper-cased, for example "RTCMファイル".
            int dotIndex = fileName.lastIndexOf('.');
            if (dotIndex > 0 && dotIndex < fileName.length() - 1) {
                ext = fileName.substring(dotIndex + 1).toUpperCase();
            }
            
            switch (ext) {
                case "UBX": return "UBXファイル";
                case "LOG": return "NMEAログ";
                case "CSV": return "CSVファイル";
                case "SIMA": return "SIMAファイル";
                default: return ext + "ファイル";
            }
        }

        @Override
        public String getFormattedDate() {
            return modifiedDate.format(
                DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss")
            );
        }

        @Override
        public Path getFilePath() {
            return filePath;
        }

        @Override
        public UbxFile getUbxFile() {
            // Returns a fresh UbxFile for each call, built from the stored path.
            return new UbxFile(filePath);
        }
    }

    /**
     * 現場選択タブ
     */
    @FXML
    private void handleSite1() {
        selectSite("NO.1");
    }

    @FXML
    private void handleSite2() {
        selectSite("NO.2");
    }

    @FXML
    private void handleSite3() {
        selectSite("NO.3");
    }

    /**
     * 現場を選択
     */
    private void selectSite(String siteName) {
        // Sets the site used for new observation files and moves the "selected" style class to the
        // matching button. The class is removed from all three first, so at most one carries it; a
        // name other than the three known ones leaves none highlighted.
        currentSite = siteName;
        updateCurrentSiteDisplay();
        
        // ボタンの状態を更新
        btnSite1.getStyleClass().remove("selected");
        btnSite2.getStyleClass().remove("selected");
        btnSite3.getStyleClass().remove("selected");
        
        switch (siteName) {
            case "NO.1":
                btnSite1.getStyleClass().add("selected");
                break;
            case "NO.2":
                btnSite2.getStyleClass().add("selected");
                break;
            case "NO.3":
                btnSite3.getStyleClass().add("selected");
                break;
        }
    }

    /**
     * 選択中の現場表示を更新
     */
    private void updateCurrentSiteDisplay() {
        if (lblCurrentSite != null) {
            lblCurrentSite.setText("選択中: " + currentSite);
        }
    }

    /**
     * 現在選択されている現場を取得
     */
    public String getCurrentSite() {
        return currentSite;
    }

    /**
     * SiteManagerを取得
     */
    public SiteManager getSiteManager() {
        return siteManager;
    }

    // ============================================
    // 観測開始ダイアログ
    // ============================================
    @FXML
    private void handleStartObservation() {
        // Loads the dialog from an absolute classpath path and shows it modally; the call returns
        // only when the dialog closes.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/view/observation-dialog.fxml"));
            Parent root = loader.load();
            
            ObservationDialogController dialogController = 
                loader.getController();
            
            // 現場情報を渡す
            dialogController.setSiteInfo(currentSite, siteManager);
            
            Stage dialogStage = new Stage();
            dialogStage.setTitle("観測設定");
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.setScene(new Scene(root));
            dialogStage.showAndWait();
            
        } catch (IOException e) {
            showError("観測ダイアログを開けませんでした: " + e.getMessage());
        }
    }

    /**
     * 衛星ダッシュボードを表示し、他のパネルを隠す
     */
    private void initializeSatelliteDashboard() {
        // Shows the dashboard and hides the map pane and welcome image; setManaged(false) frees
        // their layout space as well.
        satelliteDashboard.setVisible(true);
        satelliteDashboard.setManaged(true);
        
        if (graphicPane != null) {
            graphicPane.setVisible(false);
            graphicPane.setManaged(false);
        }
        
        if (welcomeImageView != null) {
            welcomeImageView.setVisible(false);
            welcomeImageView.setManaged(false);
        }
    }

    /**
     * Maps a two-letter system prefix to its bar. Progress is the count over a fixed maximum (32
     * for GP, 24 for GL and GA, 7 for QZ), so GP with 16 satellites shows 0.5. Any other prefix
     * changes no bar, but the total and time are still refreshed from the stored counts.
     */
    public void updateSatelliteCount(String system, int count) {
        Platform.runLater(() -> {
            switch (system.toUpperCase()) {
                case "GP":
                    gpsCount = count;
                    gpsProgressBar.setProgress(count / 32.0);
                    gpsCountLabel.setText(count + "/32");
                    break;
                case "GL":
                    glonassCount = count;
                    glonassProgressBar.setProgress(count / 24.0);
                    glonassCountLabel.setText(count + "/24");
                    break;
                case "GA":
                    galileoCount = count;
                    galileoProgressBar.setProgress(count / 24.0);
                    galileoCountLabel.setText(count + "/24");
                    break;
                case "QZ":
                    qzssCount = count;
                    qzssProgressBar.setProgress(count / 7.0);
                    qzssCountLabel.setText(count + "/7");
                    break;
            }
            
            // 合計衛星数を更新
            int total = gpsCount + glonassCount + galileoCount + qzssCount;
            totalSatelliteLabel.setText(total + " 衛星");
            updateDashboardTimestamp();
        });
    }

    /**
     * The fix text chooses the colour: text containing "RTK" or "Fixed" is green, "Float" amber,
     * anything else grey. All label changes run on the JavaFX thread.
     */
    public void updateDashboardQuality(String fixStatus, double hdop, double vdop, double hRms) {
        Platform.runLater(() -> {
            // FIX状態を更新
            dashboardFixStatusLabel.setText(fixStatus);
            if (fixStatus.contains("RTK") || fixStatus.contains("Fixed")) {
                dashboardFixStatusLabel.setStyle("-fx-text-fill: #10b981; -fx-background-color: #d1fae5;");
            } else if (fixStatus.contains("Float")) {
                dashboardFixStatusLabel.setStyle("-fx-text-fill: #f59e0b; -fx-background-color: #fef3c7;");
            } else {
                dashboardFixStatusLabel.setStyle("-fx-text-fill: #6b7280; -fx-background-color: #f3f4f6;");
            }
            
            // 精度情報を更新
            dashboardHdopLabel.setText(String.format("%.2f", hdop));
            dashboardVdopLabel.setText(String.format("%.2f", vdop));
            dashboardHRmsLabel.setText(String.format("%.3f m", hRms));
            updateDashboardTimestamp();
        });
    }

    /**
     * Latitude and longitude are shown in degrees, minutes and seconds, and the height in metres
     * with two decimals.
     */
    public void updateDashboardPosition(double lat, double lon, double alt) {
        Platform.runLater(() -> {
            // 座標を度分秒形式に変換
            String latStr = convertToDMS(lat, true);
            String lonStr = convertToDMS(lon, false);
            
            dashboardLatLabel.setText(latStr);
            dashboardLonLabel.setText(lonStr);
            dashboardAltLabel.setText(String.format("%.2f m", alt));
            updateDashboardTimestamp();
        });
    }

    // ========== 度分秒（DMS）変換ヘルパーメソッド ==========

    /**
     * 十進度（ddd.dddddd°）を度分秒（DMS）形式に変換
     *
     * @param decimal 十進度の値
     * @param isLatitude 緯度の場合true、経度の場合false
     * @return 度分秒形式の文字列（例: "35°40'12.34"N"）
     */
    private String convertToDMS(double decimal, boolean isLatitude) {
        // 符号から方向を判定
        String direction;
        if (isLatitude) {
            direction = (decimal >= 0) ? "N" : "S";
        } else {
            direction = (decimal >= 0) ? "E" : "W";
        }

        // 絶対値で計算
        decimal = Math.abs(decimal);

        // 度
        int degrees = (int) decimal;

        // 分
        double minutesDecimal = (decimal - degrees) * 60;
        // Degrees and minutes are truncated, not rounded. For example, 35.67 gives 35 degrees;
        // 0.67 * 60 = 40.2, so 40 minutes; and 0.2 * 60 = 12.0 seconds, shown as 35°40'12.00"N.
        // The sign only picks the letter, since the numbers use the absolute value.
        int minutes = (int) minutesDecimal;

        // 秒
        double seconds = (minutesDecimal - minutes) * 60;

        // 書式: 度°分'秒"方向 (例: 35°40'12.34"N)
        return String.format("%d°%02d'%05.2f\"%s", degrees, minutes, seconds, direction);
    }

    // ========== 衛星情報ダッシュボード管理メソッド==========

    /**
     * 位置情報更新時のタイムスタンプ更新
     */
    private void updateDashboardTimestamp() {
        // Stamps the dashboard with the local wall-clock time of the last update.
        LocalTime now = LocalTime.now();
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");
        dashboardUpdateTimeLabel.setText(now.format(formatter));
    }

    /**
     * 衛星ダッシュボード表示ボタン
     */
    @FXML
    private void onShowDashboardButtonClick() {
        // 既存の表示をすべて非表示
        graphicPane.setVisible(false);
        graphicPane.setManaged(false);

        welcomeImageView.setVisible(false);
        welcomeImageView.setManaged(false);

        // 衛星ダッシュボードを表示
        satelliteDashboard.setVisible(true);
        satelliteDashboard.setManaged(true);
    }

    // ========== ファイル管理メソッド==========
    /**
     * ファイル管理ビューの初期化
     */
    private void initializeFileManagement() {
        // setupFileTableView replaces the column factories set by setupDataManagementTable;
        // loadSiteFiles installs getter-based ones again when a site is chosen.
        if (fileTableView != null) {
            setupFileTableView();
            loadFileList();

            // マウスクリックで選択状態を更新
            fileTableView.setOnMouseClicked(event -> {
                // runLater waits until the current mouse event has finished, so the count is read
                // after the click has changed the selection, from fileList, the list the table shows.
                Platform.runLater(() -> updateDataManagementInfo());
            });
        }
    }

    /**
     * 観測ロガーの簡単テスト
     */
    private void testObservationLogger() {
        // Writes one fixed sample observation through a separate ObservationLogger, using the same
        // constructor argument order as saveObservationResult.
        ObservationLogger testLogger = new ObservationLogger();

        ObservationLogger.ObservationData testData = new ObservationLogger.ObservationData(
                "TEST_POINT",
                100.0,
                200.0,
                50.0,
                1.0,
                0.8,
                0.9,
                0.01,
                0.02,
                1,
                0.0,
                "テスト座標系"
        );

        testLogger.saveObservation(testData);
    }

    /**
     * 候補となるフォルダを順に確認
     */
    private void debugFilePaths() {
        // Probes four candidate folders with checkFolder: Documents in the user's home, Documents
        // relative to the working directory, Documents under user.dir, and the Observations
        // folder.
        checkFolder("ユーザーDocuments", System.getProperty("user.home") + "/Documents");
        checkFolder("プロジェクトDocuments", "Documents");
        checkFolder("実行ディレクトリDocuments", System.getProperty("user.dir") + "/Documents");
        checkFolder("Observations", OBSERVATIONS_FOLDER);
    }

    /**
     * For an existing directory, lists the files of three extension groups; listFiles returns null
     * on an I/O error, which counts as zero.
     */
    private void checkFolder(String label, String path) {
        File folder = new File(path);

        if (folder.exists() && folder.isDirectory()) {
            // .log .ubx .rtcmファイルの統計
            File[] logFiles = folder.listFiles((dir, name) -> {
                String lower = name.toLowerCase();
                return lower.endsWith(".log") || lower.endsWith(".ubx") || lower.endsWith(".rtcm");
            });

            // .csvファイルの統計
            File[] csvFiles = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".csv"));

            // .simaファイルの統計
            File[] simaFiles = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".sima"));

            // .rtcmファイルの統計（専用）
            folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".rtcm"));

            int logCount = (logFiles != null) ? logFiles.length : 0;
            int csvCount = (csvFiles != null) ? csvFiles.length : 0;
            int simaCount = (simaFiles != null) ? simaFiles.length : 0;

        }
    }

    /**
     * テーブルビューの列設定（選択列を追加）
     */
    private void setupFileTableView() {
        // 選択列の設定
        checkColumn.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        // CheckBoxTableCell.forTableColumn binds each cell to the column's boolean property. The
        // other columns use PropertyValueFactory, which looks up the named property by reflection
        // at render time, so "fileName" needs a fileNameProperty or getFileName method on the row.
        checkColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkColumn));
        checkColumn.setEditable(true);

        // ファイル名列
        fileNameColumn.setCellValueFactory(new PropertyValueFactory<>("fileName"));

        // ファイルサイズ列
        fileSizeColumn.setCellValueFactory(new PropertyValueFactory<>("fileSize"));

        // ファイルタイプ列
        fileTypeColumn.setCellValueFactory(new PropertyValueFactory<>("fileType"));

        // 最終更新列
        lastModifiedColumn.setCellValueFactory(new PropertyValueFactory<>("lastModified"));

        // テーブルを編集可能に
        fileTableView.setEditable(true);

        // リストを設定
        fileTableView.setItems(fileList);
    }

    /**
     * ファイル一覧の読み込み（.log/.ubx/.rtcm と .csv/.sima ファイルが対象、新しい順にソート）
     */
    private void loadFileList() {
        // Collects .log, .ubx and .rtcm files from DOCUMENTS_FOLDER and .csv and .sima files from
        // OBSERVATIONS_FOLDER, sorts them newest first by File.lastModified, and replaces
        // fileItems. A missing folder or a null listing adds nothing; a file whose time cannot be
        // read reports 0 and sorts last.
        fileItems.clear();

        List<FileItem> items = new ArrayList<>();

        // .log/.ubx/.rtcmファイルを読み込む（Documentsフォルダ）
        File docsDir = new File(DOCUMENTS_FOLDER);

        if (docsDir.exists() && docsDir.isDirectory()) {

            File[] files = docsDir.listFiles((dir, name) -> {
                String lower = name.toLowerCase();
                return lower.endsWith(".log") || lower.endsWith(".ubx") || lower.endsWith(".rtcm");
            });

            if (files != null) {
                for (File file : files) {
                    FileItem item = new FileItem(file);
                    items.add(item);

                    // 選択状態の変更を監視
                    item.selectedProperty().addListener((obs, oldVal, newVal) -> {
                        updateFileSelectionStatus();
                    });
                }
            }
        }

        // .csvまたは.simaファイルのみフィルタリング
        File obsDir = new File(OBSERVATIONS_FOLDER);

        if (obsDir.exists() && obsDir.isDirectory()) {

            File[] files = obsDir.listFiles((dir, name) -> {
                String lower = name.toLowerCase();
                return lower.endsWith(".csv") || lower.endsWith(".sima");
            });

            if (files != null) {
                for (File file : files) {
                    FileItem item = new FileItem(file);
                    items.add(item);

                    // 選択状態の変更を監視
                    item.selectedProperty().addListener((obs, oldVal, newVal) -> {
                        updateFileSelectionStatus();
                    });
                }
            }
        }

        // 新しい順にソート（lastModifiedの降順）
        items.sort(Comparator.comparingLong((FileItem f) -> f.getFile().lastModified()).reversed());

        // ObservableListに追加
        fileItems.addAll(items);
        updateFileTotalInfo();
        updateFileSelectionStatus();
    }

    /**
     * 合計情報の更新
     */
    private void updateFileTotalInfo() {
        // Writes to the same totalInfoLabel as updateDataManagementInfo, so whichever runs last
        // decides the text. Sizes under 1 MiB are shown in KB with two decimals, so 512 bytes give
        // "0.50 KB".
        if (totalInfoLabel == null) {
            return;
        }

        int totalFiles = fileItems.size();
        long totalSize = fileItems.stream()
                .mapToLong(FileItem::getFileSizeBytes)
                .sum();

        String sizeStr;
        if (totalSize < 1024 * 1024) {
            sizeStr = String.format("%.2f KB", totalSize / 1024.0);
        } else {
            sizeStr = String.format("%.2f MB", totalSize / (1024.0 * 1024.0));
        }

        totalInfoLabel.setText(String.format("合計: %d ファイル (%s)", totalFiles, sizeStr));
    }

    /**
     * 選択状態の更新
     */
    private void updateFileSelectionStatus() {
        // Counts the checked items in fileItems, then updates the buttons from the same list.
        if (selectedCountLabel == null) {
            return;
        }

        long selectedCount = fileItems.stream().filter(FileItem::isSelected).count();
        selectedCountLabel.setText(String.format("選択: %d ファイル", selectedCount));

        // ボタンの有効/無効を更新
        updateFileButtonStates();
    }

    /**
     * ボタンの有効/無効状態を更新
     */
    private void updateFileButtonStates() {
        // Disables share, mail, delete and deselect when no item in fileItems is checked.
        if (shareButton == null) {
            return;
        }

        long selectedCount = fileItems.stream().filter(FileItem::isSelected).count();
        boolean hasSelection = selectedCount > 0;

        shareButton.setDisable(!hasSelection);
        emailButton.setDisable(!hasSelection);
        deleteButton.setDisable(!hasSelection);
        deselectAllButton.setDisable(!hasSelection);
    }

    /**
     * 選択されたファイルのリストを取得
     */
    private List<File> getSelectedFiles() {
        return fileItems.stream()
                .filter(FileItem::isSelected)
                .map(FileItem::getFile)
                .collect(Collectors.toList());
    }

    /**
     * すべて選択解除ボタン
     */
    @FXML
    private void handleDeselectAll() {
        // Clearing each item fires its listener, so the footer is recomputed per row and once more
        // at the end.
        fileList.forEach(item -> item.setSelected(false));
        fileTableView.refresh();
        updateDataManagementInfo();
    }

    /**
     * リフレッシュボタン
     */
    @FXML
    private void handleRefresh() {
        // Nothing happens before a site has been chosen in the tree. Rebuilding the tree first
        // refreshes the per-site counts, then the current site's rows are reloaded.
        if (selectedSite != null) {
            setupFolderTreeView();
            loadSiteFiles(selectedSite);
            showInfo("ファイル一覧を更新しました");
        }
    }

    /**
     * 共有ボタン（選択ファイルを保存先へコピー）
     */
    @FXML
    private void handleShare() {
        // The single-file save dialog offers a UBX filter and the file's own name; the multi-file
        // path copies into a chosen folder and reports copied and failed counts.
        List<DataManagementController.FileItem> selectedFiles = fileList.stream()
                .filter(DataManagementController.FileItem::isSelected)
                .toList();

        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }

        // 選択ファイル数に応じて処理を分岐
        if (selectedFiles.size() == 1) {
            // 1つのファイル:名前をつけて保存ダイアログ
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("ファイルを保存");
            fileChooser.setInitialFileName(selectedFiles.get(0).getFileName());
            fileChooser.getExtensionFilters().add(
                    new FileChooser.ExtensionFilter("UBXファイル", "*.ubx")
            );

            File targetFile = fileChooser.showSaveDialog(shareButton.getScene().getWindow());

            if (targetFile != null) {
                try {
                    Files.copy(
                            selectedFiles.get(0).getFilePath(),
                            targetFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING
                    );

                    showInfo("ファイルをコピーしました\n保存先: " + targetFile.getAbsolutePath());

                } catch (IOException e) {
                    showError("ファイルのコピーに失敗しました: " + e.getMessage());
                }
            }
        } else {
            // 複数ファイル:フォルダ選択ダイアログ

            DirectoryChooser dirChooser = new DirectoryChooser();
            dirChooser.setTitle("保存先フォルダを選択");

            File targetDir = dirChooser.showDialog(shareButton.getScene().getWindow());

            if (targetDir != null) {
                int successCount = 0;
                int failCount = 0;

                for (DataManagementController.FileItem item : selectedFiles) {
                    try {
                        Path targetPath = targetDir.toPath().resolve(item.getFileName());

                        Files.copy(
                                item.getFilePath(),
                                targetPath,
                                StandardCopyOption.REPLACE_EXISTING
                        );

                        successCount++;

                    } catch (IOException e) {
                        failCount++;
                        System.err.println("コピー失敗: " + item.getFileName());
                    }
                }

                showInfo(String.format(
                        "%d 件のファイルをコピーしました\n失敗: %d 件\n保存先: %s",
                        successCount, failCount, targetDir.getAbsolutePath()
                ));
            }
        }
    }

    /**
     * メール送信ボタン
     * クリップボードにファイルパスをコピーし、ユーザーがメールクライアントで添付する
     */
    @FXML
    private void handleEmailSend() {
        // Same clipboard handoff as handleEmailSend2, for the per-site table.
        List<DataManagementController.FileItem> selectedFiles = fileList.stream()
                .filter(DataManagementController.FileItem::isSelected)
                .toList();

        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }

        // ファイルパスをクリップボードにコピー
        String filePathsText = selectedFiles.stream()
                .map(item -> item.getFilePath().toString())
                .collect(Collectors.joining("\n"));

        Clipboard clipboard = Clipboard.getSystemClipboard();
        ClipboardContent content = new ClipboardContent();
        content.putString(filePathsText);
        clipboard.setContent(content);

        showInfo("ファイルパスをクリップボードにコピーしました。\n\n"
                + "選択されたファイル:\n"
                + selectedFiles.stream()
                        .map(item -> "・" + item.getFileName())
                        .collect(Collectors.joining("\n"))
                + "\n\nメールクライアントを開いて、\nファイルを手動で添付してください。"
        );
    }

    /**
     * 削除ボタン
     */
    @FXML
    private void handleDelete() {

        // Every selected row is removed from fileList after the loop, whether or not its file was
        // deleted. The tree is then rebuilt from disk, so its counts show what actually remains.
        List<DataManagementController.FileItem> selectedFiles = fileList.stream()
                .filter(DataManagementController.FileItem::isSelected)
                .toList();

        if (selectedFiles.isEmpty()) {
            showWarning("ファイルが選択されていません");
            return;
        }

        // 確認ダイアログ
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("削除確認");
        confirm.setContentText(String.format(
                "%d 件のファイルを削除しますか？\nこの操作は取り消せません。",
                selectedFiles.size()
        ));

        Optional<ButtonType> result = confirm.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {

            int successCount = 0;

            for (DataManagementController.FileItem item : selectedFiles) {

                try {
                    Files.delete(item.getFilePath());
                    successCount++;
                } catch (IOException e) {
                    System.err.println("  → 失敗: " + e.getMessage());
                    e.printStackTrace();
                }

            }

            // リストから削除
            fileList.removeAll(selectedFiles);

            // テーブルを更新
            fileTableView.refresh();

            // サイトフォルダ一覧を更新
            setupFolderTreeView();

            // 情報を更新
            updateDataManagementInfo();

            showInfo(String.format("%d 件のファイルを削除しました", successCount));
        }

        System.out.println("=== handleDelete 完了 ===\n");
    }

    /**
     * Creates a new LicenseManager, replacing the one made earlier in initialize, and attaches the
     * button handlers again; setOnAction keeps one handler per button. An exception is logged and
     * the remaining steps are skipped.
     */
    private void initializeLicense() {

        try {
            // ライセンスマネージャーを初期化
            licenseManager = new LicenseManager();

            // デバイスIDを表示
            if (deviceIdLabel != null) {
                deviceIdLabel.setText(licenseManager.getDeviceId());
            }

            // バリデートボタンのイベントハンドラー
            if (validateLicenseButton != null) {
                validateLicenseButton.setOnAction(e -> activateLicense());
            }

            // 照合ボタン
            if (verifyLicenseButton != null) {
                verifyLicenseButton.setOnAction(e -> verifyLicense());
            }

            // クリアボタン
            if (clearLicenseButton != null) {
                clearLicenseButton.setOnAction(e -> clearLicense());
            }

            // デバイスIDコピーボタン
            if (copyDeviceIdButton != null) {
                copyDeviceIdButton.setOnAction(e -> copyDeviceId());
            }

            // 初回ステータス確認
            updateLicenseStatus();

        } catch (Exception e) {
            System.err.println("ライセンス機能の初期化エラー: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * A blank key is rejected before any work. The input and buttons are disabled while activation
     * runs in a background Task; the Task's success and failure handlers run on the JavaFX thread,
     * and both enable them again.
     */
    private void activateLicense() {
        String licenseKey = licenseKeyField.getText().trim();

        // バリデーション
        if (licenseKey.isEmpty()) {
            showAlert(Alert.AlertType.WARNING, "警告", "ライセンスキーを入力してください");
            return;
        }

        // UI を無効化(バリデーション中)
        validateLicenseButton.setDisable(true);
        if (verifyLicenseButton != null) {
            verifyLicenseButton.setDisable(true);
        }
        licenseKeyField.setDisable(true);
        licenseStatusLabel.setText("アクティベート中...");
        licenseStatusLabel.setStyle("-fx-text-fill: #FF9800; -fx-font-weight: bold;");

        // バックグラウンドでアクティベート
        Task<LicenseManager.LicenseResult> task = new Task<>() {
            @Override
            protected LicenseManager.LicenseResult call() {
                return licenseManager.activateLicense(licenseKey);
            }
        };

        task.setOnSucceeded(event -> {
            validateLicenseButton.setDisable(false);
            if (verifyLicenseButton != null) {
                verifyLicenseButton.setDisable(false);
            }
            licenseKeyField.setDisable(false);

            LicenseManager.LicenseResult result = task.getValue();

            if (result.success) {
                showAlert(Alert.AlertType.INFORMATION, "✅ アクティベート完了",
                        result.message + "\n\nライセンス種別: " + result.getLicenseTypeName()
                        + "\n有効期限: " + result.getExpiryDateString());
                updateLicenseStatus();
            } else {
                showAlert(Alert.AlertType.ERROR, "アクティベート失敗", result.message);
                licenseStatusLabel.setText("ライセンス未認証");
                licenseStatusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
            }
        });

        task.setOnFailed(event -> {
            validateLicenseButton.setDisable(false);
            if (verifyLicenseButton != null) {
                verifyLicenseButton.setDisable(false);
            }
            licenseKeyField.setDisable(false);

            Throwable exception = task.getException();
            showAlert(Alert.AlertType.ERROR, "エラー",
                    "通信エラーが発生しました\n\n" + (exception != null ? exception.getMessage() : "不明なエラー"));
            licenseStatusLabel.setText("ライセンス未認証");
            licenseStatusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
        });

        new Thread(task).start();
    }

    /**
     * Verification runs on a background thread; either outcome re-enables the button and refreshes
     * the status from storage.
     */
    private void verifyLicense() {
        if (verifyLicenseButton != null) {
            verifyLicenseButton.setDisable(true);
        }
        licenseStatusLabel.setText("検証中...");
        licenseStatusLabel.setStyle("-fx-text-fill: #FF9800; -fx-font-weight: bold;");

        Task<LicenseManager.LicenseResult> task = new Task<>() {
            @Override
            protected LicenseManager.LicenseResult call() {
                return licenseManager.verifyLicense();
            }
        };

        task.setOnSucceeded(event -> {
            if (verifyLicenseButton != null) {
                verifyLicenseButton.setDisable(false);
            }

            LicenseManager.LicenseResult result = task.getValue();
            showAlert(Alert.AlertType.INFORMATION, "検証結果", result.message);
            updateLicenseStatus();
        });

        task.setOnFailed(event -> {
            if (verifyLicenseButton != null) {
                verifyLicenseButton.setDisable(false);
            }

            Throwable exception = task.getException();
            showAlert(Alert.AlertType.ERROR, "検証エラー",
                    exception != null ? exception.getMessage() : "不明なエラー");
            updateLicenseStatus();
        });

        new Thread(task).start();
    }
    
    
    /**
     * 確認のうえライセンスをクリアする
     */
    private void clearLicense() {
        // The stored license is cleared only when OK is pressed; closing or cancelling the dialog
        // leaves it in place.
        Alert confirmAlert = new Alert(Alert.AlertType.CONFIRMATION);
        confirmAlert.setTitle("確認");
        confirmAlert.setHeaderText("ライセンスをクリアしますか?");
        confirmAlert.setContentText("この操作は取り消せません。\n再度アクティベートが必要になります。");
        
        confirmAlert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.OK) {
                // ライセンスクリア実行
                licenseManager.clearLicense();
                
                // UIを更新
                updateLicenseStatus();
                
                showAlert(Alert.AlertType.INFORMATION, "完了", "ライセンスをクリアしました");
            }
        });
    }
    
    /**
     * デバイスIDをクリップボードにコピー
     */
    private void copyDeviceId() {
        // クリップボードにコピー
        Clipboard clipboard = Clipboard.getSystemClipboard();
        // Copies the device id to the system clipboard as plain text.
        ClipboardContent content = new ClipboardContent();
        content.putString(licenseManager.getDeviceId());
        clipboard.setContent(content);
        
        showAlert(Alert.AlertType.INFORMATION, "コピー完了", 
            "デバイスIDをクリップボードにコピーしました");
    }
    

    
    /**
     * ライセンス状態を更新
     */
    private void updateLicenseStatus() {
        // With a stored license, the key field shows it and is locked while a background
        // verification decides the label and which buttons appear; without one, the field is
        // cleared and unlocked. No failure handler is set on this Task, so an exception in
        // verifyLicense leaves the labels as they were.
        if (licenseManager.isLicenseStored()) {
            // ライセンスが存在する場合、ストレージから直接表示
            String licenseKey = licenseManager.getStoredLicenseKey();
            licenseKeyField.setText(licenseKey);
            licenseKeyField.setDisable(true);
            
            // バックグラウンドで検証
            Task<LicenseManager.LicenseResult> task = new Task<LicenseManager.LicenseResult>() {
                @Override
                protected LicenseManager.LicenseResult call() {
                    return licenseManager.verifyLicense();
                }
            };
            
            task.setOnSucceeded(event -> {
                LicenseManager.LicenseResult result = task.getValue();
                if (result.success) {
                    licenseStatusLabel.setText("ライセンス認証済み");
                    licenseStatusLabel.setStyle("-fx-text-fill: #4CAF50; -fx-font-weight: bold;");
                    
                    // 有効期限表示
                    if (licenseExpiryLabel != null && expiryBox != null) {
                        licenseExpiryLabel.setText(result.getExpiryDateString());
                        expiryBox.setVisible(true);
                        expiryBox.setManaged(true);
                    }
                    
                    // ライセンス種別表示
                    if (licenseTypeLabel != null && typeBox != null) {
                        licenseTypeLabel.setText(result.getLicenseTypeName());
                        typeBox.setVisible(true);
                        typeBox.setManaged(true);
                    }
                    
                    // ボタン表示制御
                    if (validateLicenseButton != null) validateLicenseButton.setVisible(false);
                    if (clearLicenseButton != null) clearLicenseButton.setVisible(true);
                    
                } else {
                    licenseStatusLabel.setText(result.message);
                    licenseStatusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
                    
                    // 有効期限・種別表示を非表示
                    if (expiryBox != null) {
                        expiryBox.setVisible(false);
                        expiryBox.setManaged(false);
                    }
                    if (typeBox != null) {
                        typeBox.setVisible(false);
                        typeBox.setManaged(false);
                    }
                    
                    if (validateLicenseButton != null) validateLicenseButton.setVisible(true);
                    if (clearLicenseButton != null) clearLicenseButton.setVisible(false);
                }
            });
            
            new Thread(task).start();
            
        } else {
            licenseStatusLabel.setText("ライセンス未認証");
            licenseStatusLabel.setStyle("-fx-text-fill: #f44336; -fx-font-weight: bold;");
            
            // 有効期限・種別表示を非表示
            if (expiryBox != null) {
                expiryBox.setVisible(false);
                expiryBox.setManaged(false);
            }
            if (typeBox != null) {
                typeBox.setVisible(false);
                typeBox.setManaged(false);
            }
            
            licenseKeyField.setDisable(false);
            licenseKeyField.clear();
            
            if (validateLicenseButton != null) validateLicenseButton.setVisible(true);
            if (clearLicenseButton != null) clearLicenseButton.setVisible(false);
        }
    }
    
    /**
     * ★ライセンスが有効かチェック
     */
    public boolean isLicenseValid() {
        // Verifies synchronously on the calling thread and returns false at once when nothing is
        // stored; saveObservationResult and the export handler wait for this result.
        if (!licenseManager.isLicenseStored()) {
            return false;
        }
        
        // 同期で検証
        LicenseManager.LicenseResult result = licenseManager.verifyLicense();
        return result.success;
    }
    
    /**
     * アラート表示
     */
    private void showAlert(Alert.AlertType type, String title, String message) {
        // Always posted with runLater, so it can be called from any thread and returns before the
        // dialog is shown.
        Platform.runLater(() -> {
            Alert alert = new Alert(type);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);
            alert.showAndWait();
        });
    }
    
    
    /**
     * 受信したバイト列をUBXとNMEAに振り分けて処理
     */
    public void processReceivedBytes(byte[] receivedBytes) {
        // Splits a chunk of serial bytes into UBX frames and NMEA characters. State lives in
        // fields, so a frame or sentence can span several calls. Outside a frame, 0xB5 followed by
        // 0x62 in the same chunk starts a frame; a 0xB5 without a following 0x62 in this chunk is
        // dropped, and every other byte goes to processAsNmea.
        System.out.println("★受信バイト数: " + receivedBytes.length + ", inUbxMessage: " + inUbxMessage);
        
        for (int i = 0; i < receivedBytes.length; i++) {
            final byte b = receivedBytes[i];

            if (inUbxMessage) {
                // --- UBXメッセージの途中の場合の処理 ---

                // タイムアウト検出（UBX開始から1秒を超えたらリセット）
                if (System.currentTimeMillis() - ubxStartTime > UBX_TIMEOUT_MS) {
                    // The timeout is checked only when the next byte arrives. After the reset, i
                    // is stepped back so the same byte is examined again in idle state, where it
                    // may start a new frame or NMEA text.
                    System.err.println("★UBX: タイムアウト。リセットします。");
                    inUbxMessage = false; expectedLength = 0; ubxBuffer.reset();
                    i--; // 現在のbを再処理するためにループカウンタを戻す
                    continue;
                }

                ubxBuffer.write(b);

                // 6バイト目まで受信したらExpected Lengthをセット
                if (ubxBuffer.size() == 6) {
                    // Once the six header bytes (sync, class, id, length) are in, the payload
                    // length is read little-endian from bytes 4 and 5. For example, 0x10 then 0x00
                    // gives 16, so the whole frame is 6 + 16 + 2 = 24 bytes.
                    final byte[] header = ubxBuffer.toByteArray();
                    final int payloadLength = (header[4] & 0xFF) | ((header[5] & 0xFF) << 8);
                    expectedLength = 6 + payloadLength + 2; // ヘッダ6 + ペイロード + チェックサム2

                    // 異常な長さなら破棄してリセット
                    if (expectedLength > 10000 || expectedLength < 8) {
                        System.err.println("★UBX: 異常な長さ検出 " + expectedLength + "。リセットします。");
                        inUbxMessage = false; expectedLength = 0; ubxBuffer.reset();
                        continue;
                    }
                }

                // 全体の長さに達したら処理へ
                if (expectedLength > 0 && ubxBuffer.size() >= expectedLength) {
                    // A complete frame is checked and, if the checksum holds and continuous
                    // logging is on, written to the DualLogger. Either way the state resets, so
                    // the next byte is examined in idle state.
                    final byte[] completeMessage = ubxBuffer.toByteArray();

                    if (UbxChecksum.isValid(completeMessage)) {
                        if (dualLogger != null && dualLogger.isLogging()) {
                            dualLogger.logUbx(completeMessage);
                        }
                    } else {
                        System.err.println("★UBX Checksum Error!");
                    }

                    // 状態をリセット
                    inUbxMessage = false;
                    expectedLength = 0;
                    ubxBuffer.reset();
                }

            } else {
                // --- UBXメッセージの途中ではない場合：UBXの開始判定 ---
                if (b == (byte)0xB5) {
                    // UBX frames begin with the sync pair 0xB5 0x62; both bytes go into the buffer
                    // so the checksum helper sees the full frame.
                    if (i + 1 < receivedBytes.length && receivedBytes[i + 1] == (byte)0x62) {
                        // UBXの開始を検出
                        inUbxMessage = true;
                        ubxBuffer.reset();
                        ubxBuffer.write(0xB5); ubxBuffer.write(0x62);
                        ubxStartTime = System.currentTimeMillis();
                        i++; // 次のバイトもヘッダなので処理済みとする
                    }
                } else {
                    // UBXでないなら、NMEAとして処理
                    processAsNmea(b);
                }
            }
        }
    }
 /**
     * NMEAバイト解析（文字種フィルタリング付き）
     */
 private void processAsNmea(byte b) {
     // Builds one sentence at a time in nmeaBuffer. Bytes of 0x80 and above, and control bytes
     // other than LF and CR, discard the partial sentence. '$' starts a new sentence and text
     // before the first '$' is ignored; CR is skipped and LF ends the sentence. A character
     // outside isAllowedNmeaChar, or more than 120 characters, also discards it.
     final int ub = b & 0xFF;

     // 非ASCII文字やNMEAに不要な制御文字は即座に破棄
     if (ub >= 0x80) {
         nmeaBuffer.setLength(0);
         return;
     }
     if (ub < 0x20 && ub != 0x0A && ub != 0x0D) {
         nmeaBuffer.setLength(0);
         return;
     }

     final char c = (char) ub;

     // NMEAの開始を示す'$'を受信
     if (c == '$') {
         if (nmeaBuffer.length() > 0) {
             nmeaBuffer.setLength(0);
         }
         nmeaBuffer.append(c);
         return;
     }

     // '$'が来る前の文字はすべて無視
     if (nmeaBuffer.length() == 0) {
         return;
     }

     // 改行コードを受信したら、文のパースを実行
     if (c == '\n') {
         processSentence();
         return;
     }
     if (c == '\r') {
         return; // '\r'は無視
     }

     // 文字種フィルタリング
     if (!isAllowedNmeaChar(c)) {
         nmeaBuffer.setLength(0);
         return;
     }

     // バッファにバイトを追加
     nmeaBuffer.append(c);

     // バッファオーバー防止
     if (nmeaBuffer.length() > 120) {
         nmeaBuffer.setLength(0);
     }
 }
 
 /**
  * Counts every finished line, accepted or not; it is printed only in the duplicate message.
  */
 private int sentenceCount = 0;  // 直前に処理した時刻

 /**
  * 完全なNMEA文を処理するメソッド
  */
 private void processSentence() {
     // Checks run cheapest first: at least 15 characters, a '$', a '*' and a comma, then the shape
     // check and the checksum. An identical sentence within 100 ms of the last accepted one is
     // dropped, while a later repeat is accepted. Accepted sentences are logged and then parsed.
     sentenceCount++;
     final String sentence = nmeaBuffer.toString().trim();
     
     // バッファリセット
     nmeaBuffer.setLength(0);

     // 基本検証
     if (sentence.length() < 15) return;
     if (!sentence.startsWith("$")) return;
     if (!sentence.contains("*")) return;
     if (!sentence.contains(",")) return;

     // Requires a two-letter talker, a three-letter type, a comma, a body, a '*' and exactly two
     // upper-case hex digits at the end; "$GNGGA,...*4F" passes, while a lower-case checksum such
     // as "*4f" fails here.
     if (!sentence.matches("^\\$[A-Z]{2}[A-Z]{3},.+\\*[0-9A-F]{2}$")) return;

     if (!isValidNmeaChecksum(sentence)) return;

     // 【デバッグ】二重処理検出ログ
     final long currentTime = System.currentTimeMillis();
     final long timeDiff = currentTime - lastProcessedTime;
     
     // The comparison is with the last accepted sentence only, so two different sentences
     // alternating never count as duplicates.
     if (sentence.equals(lastProcessedSentence)) {
         System.err.println("★二重検出 #" + sentenceCount + ": " + 
                          sentence.substring(0, Math.min(30, sentence.length())) + "...");
         System.err.println("  時間差: " + timeDiff + "ms");
         System.err.println("  スレッド: " + Thread.currentThread().getName());
         
         // 短時間の重複はスキップ（100ms以内）
         if (timeDiff < 100) {
             System.err.println("  → スキップします");
             return;  // スキップ
         } else {
             System.err.println("  → 時間差が大きいので記録します");
         }
     }
     
     // 処理済みとして記録
     lastProcessedSentence = sentence;
     lastProcessedTime = currentTime;

     // ロギング
     if (dualLogger != null && dualLogger.isLogging()) {
         dualLogger.logNmea(sentence + "\n");
     }

     // パースして表示
     parseAndUpdateUI(sentence);
 }

 /**
  * NMEA文字として許可される文字かチェック
  */
 private boolean isAllowedNmeaChar(char c) {
     // 許可される文字:
     // 'A'-'Z', 'a'-'z', '0'-'9', ',', '.', '-', '+', '*', '$'
     return (c >= 'A' && c <= 'Z') ||
            (c >= 'a' && c <= 'z') ||
            (c >= '0' && c <= '9') ||
            c == ',' || c == '.' || c == '-' || c == '+' || c == '*' || c == '$';
 }
 
 /**
  * XORs every character after '$' up to, but not including, '*', and compares the result with the
  * two hex digits after '*'. For a body "AB", 0x41 XOR 0x42 = 0x03, so "*03" matches. Characters
  * after the two digits are not read.
  */
 private boolean isValidNmeaChecksum(String sentence) {
     final int asterisk = sentence.indexOf('*');
     if (asterisk < 0 || sentence.length() < asterisk + 3) {
         return false;
     }

     // 1. チェックサム計算
     int cs = 0;
     for (int i = 1; i < asterisk; i++) {
         cs ^= sentence.charAt(i);
     }

     // 2. 送付されたチェックサムを16進数文字列から直接パース
     try {
         // 例: "*08" のような文字列から "08" 部分を抽出
         final String checksumStr = sentence.substring(asterisk + 1);
         if (checksumStr.length() < 2) return false;
         
         // 16進数として解析
         final int sent = Integer.parseInt(checksumStr.substring(0, 2), 16);

         // 3. 比較
         return cs == sent;
     } catch (NumberFormatException e) {
         // "G" などの不正な文字が含まれていると、ここに来る
         return false;
     }
 }

    /**
     * NMEAメッセージをパースしてUIを更新。
     * @param sentence 完全なNMEA文
     */
    private void parseAndUpdateUI(String sentence) {
        // The talker is characters 1-2 and the type characters 3-5, for example "GN" and "GGA" in
        // "$GNGGA". On this path the GGA result is not stored, so only GSA and GSV change the
        // display. Any exception is logged and the sentence dropped.
        try {
            // #--- 防御的プログラミング: インデックス範囲チェック ---
            if (sentence.length() < 6 || sentence.charAt(0) != '$') return;

            final String talkerId = sentence.substring(1, 3);
            final String sentenceType = sentence.substring(3, 6);
            
            // #--- 無効なTalkerIDの早期リターン ---
            if (!isValidTalkerId(talkerId)) return;

            switch (sentenceType) {
                case "GGA":
                    parseGgaSentence(sentence);
                    break;
                case "GSA":
                    parseGsaSentence(sentence);
                    break;
                case "GSV":
                    parseGsvSentence(sentence);
                    break;
                case "RMC":
                case "VTG":
                case "GLL":
                    break;
                default:
                    break;
            }

        } catch (Exception e) {
            System.err.println("NMEA解析エラー: " + e.getMessage());
        }
    }

 /**
  * 有効なTalkerIDかをチェック
  */
 private boolean isValidTalkerId(final String talkerId) {
     // A talker outside this list ends parsing of the sentence; QZSS is accepted here as "GQ".
     switch (talkerId) {
         case "GP": // GPS
         case "GN": // Multi-GNSS
         case "GA": // Galileo
         case "GL": // GLONASS
         case "GB":
         case "BD": // BeiDou
         case "GQ": // QZSS
             return true;
         default:
             return false;
     }
 }

 /**
     * RTCMデータを処理
     */
 private void processRtcmData(byte[] data, int length) {
     // The parser is fed one byte at a time and keeps its state between calls, so a message split
     // across blocks is still found. Only messages 1005 and 1006 are decoded; a decoded position
     // is stored and displayed.
     for (int i = 0; i < length; i++) {
         RtcmMessageParser.RtcmMessage message = rtcmParser.parseByte(data[i]);
         if (message != null) {
         	 if(message.messageType==1005||message.messageType==1006) {
		         // 1005/1006メッセージを解析
		         Rtcm1005Parser.StationPosition position = Rtcm1005Parser.parseMessage(message);
		         if (position != null) {
		         	this.baseStationPosition=position;
		             updateBaseStationDisplay(position);
		         }
         	 }
         }
     }
 }

 /**
     * 基地局情報表示を更新
     */
    private void updateBaseStationDisplay(Rtcm1005Parser.StationPosition position) {
        // Converts the base station's latitude and longitude with selectedKei and measures the
        // plane distance to the rover position read back from the X and Y fields. If those fields
        // are blank or not numbers, the rover is taken as (0, 0). For example, a rover at (100, 0)
        // and a base at (103, 4) are 5 m apart.
        try {
            // ### 1. 基地局の経緯度を平面直角座標に変換 ###
            final int kei = selectedKei;
            final ProjCoordinate baseXY = convertToPlaneCoordinates(position.latitude, position.longitude, kei);

            // ### 2. 移動局の現在座標を取得 (距離計算のため) ###
            double currentX = 0.0;
            double currentY = 0.0;
            try {
                // UIの現在座標を取得 (読めなければ0のまま)
                 currentX = Double.parseDouble(xCoordField.getText());
                 currentY = Double.parseDouble(yCoordField.getText());
            } catch (NumberFormatException ignored) {}
            
            // ### 3. 2点間の距離を計算 (三平方の定理) ###
            double distance = Math.sqrt(Math.pow(currentX - baseXY.x, 2) + Math.pow(currentY - baseXY.y, 2));
            
            // ### 4. UIに値を表示 (Platform.runLaterで実行) ###
            Platform.runLater(() -> {
                // --- X座標表示 ---
                if (baseStationXLabel != null) {
                    baseStationXLabel.setText(String.format("%.3f", baseXY.x));
                }
                // --- Y座標表示 ---
                if (baseStationYLabel != null) {
                    baseStationYLabel.setText(String.format("%.3f", baseXY.y));
                }
                // --- 楕円体高表示 ---
                if (baseStationHLabel != null) {
                     baseStationHLabel.setText(String.format("%.3f", position.height));
                }
                // --- 距離表示 ---
                if (baseStationDistanceLabel != null) {
                    baseStationDistanceLabel.setText(String.format("基地局までの距離: %.3f m", distance));
                }
                
            });
            
            // ### 5. SimpleHttpServerへ基地局位置を設定 ###
            if(SimpleHttpServer.isStarted()) {
                // The map server is told the base position only once it has been started.
                SimpleHttpServer.setBaseStation(position);
            }

        } catch (Exception e) {
            System.err.println("基地局情報表示エラー: " + e.getMessage());
            e.printStackTrace();
        }
    }
    
 /**
  * Plain holder for a converted X and Y in metres.
  */
 public static class ProjCoordinate {
   public double x;
   public double y;
 }

/**
 * 座標系を表す文字列から系番号を取り出すメソッド
 * @param coordSystemStr 座標系を表す文字列
 * @return 系番号 (取り出せない場合は2)
*/
 private int parseCoordinateSystem(String coordSystemStr) {
     // Keeps only the digits and parses them, so "平面直角座標系 第12系" gives 12. Digits from different
     // places are joined, so "JGD2011 第9系" gives 20119, and a text with no digits gives 2.
     if (coordSystemStr == null) return 2;
     
     // 数字のみを抽出（"平面直角座標系 第1系" → "1"）
     String numStr = coordSystemStr.replaceAll("[^0-9]", "");
     
     try {
         return Integer.parseInt(numStr);
     } catch (NumberFormatException e) {
         return 2;  // デフォルト
     }
 }
 /**
  * 経緯度を平面直角座標系に変換するヘルパーメソッド
  * 系番号は selectedKei を使用する
  * @param lat 緯度 (度)
  * @param lon 経度 (度)
  * @param kei 系番号
  * @return 変換後のXY座標
  */
 private ProjCoordinate convertToPlaneCoordinates(double lat, double lon, int kei) {
     // BL2XYの出力をそのまま使う
     bl2xyConverter.Keiido2xy(lat, lon, selectedKei);
     
     // The converter leaves its result in its own x and y fields, so these reads must follow the
     // call before any other conversion uses the same converter.
     ProjCoordinate coord = new ProjCoordinate();
     coord.x = bl2xyConverter.x;
     coord.y = bl2xyConverter.y;
     return coord;
 }
 
/**
 * 鉛直一定値追従グラフを描画するメソッド
 */
private void drawVerticalTracking(GraphicsContext gc) {
    // Draws the height graph: a white background, a vertical grid line every 10 s, horizontal
    // lines every metre above and below the centre, then one dot per trajectory point. The open
    // tick loops end only because positive scales push the next tick past the canvas edge. For
    // example, with verticalScaleX 20 and verticalOffsetX 50, the 10 s line lands at x = 250.
    final double w = gc.getCanvas().getWidth();
    final double h = gc.getCanvas().getHeight();
    final double centerY = h / 2.0;
    
    // 画面をクリア (白で塗りつぶし)
    gc.clearRect(0, 0, w, h);
    gc.setFill(Color.WHITE);
    gc.fillRect(0, 0, w, h);
 // =======================================================
    // ★★★ 固定目盛りの描画処理 ★★★
    // =======================================================
    final double TIME_TICK_INTERVAL_SECONDS = 10.0; // ★ 10秒ごとにグリッド線を描画
    gc.setStroke(Color.LIGHTGRAY); 
    gc.setLineWidth(0.5);
    gc.setFill(Color.BLACK); // ラベルは黒で
    gc.setFont(Font.font(10)); 
    
    // --- X軸: 時間目盛り (垂直線) ---
    // t=0, t=10, t=20 ... のX座標を計算して線を引く
    for (double t = 0.0; ; t += TIME_TICK_INTERVAL_SECONDS) {
        // Tick lines stop at the right margin, which has the same width as the left offset.
        final double tx = t * verticalScaleX + verticalOffsetX;
        
        // X座標が右余白を超えたら終了
        if (tx > w - verticalOffsetX) break;
        
        // 目盛り線を描画 (Y軸方向)
        gc.strokeLine(tx, 0, tx, h); 
        
        // 目盛りラベルを描画 (時間) - X軸に沿って表示
        gc.fillText(String.format("%d s", (int)t), tx - 10, centerY + 15); 
    }

// --- Y軸: 鉛直座標目盛り (水平線) ---
    
 // 1メートルごとの目盛り間隔を設定
    final double metersPerTick = 1.0; // 1メートル
    
    // 画面中心より上側の目盛り (Y < centerY: +1m, +2m, +3m...)
    for (double height = metersPerTick; ; height += metersPerTick) {
        // Y座標は画面中心から上へ（値が減る方向）
        final double ty = centerY - height * verticalScaleY;
        
        // Y座標が上端を超えたら終了
        if (ty < 0) break;
        
        // ★デバッグ表示 (上側)
        System.err.printf("DEBUG-Y-UP: DRAW Height=%.1f, TY=%.1f\n", height, ty);
        
        // 目盛り線を描画 (X軸と並行)
        gc.strokeLine(0, ty, w, ty);
        
        // 目盛りラベルを描画（プラス側）
        String heightLabel = String.format("+%.1f m", height); 
        // Labels sit just right of the left margin line and 5 px below their grid line.
        gc.fillText(heightLabel, verticalOffsetX + 5, ty + 5); 
    }
    
    // 画面中心より下側の目盛り (Y > centerY: -1m, -2m, -3m...)
    for (double height = metersPerTick; ; height += metersPerTick) {
        // Y座標は画面中心から下へ（値が増える方向）
        final double ty = centerY + height * verticalScaleY;
        
        // Y座標が下端を超えたら終了
        if (ty > h) {
            System.err.printf("DEBUG-Y-DOWN: BREAK at Height=%.1f (ty=%.1f)\n", height, ty);
            break;
        }
        
        // ★デバッグ表示 (下側)
        System.err.printf("DEBUG-Y-DOWN: DRAW Height=%.1f, TY=%.1f\n", height, ty);
        
        // 目盛り線を描画 (X軸と並行)
        gc.strokeLine(0, ty, w, ty);
        
        // 目盛りラベルを描画（マイナス側を表示）
        String heightLabel = String.format("-%.1f m", height); 
        gc.fillText(heightLabel, verticalOffsetX + 5, ty + 5); 
    }
    
 // 左余白線を黒で描画
    gc.setStroke(Color.BLACK);
    gc.setLineWidth(1.0);
    gc.strokeLine(verticalOffsetX, 0, verticalOffsetX, h); // 左余白線
    // =======================================================
    // ★★★ 固定目盛り (X軸・Y軸) の描画完了 ★★★
    // =======================================================

    // データがない場合は描画を終了 (枠線は既に描かれている)
    if (trajectoryPoints.isEmpty()) {
        // With no points, only the grid is drawn.
        return;
    }
    
    // --- 1. 時間軸(X軸)の設定 ---
    final int RECORD_INTERVAL_SECONDS = 3; // 例: 3秒
    final double DOT_SIZE = 4.0; // 点の直径
    
 // --- 2. 枠線と中心線の描画 ---
    gc.setStroke(Color.BLACK); 
    gc.setLineWidth(1.0);
    
    // 左余白線（原点のライン）を黒で描画
    gc.strokeLine(verticalOffsetX, 0, verticalOffsetX, h); 
    
    // 右端の基準線を黒で描画 (画面の右端から余白分手前)
    final double rightMarginX = w - verticalOffsetX;
    gc.strokeLine(rightMarginX, 0, rightMarginX, h);
    
    // 鉛直中心線を黒で描画
    gc.strokeLine(0, centerY, w, centerY); // ★ X軸方向の線は全幅で描画
    
    // --- 3. データプロットループ ---
    // 最初のデータの高さを基準とする
    final double initialHeight = trajectoryPoints.get(0).h;
    
    // The reference height is the first point's height, so the first dot sits on the centre line;
    // with verticalScaleY 500, a point 0.01 m higher is drawn 5 px above it.
    for (int i = 0; i < trajectoryPoints.size(); i++) {
        final ReferencePoint p = trajectoryPoints.get(i);
        
        // --- X座標の計算 ---
        final long timeDifferenceMillis = p.timestamp - startTime;
        final double timeSeconds = timeDifferenceMillis / 1000.0;
        final double px = timeSeconds * verticalScaleX + verticalOffsetX;
        
        // --- Y座標の計算 ---
        final double relativeHeight = p.h - initialHeight;
        final double py = centerY - relativeHeight * verticalScaleY;
        
        // --- 色の決定 ---
        final int fixType = p.getFixType();
        
        final Color dotColor;
        // Colours in this graph: code 1 green, code 3 orange, all other codes red.
        if (fixType == 1) {
            dotColor = Color.LIMEGREEN; 
        } else if (fixType == 3) {
            dotColor = Color.ORANGE; 
        } else {
            dotColor = Color.RED;
        }
        
    // X座標が画面の右端(rightMarginX)を超えないようにクランプ
        final double maxXPlot = w - verticalOffsetX;
        // Points later than the fitted time span are clamped to the right margin and stack on that
        // line. Points left of the margin are skipped, and y is clamped to 2 px inside the canvas.
        final double drawPx = Math.min(px, maxXPlot);
        
        // 描画処理
        if (drawPx >= verticalOffsetX - 2) {// 描画範囲内のみプロット
           // Y座標が上下マージンを超えないようにクランプ
        	gc.setFill(dotColor); 
        	final double drawPy = Math.min(Math.max(py, 2), h - 2); 
        	gc.fillOval(drawPx - DOT_SIZE / 2, drawPy - DOT_SIZE / 2, DOT_SIZE, DOT_SIZE);
        	
        }
    }
}


/**
 * 全てのキャンバスを再描画するメイン関数。
 */
private void redraw() {
    // 記録中は背景と軌跡をクリアし、Overlayのみを描画
    if (isTrajectoryRecording) {
        // During horizontal tracking the two map layers are only cleared, since the tracking
        // canvas is drawn instead. Without reference points they are left as they are; otherwise
        // the grid and points are drawn again. The overlay is redrawn in every case.
        backgroundCanvas.getGraphicsContext2D().clearRect(0, 0, backgroundCanvas.getWidth(), backgroundCanvas.getHeight());
        trajectoryCanvas.getGraphicsContext2D().clearRect(0, 0, trajectoryCanvas.getWidth(), trajectoryCanvas.getHeight());
    }
    // 参照網がある場合のみ、背景と軌跡をクリアして再描画
    else if (!referencePoints.isEmpty()) {
        // ===== 背景キャンバスの再描画 =====
        backgroundCanvas.getGraphicsContext2D().clearRect(0, 0, backgroundCanvas.getWidth(), backgroundCanvas.getHeight());
        drawBackground(backgroundCanvas.getGraphicsContext2D());

        // ===== 軌跡キャンバスの再描画 =====
        trajectoryCanvas.getGraphicsContext2D().clearRect(0, 0, trajectoryCanvas.getWidth(), trajectoryCanvas.getHeight());
        drawTrajectoryAndReference(trajectoryCanvas.getGraphicsContext2D());
    }

    // ===== オーバーレイキャンバスの再描画 (常に現在データを描画) =====
    overlayCanvas.getGraphicsContext2D().clearRect(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight());
    drawOverlay(overlayCanvas.getGraphicsContext2D());
}

    /**
     * Easting goes to the horizontal pixel and the negated northing to the vertical one, so a
     * larger X plots higher on screen. Each point is an 8 px blue dot with its name to the right.
     */
    private void drawTrajectoryAndReference(GraphicsContext gc) {
        if (referencePoints == null || referencePoints.isEmpty()) return;

        gc.setFont(Font.font("Arial", 10));
        for (ReferencePoint rp : referencePoints) {
            double px = transformY(rp.y);
            double py = transformX(-rp.x);

            // 参照点マーカー (青)
            gc.setFill(Color.BLUE);
            double pointSize = 8;
            gc.fillOval(px - pointSize / 2, py - pointSize / 2, pointSize, pointSize); 

            // 参照点ラベル
            gc.setFill(Color.BLACK);
            gc.fillText(rp.no, px + pointSize / 2 + 5, py + pointSize / 2); 
        }
    }
    /**
     * 地図背景描画 (グリッド) + 動的な半透明円
     */
    private void drawBackground(GraphicsContext gc) {
        // Grid spacing follows scaleX in pixels per metre: 5 m above 2, 10 m above 0.5, 50 m above
        // 0.1, and 100 m otherwise. Lines start at the first multiple at or before the left or top
        // edge and continue two spacings past the far edge.
        double w = gc.getCanvas().getWidth();
        double h = gc.getCanvas().getHeight();
        gc.clearRect(0, 0, w, h);

        // --- 1. グリッド線の動的な間隔設定とスケール ---
        double gridMeterSpacing; // グリッド線の間隔（メートル単位）

        if (scaleX > 2.0) { // 2px/m より大きい (ズームイン)
            gridMeterSpacing = 5.0; // 5m間隔
        } else if (scaleX > 0.5) { // 0.5px/m より大きい
            gridMeterSpacing = 10.0;
        } else if (scaleX > 0.1) { // 0.1px/m より大きい
            gridMeterSpacing = 50.0;
        } else { // スケールが小さい (ズームアウト)
            gridMeterSpacing = 100.0;
        }

        // --- 2. グリッド線の描画 (動的な間隔で実行) ---
        gc.setStroke(Color.LIGHTGRAY);
        gc.setLineWidth(1.0);

        // X方向 (Y座標 / width) の縦線 (東西方向)
        double startY = Math.floor(-offsetX / scaleX / gridMeterSpacing) * gridMeterSpacing;
        
        // 描画範囲外の線を回避しつつ、表示されるピクセル幅から必要な線を求める
        for (double y = startY; ; y += gridMeterSpacing) {
            double px = transformY(y); 
            
            if (px > w + 2 * gridMeterSpacing * scaleX) {
                break;
            }
            if (px >= 0 - 2 * gridMeterSpacing * scaleX) {
                gc.strokeLine(px, 0, px, h); 
            }
        }
        
        // Y方向 (X座標 / height) の横線 (南北方向)
        double startX = Math.floor(-offsetY / scaleY / gridMeterSpacing) * gridMeterSpacing;
        
        for (double x = startX; ; x += gridMeterSpacing) {
            double py = transformX(x); 
            
            if (py > h + 2 * gridMeterSpacing * scaleY) {
                break;
            }
            if (py >= 0 - 2 * gridMeterSpacing * scaleY) {
                gc.strokeLine(0, py, w, py); 
            }
        }
        
        // --- 3. 動的な半透明円の描画 (記録中のみ、現在地中心) ---
        if (isTrajectoryRecording && isNmeaDataAvailable) {
            // Rings every 5 mm around the current position, out to half the canvas width in
            // metres; scaleX converts each radius to pixels.
            double centerX = transformY(currentY); // 現在地のピクセル座標
            double centerY = transformX(-currentX);
            
            gc.setStroke(Color.web("#808080", 0.7)); 
            gc.setLineWidth(1.0);

            double radiusMeterStep = 0.005; // 5mm間隔
            double maxRadiusMeters = gc.getCanvas().getWidth() / scaleX / 2.0; // 画面幅の半分を最大半径とする

            for (double r_m = radiusMeterStep; r_m < maxRadiusMeters; r_m += radiusMeterStep) {
                double r_px = r_m * scaleX;
                double x = centerX - r_px;
                double y = centerY - r_px;
                double diameter = 2 * r_px;

                gc.strokeOval(x, y, diameter, diameter);
                // 最大円が画面外になったら終了
                if (r_px > Math.max(gc.getCanvas().getWidth(), gc.getCanvas().getHeight()) / 1.5) break; 
            }
        }
    }

    /**
     * 軌跡描画用（現状は塗り色の設定のみ）
     */
    private void drawTrajectory(GraphicsContext gc) {
        gc.setFill(Color.BLUE);
    }

    /**
     * 最新の座標に赤い点を描画
     */
    private void drawOverlay(GraphicsContext gc) {
        // The current position is a 10 px red dot, drawn only after the first position has
        // arrived.
        double w = gc.getCanvas().getWidth();
        double h = gc.getCanvas().getHeight();
        gc.clearRect(0, 0, w, h);

        if (isNmeaDataAvailable) {
            double px = transformY(currentY); // 右手系
            double py = transformX(-currentX);
            
            gc.setFill(Color.RED);
            double pointSize = 10;
            gc.fillOval(px - pointSize / 2, py - pointSize / 2, pointSize, pointSize);
        }
    }
    public void setupImage() {
    // 初期画像を設定
    try {
        // The image name is resolved relative to this class's package. A new ImageView replaces
        // the injected one and is centred using graphicPane's size at call time, which is 0 before
        // layout.
        URL imageUrl = getClass().getResource("welcome_message.png");
        if (imageUrl != null) {
            Image welcomeImage = new Image(
                imageUrl.toExternalForm()
            );
            welcomeImageView = new ImageView(welcomeImage);
            welcomeImageView.setFitWidth(300);
            welcomeImageView.setFitHeight(200);
            welcomeImageView.setPreserveRatio(true);
            // graphicPaneの中央に配置
            welcomeImageView.setLayoutX((graphicPane.getWidth() - welcomeImageView.getFitWidth()) / 2);
            welcomeImageView.setLayoutY((graphicPane.getHeight() - welcomeImageView.getFitHeight()) / 2);
            graphicPane.getChildren().add(welcomeImageView);
        } else {
            System.err.println("画像が見つかりません: /welcome_message.png");
        }
    } catch (Exception e) {
        e.printStackTrace();
        }
    }

    public SplitPane getMainSplitPane() {
        return mainSplitPane;
    }

    /**
     * Connecting runs on a new thread so the UI does not block. On success, the port is saved,
     * logging is resumed if it was left on, and the controls switch to the connected state on the
     * JavaFX thread. On failure, the port controls are enabled again. A null or empty name only
     * shows a hint.
     */
    private void connectToPort(String portName) {
        if (portName != null && !portName.isEmpty()) {
            bluetoothService.setComPortName(portName);
            new Thread(() -> {
                boolean connected = bluetoothService.connect();
                if (connected) {
                    // 接続成功時に毎回ポート名を保存する

                    prefs.put(PREF_LAST_PORT, portName);  // 接続に成功した直後に保存！
                    boolean logEnabled = prefs.getBoolean("logEnabled", false);
                    if (logEnabled) {
                        startLogging();
                    }
                    Platform.runLater(() -> {
                        bluetoothStatusLabel.setText("Status: Connected to " + portName);
                        connectButton.setDisable(true);
                        disconnectButton.setDisable(false);
                        loadPortsButton.setDisable(true);
                        comPortComboBox.setDisable(true);
                        welcomeText.setText("Connected to Device on " + portName);
                        connectNtripButton.setDisable(false);
                        saveNtripButton.setDisable(false);
                        ntripInfoComboBox.setDisable(false);
                        ntripUrlInput.setDisable(false);
                        ntripPortInput.setDisable(false);
                        ntripMountPointInput.setDisable(false);
                        ntripUsernameInput.setDisable(false);
                        ntripPasswordInput.setDisable(false);
                        loadNtripServersButton.setDisable(false);
                        updateLogButtons(dualLogger != null && dualLogger.isLogging());
                        if (ntripInfoComboBox.getSelectionModel().getSelectedItem() != null) {
                            connectNtripButton.setDisable(false);
                        }
                    });
                } else {
                    Platform.runLater(() -> {
                        bluetoothStatusLabel.setText("Status: Failed to connect to " + portName + ".");
                        connectButton.setDisable(false);
                        disconnectButton.setDisable(true);
                        loadPortsButton.setDisable(false);
                        comPortComboBox.setDisable(false);
                        startLogButton.setDisable(true);
                    });
                }
            }).start();
        } else {
            Platform.runLater(() -> welcomeText.setText("Please select a COM port first."));
        }
    }


    /**
     * Same as connectToPort; the port is saved there after a successful connection.
     */
    private void autoConnect(String portName) {
        // 接続処理のみを関数化
        connectToPort(portName); // この中で保存されるのでここでは保存不要
    }

    /**
     * 選択中のNTRIP設定をリストとJSONファイルから削除する
     */
    @FXML
    protected void onDeleteNtripButtonClick() {
        // Reads the JSON list from Documents/ntrip_configs.json in the user's home directly. It
        // removes every entry whose name, URL, port text and mount point match the selection
        // (credentials are not compared) and writes the rest back. An empty file reads as an empty
        // list, which reports that nothing was found.
        NtripConfig selectedConfig = ntripInfoComboBox.getSelectionModel().getSelectedItem();
        
        if (selectedConfig == null) {
            ntripStatusLabel.setText("削除する設定を選択してください。");
            return;
        }

        try {
            // 1. JSONファイルパスを取得
            Path configPath = Paths.get(System.getProperty("user.home"), "Documents", "ntrip_configs.json");
            if (!Files.exists(configPath)) {
                ntripStatusLabel.setText("設定ファイルが見つかりません。");
                return;
            }

            // 2. JSONファイルを読み込む
            ObjectMapper mapper = new ObjectMapper();
            List<Map<String, String>> configs = new ArrayList<>();
            
            if (Files.size(configPath) > 0) {
                configs = mapper.readValue(configPath.toFile(), new TypeReference<List<Map<String, String>>>() {});
            }

            // 3. 選択されたオブジェクトに一致する設定をリストから削除 (認証情報は比較しない)
            boolean removed = configs.removeIf(config -> 
                selectedConfig.getName().equals(config.get("name")) &&
                selectedConfig.getUrl().equals(config.get("url")) &&
                String.valueOf(selectedConfig.getPort()).equals(config.get("port")) &&
                selectedConfig.getMountPoint().equals(config.get("mountPoint"))
            );
            
            if (removed) {
                // 4. JSONファイルを更新する
                mapper.writerWithDefaultPrettyPrinter().writeValue(configPath.toFile(), configs);
                
                // 5. コンボボックスのリストからもオブジェクトを削除
                ntripInfoComboBox.getItems().remove(selectedConfig);
                ntripInfoComboBox.getSelectionModel().clearSelection();
                
                ntripStatusLabel.setText("設定「" + selectedConfig + "」を削除しました。");
            } else {
                ntripStatusLabel.setText("選択された設定が見つかりませんでした。");
            }

        } catch (Exception e) {
            e.printStackTrace();
            ntripStatusLabel.setText("削除中にエラーが発生しました: " + e.getMessage());
        }
    }
    /**
     * X, Y, Hのテキストフィールドから値を読み取り、localDx, localDy, localDhに保持する
     */
    private void readCorrectionFromFields() {
        // Parses the three fields in order and stops at the first bad one, so fields before it are
        // already applied. For example, with a bad Cy value, localDx takes its new value while
        // localDy and localDh keep their old ones.
        try {
            // String型からdouble型に変換
            this.localDx = Double.parseDouble(correctionCxField.getText());
            this.localDy = Double.parseDouble(correctionCyField.getText());
            this.localDh = Double.parseDouble(correctionChField.getText());
        } catch (NumberFormatException e) {
            // 数値以外の文字が入力された場合は無視する
        }
    }
    /**
     * 「地図表示」ボタンが押されたときに呼び出される
     */
    @FXML
    private void onShowMapButtonClick() {
        // The map server is started on port 8080 the first time; later calls only send the current
        // reference points. The default browser then opens the map page, and failures are only
        // logged.
        graphicPane.setVisible(true);
        graphicPane.setManaged(true);
        try {
            if (!SimpleHttpServer.isStarted()) {
                SimpleHttpServer.start(8080, referencePoints, xy2blConverter, selectedKei);
            } else {
                SimpleHttpServer.setReferencePoints(referencePoints, xy2blConverter, selectedKei);
            }
            Desktop.getDesktop().browse(new URI("http://localhost:8080/map.html"));
        } catch (Exception e) {
            System.err.println("地図表示時エラー: " + e.getMessage());
        }
    }
    /**
     * 参照網の表示を準備し、graphicPaneに描画する
     */
    private void updateReferencePointDisplay() {
        // Waits for a laid-out canvas by retrying on the next pulse while its size is 0. Without
        // reference points the range is ±100 m, so an 800×600 canvas gets scaleY 800 / 200 = 4 and
        // scaleX 600 / 200 = 3. The axis labels are added once, the first time both are still
        // null.
        if (welcomeImageView != null) {
            welcomeImageView.setVisible(false); // 画像を非表示に
        }
        double width = backgroundCanvas.getWidth();
        double height = backgroundCanvas.getHeight();

        if (width <= 0 || height <= 0) {
            Platform.runLater(this::updateReferencePointDisplay); // サイズが0の場合は待つ
            return;
        }

        bgGc.clearRect(0, 0, width, height);

        if (referencePoints == null || referencePoints.isEmpty()) {
            // 参照網がない場合のデフォルトのプロット範囲
            plotMinX = -100; plotMaxX = 100; plotMinY = -100; plotMaxY = 100;
            scaleY = width / (plotMaxY - plotMinY);
            scaleX = height / (plotMaxX - plotMinX);
        } else {
            autoAdjustPlotRange(referencePoints);
        }

        drawGridLines(bgGc);
        drawReferencePoints(bgGc);
        
        if (xAxisLabel == null && yAxisLabel == null) {
            xAxisLabel = new Text("Y →");
            xAxisLabel.setLayoutX(width - 40);
            xAxisLabel.setLayoutY(height - 10);
            xAxisLabel.setFill(Color.DARKGRAY);
            xAxisLabel.setStyle("-fx-font-size: 12px;");

            yAxisLabel = new Text("↑ X");
            yAxisLabel.setLayoutX(10);
            yAxisLabel.setLayoutY(20);
            yAxisLabel.setFill(Color.DARKGRAY);
            yAxisLabel.setStyle("-fx-font-size: 12px;");

            graphicPane.getChildren().addAll(xAxisLabel, yAxisLabel);
        }
        shouldDrawCurrentPoint = true;
    }

    /**
     * グラフの描画範囲（Plot Area）を、読み込んだ参照網の範囲に自動的に合わせ、
     * 描画のオフセットとスケールを調整する。
     * @param points 読み込んだ参照網のリスト
     */
    private void autoAdjustPlotRange(List<ReferencePoint> points) {
        // graphicPaneのサイズを取得
        double width = graphicPane.getWidth();
        // Fits all reference points into graphicPane. Eastings set the horizontal range and
        // negated northings the vertical, each widened by 20 percent on both sides; the smaller
        // fit is used for both axes, capped at 10 px/m. For example, eastings 0-100 and northings
        // 0-50 on 800×600 give 800 / 140 ≈ 5.71 and 600 / 70 ≈ 8.57, so 5.71, and the offsets put
        // the centre point at pixel (400, 300).
        double height = graphicPane.getHeight();

        if (points == null || points.isEmpty() || width <= 0 || height <= 0) {
            // 点がないか、グラフサイズが無効な場合はデフォルト値を適用
            scaleX = 0.5; 
            scaleY = 0.5; 
            offsetX = width / 2;
            offsetY = height / 2;
            return;
        }

        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE;
        double maxY = -Double.MAX_VALUE;

        // 参照網（ReferencePoint）のX, Y座標の最小値・最大値を見つける
        // 注: Y座標がグラフのX軸に対応し、X座標（をマイナス）がグラフのY軸に対応
        for (ReferencePoint pt : points) {
            // 右手系の描画方式に合わせて変数の役割を逆転させる
            minY = Math.min(minY, pt.y);
            maxY = Math.max(maxY, pt.y);
            
            minX = Math.min(minX, -pt.x);
            maxX = Math.max(maxX, -pt.x);
        }

        // マージン（データ範囲の両側に余白を持たせる割合）。片側 20%
        final double marginFactor = 0.2; 
        
        // 中心座標の計算
        double centerX = (minX + maxX) / 2.0;
        double centerY = (minY + maxY) / 2.0;

        // データが存在するXとYの範囲
        double rangeX = (maxX - minX) > 0 ? (maxX - minX) : 10.0; // 範囲がない場合は最低10m確保
        // A zero range, such as points all on one line, counts as 10 m, so the scale stays finite.
        double rangeY = (maxY - minY) > 0 ? (maxY - minY) : 10.0;

        // マージンを適用した最終的な必要な幅と高さ
        double requiredWidth = rangeX * (1.0 + 2.0 * marginFactor);
        double requiredHeight = rangeY * (1.0 + 2.0 * marginFactor);
        
        // --- スケール（拡大率）の決定 ---
        
        // 水平方向のスケール（Pixel/Meter）
        double scaleXNew = width / requiredHeight;
        // 垂直方向のスケール（Pixel/Meter）
        double scaleYNew = height / requiredWidth;
        
        // スケールを小さい方(より全体を含む方)に合わせる
        double finalScale = Math.min(scaleXNew, scaleYNew);

        // 拡大しすぎないよう上限を設ける
        final double maxAllowedScale = 10.0;
        if (finalScale > maxAllowedScale) {
            finalScale = maxAllowedScale;
        }
        
        // --- クラスフィールドの更新 ---

        // スケールを更新 (1:1の描画を維持)
        scaleX = finalScale;
        scaleY = finalScale;

        // オフセットを更新

        offsetX = (width / 2.0) - (centerY * scaleY);
        offsetY = (height / 2.0) - (centerX * scaleX);
        
    }

    /**
     * Maps a northing into the plot range so that plotMaxX is at the top edge and plotMinX at the
     * bottom. For example, with a range of 0-200 m on a 600 px pane, x = 150 gives (200 - 150) * 3
     * = 150.
     */
    private double convertXToPane(double x) {
        // X座標
        double h = graphicPane.getHeight();
        return (plotMaxX - x) * (h / (plotMaxX - plotMinX));
    }

    /**
     * Maps an easting linearly so that plotMinY is at the left edge and plotMaxY at the right.
     */
    private double convertYToPane(double y) {
        // Y座標 (グラフのX軸) を横軸のペイン座標に変換
        double w = graphicPane.getWidth();
        return (y - plotMinY) * (w / (plotMaxY - plotMinY));
    }

    /**
     * 参照点とラベルを描画する
     */
    private void drawReferencePoints(GraphicsContext gc) {
        if (referencePoints.isEmpty()) return;

        gc.setFill(Color.BLUE);
        gc.setStroke(Color.BLACK);
        
        for (ReferencePoint rp : referencePoints) {
            // --- 画面座標に変換 ---
            double px = transformY(rp.y); // NE座標のYがX軸に
            double py = transformX(-rp.x); // NE座標のXがY軸に (北が上になるよう符号反転、autoAdjustPlotRange と同じ)
            // -------------------------

            // 参照点マーカー
            gc.setFill(Color.BLUE);
            double pointSize = 8;
            gc.fillOval(px - pointSize / 2, py - pointSize / 2, pointSize, pointSize); 

            // 参照点ラベル
            gc.setFill(Color.BLACK);
            gc.setFont(new Font("Arial", 12));
            gc.fillText(rp.no, px + pointSize, py);
        }
    }

    /**
     * 現在地をGNSSレシーバーから取得したNE座標で更新する（描画は行わない）。
     * @param x GNSSレシーバーから取得したN座標 (m)
     * @param y GNSSレシーバーから取得したE座標 (m)
     */
    private void updateCurrentPoint(double x, double y) {
        // NE座標の更新
        currentX = x;
        // Only stores the position and marks that data exists; the overlay is drawn by the timer
        // on the next pulse.
        currentY = y;
        isNmeaDataAvailable = true;
    }

    /**
     * 参照点のグラフィックを graphicPane から取り除く
     */
    private void hideReferencePointsFromGraphicPane() {
        graphicPane.getChildren().removeAll(referencePointGraphics); 
    }

    /**
     * graphicPaneのレイアウトが確定するのを待って、表示処理を呼び出す
     */
    private void waitForGraphicPaneSize() {
        // Checks again every 100 ms with a one-shot timeline until the pane has a size, then draws
        // the reference display once.
        Timeline waitTimeline = new Timeline(new KeyFrame(Duration.millis(100), e->{
            double w = graphicPane.getWidth();
            double h = graphicPane.getHeight();
            if (w > 0 && h > 0) {
                updateReferencePointDisplay();
            } else {
                // サイズが確定していない場合は再度タイマーを仕込む
                waitForGraphicPaneSize();
            }
        }));
        waitTimeline.setCycleCount(1);
        waitTimeline.play();
    } //ロガー

    @FXML
    private void onLoadReferenceFileButtonClick() {
        // Reads a CSV whose first line is a header and whose rows are number, X, Y, H; rows with
        // fewer than four fields are skipped. The list is cleared first, so a parse error keeps
        // the rows read before it and shows an error dialog. A successful load fits the view,
        // turns off both tracking modes, shows the map layers and sends the points to the map
        // server if it is running.
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle("Open Reference Point File");
        fileChooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSVファイル", "*.csv"),
                new FileChooser.ExtensionFilter("テキストファイル", "*.txt"),
                new FileChooser.ExtensionFilter("すべてのファイル", "*.*")
        );
        File selectedFile = fileChooser.showOpenDialog(saveCoordinateButton.getScene().getWindow());
        if (selectedFile != null) {
            referencePoints.clear();

            try (BufferedReader reader = new BufferedReader(new FileReader(selectedFile))) {
                String line;
                boolean isFirstLine = true;
                while ((line = reader.readLine()) != null) {
                    if (isFirstLine) {
                        isFirstLine = false;
                        continue;
                    }
                    String[] tokens = line.split(",");
                    if (tokens.length >= 4) {
                        String no = tokens[0].trim();
                        double x = Double.parseDouble(tokens[1].trim());
                        double y = Double.parseDouble(tokens[2].trim());
                        double h = Double.parseDouble(tokens[3].trim());

                        // XY2BLを使用して経緯度を計算（系番号は現在選択されている系を使用）
                        xy2blConverter.keidoKeisan(x, y, selectedKei);

                        referencePoints.add(new ReferencePoint(no, x, y, h));
                    }
                }

                autoAdjustPlotRange(referencePoints);
                updateReferencePointDisplay();
				
				 // 座標読み込みで画像を消す処理
				if (welcomeImageView != null) {
					welcomeImageView.setVisible(false);
				} else {
					System.err.println("画像がまだ作成されていません。");
				}

                // 他のONモードは解除してBASEモードに設定
                this.isTrajectoryRecording = false;
                this.isVerticalTracking = false;

                // グラフィック類の表示/非表示設定
                backgroundCanvas.setVisible(true);
                trajectoryCanvas.setVisible(true);
                overlayCanvas.setVisible(true);

                // 衛星ダッシュボードを非表示
                satelliteDashboard.setVisible(false);
                satelliteDashboard.setManaged(false); // 使用領域を開放

         // オーバーレイは常に表示状態を維持（点を表示させるため）
                overlayCanvas.setVisible(true);
                
                // Paneを「表示」状態にする
                graphicPane.setVisible(true); 
                graphicPane.setManaged(true); // レイアウトに参加させる

                // Canvasのレイヤー管理
                trackingCanvas.setVisible(false);
                verticalCanvas.setVisible(false);

                // Webサーバーに座標リストをセット
                if (SimpleHttpServer.isStarted()) {
                    SimpleHttpServer.setReferencePoints(referencePoints, xy2blConverter, selectedKei);
                }

            } catch (IOException | NumberFormatException e) {
                showErrorDialog("ファイル読み込みエラー", "ファイルを読み取る際にエラーが発生しました:\n" + e.getMessage());
            }
        }
    }

    /**
     * Centres a ±10,000 km window on the current position. That gives 800 / 20,000,000 = 0.00004
     * px/m horizontally and 600 / 20,000,000 = 0.00003 vertically, and each offset puts the
     * window's minimum at pixel 0.
     */
    private void updateTransformParameters() {
        // 現在位置を常に表示範囲の中心とする

        // 仮の表示範囲 (currentPosの前後10000000mに設定)
        double centerX = currentX;
        double centerY = currentY;
        double halfRange = 10000000;

        double minX = centerX - halfRange;
        double maxX = centerX + halfRange;
        double minY = centerY - halfRange;
        double maxY = centerY + halfRange;

        // スケール計算: 仮のCanvasサイズに表示範囲をフィットさせる
        scaleX = canvasWidth / (maxX - minX); // 仮のCanvas幅 800px
        scaleY = canvasHeight / (maxY - minY); // 仮のCanvas高さ 600px

        // 座標の原点補正 (直交座標からCanvas座標への変換)
        offsetX = -minX * scaleX;
        offsetY = -minY * scaleY;
    }

    private double calculateDistance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Scans linearly for the closest reference point by plane distance; on a tie, the first in the
     * list wins. If no label was injected, one is created once and placed at (50, 10) in
     * graphicPane.
     */
    private void updateNearestReferenceLabel(double ggaX, double ggaY) {
        if (referencePoints == null || referencePoints.isEmpty()) {
            return; // データがない場合は何もしない
        }

        ReferencePoint nearest = null;
        double minDistance = Double.MAX_VALUE;

        for (ReferencePoint rp : referencePoints) {
            double distance = calculateDistance(ggaX, ggaY, rp.x, rp.y);

            if (distance < minDistance) {
                minDistance = distance;
                nearest = rp;
            }
        }

        if (nearest != null) {
            String text = String.format("最も近い基準点: %s（距離: %.2f m）", nearest.no, minDistance);

            // ラベルをまだ作成していなければ作成して配置
            if (nearestLabel == null) {
                nearestLabel = new Label();
                // 固定位置にラベルを配置
                nearestLabel.setTextFill(Color.DARKGREEN);
                nearestLabel.setStyle("-fx-font-size: 14px;");
                nearestLabel.setLayoutX(50);
                nearestLabel.setLayoutY(10);
                graphicPane.getChildren().add(nearestLabel);
            }

            nearestLabel.setText(text);
        }
    }

    /**
     * Blocks until closed, so it must run on the JavaFX thread.
     */
    private void showErrorDialog(String title, String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // ==================================================================
    // プロットロジック
    // ==================================================================

    private boolean hasValidFix() {
        // Any code from 1 up counts, so single, DGPS, fix and float all qualify while 0 does not.
        return currentFixQuality >= 1; // 1 (Single/RTK Fixなど) 以上
    }

    // 座標変換とグラフ再描画
	private void fitToView() {
		if (referencePoints.isEmpty()) {
			// 初期位置
			offsetX = 0;
			offsetY = 0;
			scaleX = 1.0;
			scaleY = 1.0;
			redraw(); // 再描画
			return;
		}

		// 1. 基準点リストからXY座標の最小値・最大値を取得
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
		double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;

		// Bounding box of the raw X and Y values; below, the smaller pixels-per-metre ratio is
		// used for both axes, with a 20 px margin.
		for (ReferencePoint rp : referencePoints) {
			if (rp.x < minX)
				minX = rp.x;
			if (rp.x > maxX)
				maxX = rp.x;
			if (rp.y < minY)
				minY = rp.y;
			if (rp.y > maxY)
				maxY = rp.y;
		}

		// 2. 現在のPaneのサイズを取得
		double w = graphicPane.getWidth();
		double h = graphicPane.getHeight();
		double padding = 20.0; // 20ピクセルの余白

		// 3. 必要なスケールを計算
		double dataWidth = maxX - minX;
		double dataHeight = maxY - minY;

		// データの幅が0の場合（横線・縦線など、X座標またはY座標が一定の場合）の対策
		if (dataWidth < 10)
			dataWidth = 10; // 最低10mの視野を確保
		if (dataHeight < 10)
			dataHeight = 10;

		// Paneのサイズに対する倍率を計算 (余白を考慮)
		double pxPerMeterX = (w - padding * 2) / dataWidth;
		double pxPerMeterY = (h - padding * 2) / dataHeight;

		// 縦横比維持のため、XYで小さい方の倍率を採用
		double newScale = Math.min(pxPerMeterX, pxPerMeterY);

		// 大きすぎる場合のリミッター
		double maxAllowedScale = 2.0;
		// Because dataWidth and dataHeight were raised to at least 10 just above, the zero checks
		// never fire here; a scale above 2.0 px per metre is capped at 2.0. For example, two
		// points 4 m apart on an 800 px pane give (800 - 40) / 10 = 76, which is capped down to
		// 2.0.
		if (dataWidth == 0 || dataHeight == 0)
			newScale = 0.5; // データが点だけの時は見やすい倍率に設定
		else if (newScale > maxAllowedScale)
			newScale = maxAllowedScale;

		// 4. グローバル変数を更新
		this.scaleX = newScale;
		this.scaleY = newScale;

		// 5. 中心合わせ (データの中心が画面の中心に来るように)
		double centerX = (minX + maxX) / 2.0;
		double centerY = (minY + maxY) / 2.0;

		// 画面の中心座標からデータの中心座標を引く
		this.offsetX = (w / 2.0) - (centerY * newScale);
		this.offsetY = (h / 2.0) - (centerX * newScale);

		// 6. 再描画
		redraw();
	}

    /**
     * The labels are updated on the JavaFX thread and the rest runs on the caller's thread.
     * Coordinates outside ±90 and ±180 degrees are rejected before conversion; otherwise the point
     * is converted with selectedKei and drawn on both the trajectory canvas and the overlay.
     */
    public void plotPoint(double currentLat, double currentLon, int fixQuality, int coordinateSystemSelected) {
        Platform.runLater(() -> {
            currentLatLabel.setText(String.format("%.7f", currentLat));
            currentLonLabel.setText(String.format("%.7f", currentLon));
            currentFixQualityDisplayLabel.setText(getFixQualityString(fixQuality));
        });

        // 範囲外の緯度経度はプロットしない
        if (currentLat < -90 || currentLat > 90 || currentLon < -180 || currentLon > 180) {
            System.err.println("無効な緯度経度座標: Lat=" + currentLat + ", Lon=" + currentLon);
            return;
        }

        bl2xyConverter.Keiido2xy(currentLat, currentLon, selectedKei);
        double x = bl2xyConverter.x;
        double y = bl2xyConverter.y;
        double h = currentEllipsoidHeight - geoidval - antennaHeight;

        plotCustomPointFromLatLon(x, y, fixQuality);
        plotCurrentPointOnCanvas(x, y, fixQuality);
    }

    /**
     * Names of the GGA fix-quality codes 0 to 6; anything else is "Unknown".
     */
    private String getFixQualityString(int fixQuality) {
        switch (fixQuality) {
            case 0:
                return "Invalid";
            case 1:
                return "Single";
            case 2:
                return "DGPS";
            case 3:
                return "PPS";
            case 4:
                return "Fix";
            case 5:
                return "Float";
            case 6:
                return "Estimated";
            default:
                return "Unknown";
        }
    }

    /**
     * Clears the plotted anchor, the X and Y fields and the current-position labels, and zeroes
     * the local offsets both on screen and in preferences.
     */
    @FXML
    protected void onResetPlotButtonClick() {
        // リセットロジック
        previousPoint = null;
        baseLat = null;
        baseLon = null;
        xCoordField.setText("");
        yCoordField.setText("");
        
        currentLatLabel.setText("N/A");
        currentLonLabel.setText("N/A");
        currentFixQualityDisplayLabel.setText("N/A");
        
        localDx = 0.0;
        localDy = 0.0;
        localDh = 0.0;
        correctionCxField.setText("0.000");
        correctionCyField.setText("0.000");
        correctionChField.setText("0.000");
        prefs.putDouble("localDx", localDx);
        prefs.putDouble("localDy", localDy);
        prefs.putDouble("localDh", localDh);
    }

 // クラス変数：基準局の座標を記憶する
    private Double baseLat = null;
    private Double baseLon = null;
    /**
     * Opened on the first saveRtcmToFile call and closed by stopRtcmLogging; null means no RTCM
     * file is open.
     */
    private FileOutputStream rtcmFileOut; // RTCM保存用ストリーム
    
    /**
     * Draws a 2 px line in the fix colour from the previous screen point to this one, then a 6 px
     * dot, and stores this screen point as the next start.
     */
    private void plotCustomPointFromLatLon(double x, double y, int fixQuality) {
        if (trajectoryCanvas == null) return;

        double screenX = transformX(x);
        double screenY = transformY(y);
        Color lineColor = getColorByFixQuality(fixQuality);

        trajGc.setStroke(lineColor);
        trajGc.setLineWidth(2.0);

        if (!Double.isNaN(lastX) && !Double.isNaN(lastY)) {
            trajGc.strokeLine(lastX, lastY, screenX, screenY);
        }

        trajGc.setFill(lineColor);
        trajGc.fillOval(screenX - 3, screenY - 3, 6, 6);

        lastX = screenX;
        lastY = screenY;
    }

    /**
     * Immutable snapshot of one GGA sentence, so the runLater block in onNmeaDataReceived reads
     * values that cannot change before it runs.
     */
    private static class GgaData {
        private final double latitude;
        private final double longitude;
        private final double ellipsoidHeight;
        private final int fixQuality;
        private final String rawSentence;

        public GgaData(double latitude, double longitude, double ellipsoidHeight, int fixQuality, String rawSentence) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.ellipsoidHeight = ellipsoidHeight;
            this.fixQuality = fixQuality;
            this.rawSentence = rawSentence;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public double getEllipsoidHeight() {
            return ellipsoidHeight;
        }

        public int getFixQuality() {
            return fixQuality;
        }

        public String getRawSentence() {
            return rawSentence;
        }
    }

    /**
     * Handles one sentence given as text. It is logged first, without any check; GP or GN GSA and
     * the listed GSV talkers go to their parsers; and a GGA that parses updates position state and
     * drawing on the JavaFX thread.
     */
    public void onNmeaDataReceived(String nmeaSentence) {
    	//デュアルロガー
        if (dualLogger != null && dualLogger.isLogging()) {
            dualLogger.logNmea(nmeaSentence);
        }
    	// ========== NMEA 解析と表示 ==========
    	if (nmeaSentence.startsWith("$GPGSA") || nmeaSentence.startsWith("$GNGSA")) {
    		parseGsaSentence(nmeaSentence);
    	}
    	
        if (nmeaSentence.startsWith("$GPGGA") || nmeaSentence.startsWith("$GNGGA")) {
            GgaData ggaData = parseGgaSentence(nmeaSentence);
            if (ggaData != null) {
                // The checkbox is read on every GGA sentence that parses: checked (1) is the
                // Japanese datum, unchecked (0) the world datum.
                if (convertTermCheckbox.isSelected()) {
                    // チェックON = 日本測地系
                    kon2gen = 1;
                } else {
                    // チェックOFF = 世界測地系
                    kon2gen = 0;
                }
                    
                            // Everything that changes position state runs inside this block, on
                            // the same thread as the redraw timer.
                            Platform.runLater(() -> {
        if (!isNmeaDataAvailable) {
            isNmeaDataAvailable = true;
        }
         
    this.currentLatitude = ggaData.getLatitude();
    this.currentLongitude = ggaData.getLongitude();
    this.currentEllipsoidHeight = ggaData.getEllipsoidHeight();
    this.currentFixQuality = ggaData.getFixQuality();

    // Label update (happens immediately for current FIX)
    currentLatLabel.setText(String.format("%.7f", ggaData.getLatitude()));
    currentLonLabel.setText(String.format("%.7f", ggaData.getLongitude()));
    currentEllipsoidHLabel.setText(String.format("%.3f", ggaData.getEllipsoidHeight()));
    rawNmeaLabel.setText(ggaData.getRawSentence());

    updateFixQualityLabel(this.currentFixQuality);
    
 // HTTPサーバーに位置情報を送信（更新）
    SimpleHttpServer.setCurrentPosition(
        this.currentLongitude,
        this.currentLatitude,
        this.currentFixQuality
    );
    
    // Must run before the conversion below: it fills bhdd and lldd from the new latitude and
    // longitude through onMessageReceived, and those corrected values are what become currentX and
    // currentY.
    updateCoordinatesDisplay();

    // BL2XYインスタンスを使用して計算結果を取得
    bl2xyConverter.Keiido2xy(bhdd, lldd, selectedKei);

    // 直交座標にローカル補正を加える
    currentX = bl2xyConverter.x + localDx;
    currentY = bl2xyConverter.y + localDy;
    
    // 軌跡記録中に座標をリストに追加
        if (isTrajectoryRecording) {
            // 最大記録点を制限 (90000点)
            final int MAX_POINTS = 90000;
            // At 90000 points the oldest is removed before the new one is added, so the list never
            // exceeds that size.
            if (trajectoryPoints.size() >= MAX_POINTS) {
                trajectoryPoints.remove(0);
            }
            // ReferencePointクラスを流用して現在の座標、Fix品質、タイムスタンプを記録
            trajectoryPoints.add(new ReferencePoint(currentX, currentY, JGD2011H, currentFixQuality, System.currentTimeMillis()));
        }
    
      // The RMS window is fed the offset plane position and JGD2011H.
      updatePositionAccuracy(currentX, currentY, JGD2011H);

            // *** プロット範囲の更新 ***
            // 1. プロットが初期化されていない場合に現在位置を中心に範囲を設定
            if (Double.isNaN(plotMinX)) {
                // plotMinX is NaN only until this block runs once, so the ±100 m range is set from
                // the first fix and not moved afterwards.
                plotMinX = currentX - 100; // 100m前後
                plotMaxX = currentX + 100;
                plotMinY = currentY - 100;
                plotMaxY = currentY + 100;
                updateReferencePointDisplay(); // 新しい範囲で基準点を再描画
                updateCurrentPoint(currentX, currentY); // 現在位置も描画
                shouldDrawCurrentPoint = true;
            }
          
            
            // 2. 座標取得ボタンの有効化
            if (currentFixQuality == 4 || currentFixQuality == 5) { // RTK FixまたはFloat
                // Both branches enable the button, so any GGA that parses makes observation
                // available.
                saveCoordinateButton.setDisable(false); // 座標取得を有効化
            } else {
                saveCoordinateButton.setDisable(false); // RTK Fix以外でも値があれば有効化
            }
    
        	// 3. 現在位置の描画
        	if (trajectoryMode) {
        		// 軌跡追従モード：前回の点と現在の点を線で結ぶ
        		if (!Double.isNaN(lastX) && !Double.isNaN(lastY)) {
        			// In this mode lastX and lastY hold plane coordinates, which are converted to
        			// pane pixels with the plot range on each step.
        			trajGc.setStroke(Color.ORANGE);
        			trajGc.setLineWidth(1.5);
        			double currentPaneX = convertYToPane(currentY);
        			double currentPaneY = convertXToPane(currentX);      
        			double lastPaneX = convertYToPane(lastY);
        			double lastPaneY = convertXToPane(lastX);
        			trajGc.strokeLine(lastPaneX, lastPaneY, currentPaneX, currentPaneY);
        		}
        		lastX = currentX;
        		lastY = currentY;
        	} else if (shouldDrawCurrentPoint) {
        		updateCurrentPoint(currentX, currentY);
        	} else {
        		// その他のモードでも現在位置を更新（オーバーレイに表示）
        		updateCurrentPoint(currentX, currentY);
        	}
        	
        	 // ダッシュボードの数値も更新（緯度、経度、高さを渡す）
            updateDashboardPosition(bhdd, lldd, JGD2011H);
    });
} else {
    System.err.println("ERROR: parseGgaSentence returned null for: " + nmeaSentence);
    System.err.println("Incomplete GGA sentence received by BluetoothSerialService: " + nmeaSentence);
}
}

        // --- GSV (Satellite health) ---
        if (nmeaSentence.startsWith("$GPGSV") || nmeaSentence.startsWith("$GLGSV") ||
            nmeaSentence.startsWith("$GAGSV") || nmeaSentence.startsWith("$GBGSV") ||
            nmeaSentence.startsWith("$GQGSV") || nmeaSentence.startsWith("$GNGSV")) {
            // GSV sentences from every listed talker feed the satellite counts and the sky plot.
            parseGsvSentence(nmeaSentence);
        }
    }
    
    /**
     * UBXデータを受信して書き出す（byte[]用）
     */
    public void onUbxDataReceived(byte[] ubxData) {
    	//デュアルロガー
        if (dualLogger != null && dualLogger.isLogging()) {
            dualLogger.logUbx(ubxData);
        }
        // The per-observation file gets the same bytes, but only while an observation file is
        // open.
        if (isUbxLogging && ubxOutputStream != null) {
            writeUbxData(ubxData);
        }
    }

    /**
     * UBXデータを受信してロガーに渡す（byte[], offset, lengthバージョン）
     */
    public void onUbxDataReceived(byte[] buffer, int offset, int length) {
    	// This overload forwards only the bytes from offset to offset + length, and it does not
    	// write to the UBX file stream.
    	if (dualLogger != null && dualLogger.isLogging()) {
    		dualLogger.logUbx(Arrays.copyOfRange(buffer, offset, offset + length));
    	}
    }

    /**
     * Opens the file lazily in the site folder named by the current-site label with its prefix
     * removed, as RTCM_ plus the minute-resolution time, in append mode; reopening within the same
     * minute appends to the same file. Each write is flushed, and errors are only logged.
     */
    private void saveRtcmToFile(byte[] data) {
        try {
            if (rtcmFileOut == null) {
                // 拠点名とファイル名で開始
                String currentSite = lblCurrentSite.getText().replace("選択中: ", "");
                Path siteDir = siteManager.getSiteFolder(currentSite);
                String time = new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date());
                File file = new File(siteDir.toFile(), "RTCM_" + time + ".rtcm");
                rtcmFileOut = new FileOutputStream(file, true); // 追記モード
                System.out.println("RTCM保存開始: " + file.getName());
            }
            rtcmFileOut.write(data);
            rtcmFileOut.flush(); // 確実に書き込むためにフラッシュ
        } catch (IOException e) {
            System.err.println("RTCM保存エラー: " + e.getMessage());
        }
    }

    /**
     * Closing clears the field, so the next save opens a new file; if close throws, the field
     * keeps the old stream.
     */
    private void stopRtcmLogging() {
        if (rtcmFileOut != null) {
            try {
                rtcmFileOut.close();
                rtcmFileOut = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Leaves trajectory mode and shows the map again; the current point is drawn only when both
     * coordinates are non-zero.
     */
    @FXML
    private void onHideTrajectoryButtonClick() {
        // 軌跡表示を隠す
        trajectoryMode = false;
        trajectoryCanvas.setVisible(false);
        backgroundCanvas.setVisible(true);
        updateReferencePointDisplay();
        
        if (currentX != 0 && currentY != 0) {
            plotCurrentPointOnCanvas(currentX, currentY, currentFixQuality);
        }
    }

    /**
     * screenX comes from transformX(x) and screenY from transformY(y). The overlay is cleared on
     * every call, so only the newest marker remains: a 6 px dot in trajectory mode, otherwise a 12
     * px dot. In the last case the nearest-point label is also refreshed.
     */
    private void plotCurrentPointOnCanvas(double x, double y, int fixQuality) {
		double screenX = transformX(x);
		double screenY = transformY(y);

		// Fix品質に応じた色を取得
		Color color = getColorByFixQuality(fixQuality);

		// 1. トラッキングモード時の軌跡描画 (トラジェクトリCanvas)
		if (trajectoryMode) {
			trajGc.setStroke(color);
			trajGc.setLineWidth(1.0); // 線を細く
			if (!Double.isNaN(lastX) && !Double.isNaN(lastY)) {
				trajGc.strokeLine(lastX, lastY, screenX, screenY);
			}
			trajGc.setFill(color);
			trajGc.fillOval(screenX - 2, screenY - 2, 4, 4);
			lastX = screenX;
			lastY = screenY;
		}

		// 2. オーバーレイへの現在位置描画 (すべてのモードで常に実行)
		// オーバーレイの全消去
		overlayGc.clearRect(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight());

		// 3. 色の設定は常に実行
		overlayGc.setFill(color);

		// 4. 描画モードに応じてオーバーレイに表示を切り替え
		if (trajectoryMode) {
			// トラッキングモード: 小さめの「点」を描画
			overlayGc.fillOval(screenX - 3, screenY - 3, 6, 6);
		} else if (!referencePointGraphics.isEmpty()) {
			// 基準点モード: 大きめの「点」を描画
			// 既存の現在位置インジケータを一度クリアして再描画
			overlayGc.clearRect(0, 0, overlayCanvas.getWidth(), overlayCanvas.getHeight());
			overlayGc.setFill(color);
			overlayGc.fillOval(screenX - 6, screenY - 6, 12, 12); // 12x12の点
		} else {
			// チェックモード: 視認性の高いアイコン (円) を描画 (12x12)
			overlayGc.fillOval(screenX - 6, screenY - 6, 12, 12);

			// 最寄りの基準点と距離計算
			updateNearestReferenceLabel(x, y);
		}
	}

	/**
	 * Drops the checksum and splits with a limit of -1, so empty trailing fields still count; at
	 * least 14 fields are needed, and only $GPGGA and $GNGGA are accepted. Fields used: 2-3
	 * latitude, 4-5 longitude, 6 fix quality, 9 altitude and 11 geoid separation, with empty
	 * fields read as 0. Parse errors return null.
	 */
	private GgaData parseGgaSentence(String nmeaSentence) {
		if (nmeaSentence == null || nmeaSentence.trim().isEmpty()) {
			return null;
		}

		// チェックサムを除去 (例: *65)
		String cleanSentence = nmeaSentence.trim();
		int checksumStartIndex = cleanSentence.indexOf('*');
		if (checksumStartIndex != -1) {
			cleanSentence = cleanSentence.substring(0, checksumStartIndex);
		}

		// ここで$GNGGAなど、先頭の部分をsplitする
		String[] parts = cleanSentence.split(",", -1);

		// Fewer than 14 fields is logged and returns null, which onNmeaDataReceived reports as an
		// error.
		if (parts.length < 14) {
			System.err.println(
					"ERROR: Incomplete GGA sentence (parts length < 14) in MlrtkController: " + nmeaSentence + " (parsed parts length: " + parts.length + ")");
			return null;
		}

		// $GNGGAの最初のフィールドをチェック
		String messageType = parts[0];
		if (!messageType.equals("$GPGGA") && !messageType.equals("$GNGGA")) {
			return null;
		}

		try {
			double latitude = parts[2].isEmpty() ? 0.0 : parseLatitude(parts[2], parts[3]);
			double longitude = parts[4].isEmpty() ? 0.0 : parseLongitude(parts[4], parts[5]);
			int fixQuality = parts[6].isEmpty() ? 0 : Integer.parseInt(parts[6]);
			double antennaAltitude = parts[9].isEmpty() ? 0.0 : Double.parseDouble(parts[9]);
			double geoidalSeparation = parts[11].isEmpty() ? 0.0 : Double.parseDouble(parts[11]);

			// U-blox F9PのGGAは、現在の高度が楕円体高からジオイド高を引いたものだとします。
			// したがって、楕円体高 = 提供された高度 + ジオイド高
			double ellipsoidHeight = antennaAltitude + geoidalSeparation;

			// With that rule, an altitude of 40.0 and a separation of 36.7 give an ellipsoid
			// height of 76.7 m.
			return new GgaData(latitude, longitude, ellipsoidHeight, fixQuality, nmeaSentence);

		} catch (NumberFormatException e) {
			System.err.println("ERROR: NumberFormatException while parsing numeric field in GGA sentence: " + nmeaSentence + " - " + e.getMessage());
			return null;
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println(
					"ERROR: ArrayIndexOutOfBoundsException while parsing GGA in MlrtkController: " + nmeaSentence + " - " + e.getMessage());
			return null;
		}
	}

	/**
	 * $GPGSVメッセージを解析して衛星情報を更新する HUD表示用の衛星情報を抽出するメソッド
	 */
	private void parseGsvSentence(String gsvSentence) {
		// Field 3 is the number of satellites in view for the whole cycle, followed from field 4
		// by up to four satellite blocks of PRN, elevation, azimuth and SNR. The last SNR may
		// carry the "*hh" checksum, which is cut off, and a block with a bad number is skipped.
		// With no sky plot window open, the call on skyPlotController throws, and the outer catch
		// ends parsing after the count has been updated.
		try {
			// カンマで分割
			String[] parts = gsvSentence.split(",");

			// 最低限必要なフィールド数をチェック
			if (parts.length < 4) {
				return;
			}

			// 衛星システムを特定
			String system = getSatelliteSystem(parts[0]);

			// 可視衛星数
			int totalSatellites = Integer.parseInt(parts[3]);

			// システムごとの衛星数を更新
			String systemPrefix = getSystemPrefix(system);
			updateSatelliteCount(systemPrefix, totalSatellites);

			// 各衛星の情報を解析
			for (int i = 0; i < 4; i++) {
				int baseIndex = 4 + (i * 4);

				// 衛星情報が完全に含まれているか確認
				if (baseIndex + 3 >= parts.length) {
					break;
				}

				try {
					String prnStr = parts[baseIndex];
					String elevStr = parts[baseIndex + 1];
					String azimStr = parts[baseIndex + 2];
					String snrStr = parts[baseIndex + 3].split("\\*")[0]; // チェックサムを除去

					// 空の値をスキップ
					if (prnStr.isEmpty())
						continue;

					int prn = Integer.parseInt(prnStr);
					double elevation = elevStr.isEmpty() ? 0.0 : Double.parseDouble(elevStr);
					double azimuth = azimStr.isEmpty() ? 0.0 : Double.parseDouble(azimStr);
					double snr = snrStr.isEmpty() ? 0.0 : Double.parseDouble(snrStr);

					String satId = getSystemPrefix(system) + String.format("%02d", prn); // 一意のIDを生成

					skyPlotController.updateSatellite(satId, // id
							prn, // prn
							azimuth, // azimuth
							elevation, // elevation
							snr, // snr
							system, // system
							false // selected
					);
				} catch (NumberFormatException e) {
				}
			}

		} catch (Exception e) {
		}
	}

	/**
	 * "$GN" maps to GPS, so combined-talker GSV counts land in the GPS bar.
	 */
	private String getSatelliteSystem(String header) {
		if (header.startsWith("$GP"))
			return "GPS";
		else if (header.startsWith("$GL"))
			return "GLONASS";
		else if (header.startsWith("$GA"))
			return "Galileo";
		else if (header.startsWith("$GB"))
			return "BeiDou";
		else if (header.startsWith("$GQ"))
			return "QZSS";
		else if (header.startsWith("$GN"))
			return "GPS"; // デフォルトとしてGPSを返す
		return "Unknown";
	}

	/**
	 * The prefix also builds satellite ids such as "GP05"; an unknown system gives "X".
	 */
	private String getSystemPrefix(String system) {
		switch (system) {
		case "GPS":
			return "GP";
		case "GLONASS":
			return "GL";
		case "Galileo":
			return "GA";
		case "BeiDou":
			return "GB";
		case "QZSS":
			return "QZ";
		default:
			return "X";
		}
	}

	/*
	 * NMEA緯度文字列を十進度に変換するヘルパーメソッド 例: "4916.45", "N" -> 49.27416666666667
	 *
	 * @param latStr 緯度文字列
	 *
	 * @param ns "N" (北) または "S" (南)
	 *
	 * @return 十進度の緯度
	 */
	private double parseLatitude(String latStr, String ns) {
		// NMEA latitude is ddmm.mmmm: the two digits before the dot plus the decimals are minutes,
		// the rest degrees. "3539.1234" with "N" gives 35 + 39.1234 / 60 ≈ 35.652057. Any
		// hemisphere text other than "N" makes the value negative, and a dot before index 2
		// returns 0.
		if (latStr.isEmpty()) {
			return 0.0;
		}

		int dotIndex = latStr.indexOf(".");
		if (dotIndex == -1 || dotIndex < 2) { // . がない、または . が不正な位置にある場合
			System.err.println("Latitude parse error: Invalid format - " + latStr);
			return 0.0;
		}

		double degrees = Double.parseDouble(latStr.substring(0, dotIndex - 2));
		double minutes = Double.parseDouble(latStr.substring(dotIndex - 2));
		double latitude = degrees + minutes / 60.0;

		return ns.equals("N") ? latitude : -latitude;
	}

	/*
	 * NMEA経度文字列を十進度に変換するヘルパーメソッド 例: "01302.88", "E" -> 13.048
	 *
	 * @param lonStr 経度文字列
	 *
	 * @param ew "E" (東) または "W" (西)
	 *
	 * @return 十進度の経度
	 */
	private double parseLongitude(String lonStr, String ew) {
		// Longitude is dddmm.mmmm: "13945.6789" with "E" gives 139 + 45.6789 / 60 ≈ 139.761315.
		// Any text other than "E" makes it negative, and a dot before index 3 returns 0.
		if (lonStr.isEmpty()) {
			return 0.0;
		}

		int dotIndex = lonStr.indexOf(".");
		if (dotIndex == -1 || dotIndex < 3) { // . がない、または . が不正な位置にある場合
			System.err.println("Longitude parse error: Invalid format - " + lonStr);
			return 0.0;
		}

		double degrees = Double.parseDouble(lonStr.substring(0, dotIndex - 2));
		double minutes = Double.parseDouble(lonStr.substring(dotIndex - 2));
		double longitude = degrees + minutes / 60.0;

		return ew.equals("E") ? longitude : -longitude;
	}

	/*
	 * COMポート選択ComboBoxと再読み込みボタンの初期設定を行います。
	 */
	private void setupComPortSelection() {
		// Choosing a port only stores its name in the service and enables Connect; the connection
		// itself waits for the button.
		loadPortsButton.setOnAction(this::onLoadPortsButtonClick);

		comPortComboBox.setOnAction(event -> {
			String selectedPort = comPortComboBox.getSelectionModel().getSelectedItem();
			if (selectedPort != null) {
				bluetoothService.setComPortName(selectedPort);
				connectButton.setDisable(false);
			} else {
				connectButton.setDisable(true);
			}
		});
	}

	/**
	 * Status callbacks may come from any thread, so the whole update is posted to the JavaFX
	 * thread. On "Connected", the selected NTRIP configuration is applied and the NTRIP connect
	 * button is fired in a further runLater, after its enabled state has taken effect. Any other
	 * status turns the connection-dependent buttons back off.
	 */
	private void setupBluetoothListeners() {
		bluetoothService.setOnStatusChange(status -> Platform.runLater(() -> {
			bluetoothStatusLabel.setText("Bluetooth Status: " + status);
			if ("Connected".equals(status)) {
				connectButton.setDisable(true);
				disconnectButton.setDisable(false);
				connectNtripButton.setDisable(false);
				NtripConfig selectedConfig = ntripInfoComboBox.getSelectionModel().getSelectedItem();
				if (selectedConfig != null) {
					ntripClient.setNtripConfig(selectedConfig);
					Platform.runLater(() -> connectNtripButton.fire());
				}
			} else {
				connectButton.setDisable(false);
				disconnectButton.setDisable(true);
				connectNtripButton.setDisable(true);
				disconnectNtripButton.setDisable(true);
			}
		}));
	}

	/**
	 * On any status other than a connected one, the NTRIP connect button is enabled only while the
	 * receiver is connected. The RTCM handler set here forwards and logs; initialize registers
	 * another one later.
	 */
	private void setupNtripClient() {
		ntripClient.setOnStatusUpdate(status -> Platform.runLater(() -> {
			ntripStatusLabel.setText("NTRIP Status: " + status);
			if (status.startsWith("NTRIP Connected")) {
				connectNtripButton.setDisable(true);
				disconnectNtripButton.setDisable(false);
			} else {
				connectNtripButton.setDisable(!bluetoothService.isConnected());
				disconnectNtripButton.setDisable(true);
			}
		}));

		ntripClient.setOnRtcmReceived(rtcmData -> {
			if (bluetoothService != null && bluetoothService.isConnected()) {
				try {
					bluetoothService.write(rtcmData);
				} catch (IOException e) {
					System.err.println("Bluetooth送信失敗: " + e.getMessage());
				}
			}

			// RTCMデータをDualLoggerに記録
			if (dualLogger != null && dualLogger.isLogging()) {
				dualLogger.logRtcm(rtcmData);
			}
		});
	}

	/**
	 * Choosing a configuration copies all its fields into the inputs and into the client;
	 * connecting still needs a connected receiver.
	 */
	private void setupNtripListeners() {
		ntripInfoComboBox.setOnAction(event -> {
			NtripConfig selectedConfig = ntripInfoComboBox.getSelectionModel().getSelectedItem();
			if (selectedConfig != null) {
				ntripUrlInput.setText(selectedConfig.getUrl());
				ntripPortInput.setText(String.valueOf(selectedConfig.getPort()));
				ntripMountPointInput.setText(selectedConfig.getMountPoint());
				ntripUsernameInput.setText(selectedConfig.getUsername());
				ntripPasswordInput.setText(selectedConfig.getPassword());

				ntripClient.setNtripConfig(selectedConfig);

				if (bluetoothService.isConnected()) {
					connectNtripButton.setDisable(false);
				}
			} else {
				connectNtripButton.setDisable(true);
			}
		});
	}

	/**
	 * The label text set here is what getCurrentFixQuality parses back, so the two must stay in
	 * step.
	 */
	private void updateFixQualityLabel(int fixQuality) {
		String qualityText;
		String backgroundColor;
		switch (fixQuality) {
		case 0:
			qualityText = "Invalid";
			backgroundColor = "#FF6666";
			break;
		case 1:
			qualityText = "Single";
			backgroundColor = "#FFD700";
			break;
		case 2:
			qualityText = "DGPS";
			backgroundColor = "#0000FF";
			break;
		case 3:
			qualityText = "PPS";
			backgroundColor = "#D3D3D3";
			break;
		case 4:
			qualityText = "Fix";
			backgroundColor = "#228B22";
			break;
		case 5:
			qualityText = "Float";
			backgroundColor = "#FFA500";
			break;
		case 6:
			qualityText = "Estimated";
			backgroundColor = "#DA70D6";
			break;
		default:
			qualityText = "Unknown (" + fixQuality + ")";
			backgroundColor = "#FFFFFF";
			break;
		}

		fixQualityLabel.setText("Fix Quality: " + qualityText);
		fixQualityLabel.setTextFill(Color.BLACK);
		fixQualityLabel.setStyle("-fx-background-color: " + backgroundColor + ";");

		currentFixQualityDisplayLabel.setText(qualityText);
		currentFixQualityDisplayLabel.setTextFill(Color.BLACK);
		currentFixQualityDisplayLabel.setStyle("-fx-background-color: " + backgroundColor + ";");
	}

	/**
	 * Reads the antenna height (blank uses the saved value, bad text gives 0) and the system
	 * number. While latitude or longitude is exactly 0, or no system is chosen, the fields are
	 * left blank. Otherwise onMessageReceived fills the corrected latitude, longitude and geoid
	 * height, which are then converted and offset. H is ellipsoid height minus geoid minus antenna
	 * plus localDh: 76.7 - 36.7 - 1.5 + 0 = 38.5 m.
	 */
	private void updateCoordinatesDisplay() {
		try {
			String heightText = antennaHeightField.getText();
			if (heightText != null && !heightText.trim().isEmpty()) {
				antennaHeight = Double.parseDouble(heightText.trim());
			} else {
				String savedHeight = prefs.get("antennaHeight", "0.00");
				antennaHeight = Double.parseDouble(savedHeight);
				Platform.runLater(() -> {
					antennaHeightField.setText(savedHeight);
				});
			}
		} catch (NumberFormatException e) {
			System.err.println("Invalid antenna height input. Using 0.0. Error: " + e.getMessage());
			antennaHeight = 0.0;
			Platform.runLater(() -> {
				antennaHeightField.setText("0.00");
			});
		}

		// The selected text must be a whole number; "座標系未設定" and non-numeric entries leave
		// selectedKei at 0.
		String selectedSystemStr = coordinateSystemComboBox.getSelectionModel().getSelectedItem();
		selectedKei = 0;

		if (selectedSystemStr != null && !selectedSystemStr.equals("座標系未設定")) {
			try {
				selectedKei = Integer.parseInt(selectedSystemStr);
			} catch (NumberFormatException e) {
				System.err.println("Invalid coordinate system selected (not a number). Error: " + e.getMessage());
			}
		}

		// A position exactly on the equator or the prime meridian also counts as missing here.
		if (currentLatitude == 0.0 || currentLongitude == 0.0 || selectedKei == 0) {
			Platform.runLater(() -> {
				xCoordField.setText("");
				yCoordField.setText("");
				hCoordField.setText("");
			});
			return;
		}

		try {
			onMessageReceived(currentLatitude, currentLongitude, currentEllipsoidHeight, selectedKei);
			bl2xyConverter.Keiido2xy(bhdd, lldd, selectedKei);
			double x = bl2xyConverter.x;
			double y = bl2xyConverter.y;
			double h = (currentEllipsoidHeight - geoidval) - antennaHeight;

			x += localDx;
			y += localDy;
			h += localDh;

			currentX = x;
			currentY = y;

			final double finalX = x;
			final double finalY = y;
			final double finalH = h;

			Platform.runLater(() -> {
				// -9999.0 in either coordinate is treated as a failed conversion and shown as
				// "N/A".
				if (finalX != -9999.0 && finalY != -9999.0) {
					xCoordField.setText(String.format("%.3f", finalX));
					yCoordField.setText(String.format("%.3f", finalY));
					hCoordField.setText(String.format("%.3f", finalH));

					updateNearestReferenceLabel(finalX, finalY);
					plotCurrentPointOnCanvas(finalX, finalY, currentFixQuality);
				} else {
					xCoordField.setText("N/A");
					yCoordField.setText("N/A");
					hCoordField.setText("N/A");
				}
			});
		} catch (Exception e) {
			System.err.println("Error in coordinate conversion: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Codes without their own colour (0, 3, 6 and unknown) are white here.
	 */
	private Color getColorByFixQuality(int fixQuality) {
		switch (fixQuality) {
		case 1:
			return Color.YELLOW; // Single
		case 2:
			return Color.BLUE; // DGPS
		case 4:
			return Color.LIMEGREEN; // Fix
		case 5:
			return Color.ORANGE; // Float
		default:
			return Color.WHITE; // Invalid / 不明
		}
	}

	/**
	 * CSS colour names for the same codes, with red as the fallback.
	 */
	private String getColorNameByFixQuality(int fixQuality) {
		switch (fixQuality) {
		case 1:
			return "yellow";
		case 2:
			return "blue";
		case 4:
			return "limegreen";
		case 5:
			return "orange";
		default:
			return "red";
		}
	}

	/*
	 * 参照点と現在位置をキャンバスに再描画します。
	 */
	private void drawCanvasView() {
		// Repaints the trajectory canvas white, draws the fixed grid and the reference points,
		// then the current position and the nearest-point label.
		if (trajGc == null) {
			System.err.println("trajectoryCanvas が初期化されていません。描画をスキップします。");
			return;
		}

		double width = trajectoryCanvas.getWidth();
		double height = trajectoryCanvas.getHeight();

		trajGc.setFill(Color.WHITE);
		trajGc.fillRect(0, 0, width, height);

		drawGridLines(trajGc);

		for (ReferencePoint rp : referencePoints) {
			double x = transformX(rp.x);
			double y = transformY(rp.y);
			trajGc.setFill(Color.BLUE);
			trajGc.fillOval(x - 4, y - 4, 8, 8);
			trajGc.setFill(Color.BLACK);
			trajGc.fillText(rp.no, x + 5, y - 5);
		}

		plotCurrentPointOnCanvas(currentX, currentY, currentFixQuality);
		updateNearestReferenceLabel(currentX, currentY);

	}

	/**
	 * transformX turns a plane X (northing) into the vertical pixel using scaleY and offsetY, and
	 * transformY turns a plane Y (easting) into the horizontal pixel using scaleX and offsetX; the
	 * names follow the plane axes, not the screen axes.
	 */
	private double transformX(double x) {
		return x * scaleY + offsetY;
	}

	private double transformY(double y) {
		return y * scaleX + offsetX;
	}

	/**
	 * A fixed 50 px grid sized to graphicPane, independent of the map scale.
	 */
	private void drawGridLines(GraphicsContext gc) {
		double width = graphicPane.getWidth();
		double height = graphicPane.getHeight();

		gc.setStroke(Color.LIGHTGRAY);
		gc.setLineWidth(0.5);

		int spacing = 50;
		for (int x = spacing; x < width; x += spacing) {
			gc.strokeLine(x, 0, x, height);
		}

		for (int y = spacing; y < height; y += spacing) {
			gc.strokeLine(0, y, width, y);
		}
	}

	/**
	 * Opens an editor prefilled with the displayed X, Y and H. For example, a displayed X of
	 * 100.000 with localDx 0.200, edited to 100.500, makes localDx 0.700. Bad numbers show an
	 * error and change nothing, and blank current fields stop the dialog from opening.
	 */
	@FXML
	private void onLocalizationButtonClick() {
		try {
			double currentX = Double.parseDouble(xCoordField.getText());
			double currentY = Double.parseDouble(yCoordField.getText());
			double currentH = Double.parseDouble(hCoordField.getText());

			TextField xField = new TextField(String.format("%.3f", currentX));
			TextField yField = new TextField(String.format("%.3f", currentY));
			TextField hField = new TextField(String.format("%.3f", currentH));

			GridPane grid = new GridPane();
			grid.setHgap(10);
			grid.setVgap(10);
			grid.add(new Label("X Coordinate:"), 0, 0);
			grid.add(xField, 1, 0);
			grid.add(new Label("Y Coordinate:"), 0, 1);
			grid.add(yField, 1, 1);
			grid.add(new Label("H (Elevation):"), 0, 2);
			grid.add(hField, 1, 2);

			Dialog<ButtonType> dialog = new Dialog<>();
			dialog.setTitle("Localization - Manual Edit");
			dialog.getDialogPane().setContent(grid);
			dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

			dialog.showAndWait().ifPresent(response -> {
				if (response == ButtonType.OK) {
					try {
						double newX = Double.parseDouble(xField.getText());
						double newY = Double.parseDouble(yField.getText());
						double newH = Double.parseDouble(hField.getText());

						// The displayed values already include the stored offsets, so the typed
						// value minus the displayed value is added to them.
						localDx += newX - currentX;
						localDy += newY - currentY;
						localDh += newH - currentH;

						correctionCxField.setText(String.format("%.3f", localDx));
						correctionCyField.setText(String.format("%.3f", localDy));
						correctionChField.setText(String.format("%.3f", localDh));

						prefs.putDouble("localDx", localDx);
						prefs.putDouble("localDy", localDy);
						prefs.putDouble("localDh", localDh);

						xCoordField.setText(String.format("%.3f", newX));
						yCoordField.setText(String.format("%.3f", newY));
						hCoordField.setText(String.format("%.3f", newH));
					} catch (NumberFormatException ex) {
						showAlert2("Invalid Input", "数値の形式が正しくありません。");
					}
				}
			});

		} catch (NumberFormatException e) {
			showAlert2("Invalid Current Coordinates", "現在の座標が無効です。");
		}
	}

	/**
	 * Blocking error dialog with no header override.
	 */
	private void showAlert2(String title, String message) {
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.setTitle(title);
		alert.setContentText(message);
		alert.showAndWait();
	}

	/**
	 * Replaces the list with the system numbers "1" to "19", one per Japanese plane rectangular
	 * coordinate system, and selects "1" before initialize restores the saved choice.
	 */
	@FXML
	private void setupCoordinateSystemComboBox() {
		ObservableList<String> coordinateSystems = FXCollections.observableArrayList();
		for (int i = 1; i <= 19; i++) {
			coordinateSystems.add(String.valueOf(i));
		}

		coordinateSystemComboBox.setItems(coordinateSystems);

		if (!coordinateSystems.isEmpty()) {
			coordinateSystemComboBox.getSelectionModel().selectFirst();
		}

		coordinateSystemComboBox.valueProperty().addListener((obs, oldVal, newVal) -> {
			updateCoordinatesDisplay();
		});
	}

    /**
     * Re-reads the port list. The first port is selected and set in the service; when there are
     * none, Connect is disabled and a message is shown.
     */
    @FXML
    private void onLoadPortsButtonClick(ActionEvent event) { 
        String[] portNames = bluetoothService.getAvailableComPorts();
        ObservableList<String> ports = FXCollections.observableArrayList(portNames);
        comPortComboBox.setItems(ports);
        
        // COMポートが見つかったら、最初のポートを自動的に選択する
        if (!ports.isEmpty()) {
            comPortComboBox.getSelectionModel().selectFirst();
            // 最初のポートが選択されたら、そのポート名でサービスを設定し、接続ボタンを有効化
            bluetoothService.setComPortName(comPortComboBox.getSelectionModel().getSelectedItem());
            connectButton.setDisable(false);
        } else {
            connectButton.setDisable(true);
            bluetoothStatusLabel.setText("Bluetooth Status: No COM Ports Found");
        }
    }

    /**
     * Connects to the selected port on a background thread through connectToPort.
     */
    @FXML
    protected void onConnectButtonClick() {
        String selectedPortName = comPortComboBox.getSelectionModel().getSelectedItem();
        connectToPort(selectedPortName);
    }
    
    /**
     * Logging and NTRIP are stopped first, on the JavaFX thread, so nothing writes to the receiver
     * while it disconnects on a worker thread; the controls return to their unconnected state
     * afterwards.
     */
    @FXML
    protected void onDisconnectButtonClick() {
        welcomeText.setText("Disconnecting from Device..."); 
        
        if (dualLogger != null && dualLogger.isLogging()) {
            onStopLogButtonClick(); 
        }
        if (ntripClient.isNtripConnected()) {
            onDisconnectNtripButtonClick();
        }
        
        new Thread(() -> {
            bluetoothService.disconnect();
            Platform.runLater(() -> {
                bluetoothStatusLabel.setText("Status: Disconnected");
                connectButton.setDisable(false);
                disconnectButton.setDisable(true);
                loadPortsButton.setDisable(false);
                comPortComboBox.setDisable(false);
                startLogButton.setDisable(true);
                stopLogButton.setDisable(true);
                welcomeText.setText("Disconnected from Device.");
                fixQualityLabel.setText("Fix Quality: Unknown");
                
                // NTRIP and other UI elements
                connectNtripButton.setDisable(true);
                disconnectNtripButton.setDisable(true);
                saveNtripButton.setDisable(true);
                
                ntripInfoComboBox.setDisable(true);
                ntripUrlInput.setDisable(true);
                ntripPortInput.setDisable(true);
                ntripMountPointInput.setDisable(true);
                ntripUsernameInput.setDisable(true);
                ntripPasswordInput.setDisable(true);

                loadNtripServersButton.setDisable(true);
            });
        }).start();
    }

    /**
     * Loads configurations through NtripConfigManager and selects the one matching the remembered
     * name, or else the first. Its fields fill the inputs and the client; an IOException is shown
     * in the status label.
     */
    @FXML
    private void onLoadNtripServersButtonClick() {
        try {
            List<NtripConfig> configs = NtripConfigManager.loadConfigs();
            ObservableList<NtripConfig> observableConfigs = FXCollections.observableArrayList(configs);
            ntripInfoComboBox.setItems(observableConfigs);
            
            if (!observableConfigs.isEmpty()) {
                // Set previously selected or first config
                String lastNtrip = prefs.get(PREF_LAST_NTRIP, null);
                if (lastNtrip != null) {
                    Optional<NtripConfig> match = configs.stream()
                        .filter(c -> lastNtrip.equals(c.getName()))
                        .findFirst();
                    if (match.isPresent()) {
                        ntripInfoComboBox.getSelectionModel().select(match.get());
                    } else {
                        ntripInfoComboBox.getSelectionModel().selectFirst();
                    }
                } else {
                    ntripInfoComboBox.getSelectionModel().selectFirst();
                }
                
                NtripConfig selectedConfig = ntripInfoComboBox.getSelectionModel().getSelectedItem();
                if (selectedConfig != null) {
                    ntripUrlInput.setText(selectedConfig.getUrl());
                    ntripPortInput.setText(String.valueOf(selectedConfig.getPort()));
                    ntripMountPointInput.setText(selectedConfig.getMountPoint());
                    ntripUsernameInput.setText(selectedConfig.getUsername());
                    ntripPasswordInput.setText(selectedConfig.getPassword());
                    
                    // 画面から初期設定をNtripClientに反映
                    ntripClient.setNtripConfig(selectedConfig);
                    
                    if (bluetoothService.isConnected()) {
                        connectNtripButton.setDisable(false);
                    }
                }
                
            } else {
                ntripStatusLabel.setText("NTRIP Status: No configurations found.");
                connectNtripButton.setDisable(true);
            }
            
        } catch (IOException e) {
            ntripStatusLabel.setText("NTRIP Status: Error loading configs: " + e.getMessage());
            System.err.println("Error loading NTRIP configurations: " + e.getMessage());
        }
    }
    
    /**
     * The configuration is named after its mount point, or "Config-" plus the current milliseconds
     * when that is empty, and it replaces any stored configuration with the same name. A port that
     * is not a number stops the save with a status message.
     */
    @FXML
    private void onSaveNtripButtonClick() {
        try {
            String url = ntripUrlInput.getText();
            int port = Integer.parseInt(ntripPortInput.getText());
            String mountPoint = ntripMountPointInput.getText();
            String username = ntripUsernameInput.getText();
            String password = ntripPasswordInput.getText();
            
            // Name the config after the Mount Point, or a timestamp if it is empty
            String name = (mountPoint != null && !mountPoint.isEmpty()) ? mountPoint : "Config-" + System.currentTimeMillis();
            
            NtripConfig newConfig = new NtripConfig(name, url, port, mountPoint, username, password);
            
            // Load existing, find/replace, and save
            List<NtripConfig> configs = NtripConfigManager.loadConfigs();
            
            // Check for existing config with the same name
            Optional<NtripConfig> existingConfig = configs.stream()
                .filter(c -> c.getName().equals(newConfig.getName()))
                .findFirst();
            
            if (existingConfig.isPresent()) {
                int idx = configs.indexOf(existingConfig.get());
                configs.set(idx, newConfig); // Replace existing
            } else {
                configs.add(newConfig); // Add new
            }
            
            NtripConfigManager.saveConfigs(configs);
            
            // Reload combobox display
            onLoadNtripServersButtonClick();
            
            // Re-select the saved/updated config
            ntripInfoComboBox.getSelectionModel().select(newConfig); 
            
            ntripStatusLabel.setText("NTRIP Config saved.");
            
        } catch (NumberFormatException e) {
            ntripStatusLabel.setText("NTRIP Status: Invalid Port number.");
        } catch (IOException e) {
            ntripStatusLabel.setText("NTRIP Status: Error saving config: " + e.getMessage());
        }
    }
    
    /**
     * Connecting needs a connected receiver; on each attempt the configuration's name is saved for
     * the next start.
     */
    @FXML
    private void onConnectNtripButtonClick() {
        if (bluetoothService.isConnected()) {
                ntripClient.connect(); // NtripClientの接続メソッドを呼び出す
                
                NtripConfig selectedConfig = ntripInfoComboBox.getSelectionModel().getSelectedItem();
                if (selectedConfig != null) {
                    prefs.put(PREF_LAST_NTRIP, selectedConfig.getName());
                }
            } else {
                ntripStatusLabel.setText("NTRIP Status: Bluetooth not connected!");
                System.err.println("NTRIP Error: Cannot connect to NTRIP, Bluetooth is not connected.");
            }
    }
    
    @FXML
    private void onDisconnectNtripButtonClick() {
        ntripClient.disconnect(); // NtripClientの切断メソッドを呼び出す
    }
    
    // ====== 座標測定機能のメソッド ======
    
    @FXML
    private void onSaveCoordinateButtonClick() {
        // Starts an observation for the registration number. The file <number>.ubx in the current
        // site folder is opened for writing, after asking before an existing file is overwritten.
        // The modal observation dialog then runs, and hiding it closes the file; if loading fails
        // after the file was opened, the file is closed again.
        String regNumber = registrationNumberField.getText().trim();
        
        if (regNumber.isEmpty()) {
            showWarning("登録番号を入力してください");
            return;
        }
        
        try {
            // 保存先フォルダを取得
            Path siteFolder = siteManager.getSiteFolder(currentSite);
            
            // 保存するファイル名を決定
            String fileName = regNumber + ".ubx";
            currentUbxFilePath = siteFolder.resolve(fileName);
            
            // 既存ファイルの確認
            if (Files.exists(currentUbxFilePath)) {
                Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                confirm.setTitle("ファイル上書き確認");
                confirm.setContentText(String.format(
                    "現場「%s」にファイル「%s」が既に存在します。\n上書きしますか？",
                    currentSite, fileName));
                
                Optional<ButtonType> result = confirm.showAndWait();
                if (result.isEmpty() || result.get() != ButtonType.OK) {
                    return;
                }
            }
            
            // UBXファイル用の出力ストリームを開く
            ubxOutputStream = new FileOutputStream(currentUbxFilePath.toFile());
            isUbxLogging = true;

            // 観測ダイアログをロードして表示
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/jp/evdarix/kabuto/orbisnet/observation-dialog.fxml"));
            Parent root = loader.load();
            
            ObservationDialogController dialogController = loader.getController();
            dialogController.setSiteInfo(currentSite, siteManager);
            dialogController.setMainController(this, regNumber);
            
            // ダイアログウィンドウを作成
            Stage dialogStage = new Stage();
            dialogStage.setTitle("観測中 - " + currentSite + " / " + regNumber);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.setScene(new Scene(root));
            
            dialogStage.setOnHidden(event -> {
                stopUbxLogging();
            });
            
            dialogStage.showAndWait();
            
        } catch (IOException e) {
            showError("観測の開始に失敗しました: " + e.getMessage());
            e.printStackTrace();
            if (isUbxLogging) {
                stopUbxLogging(); 
            }
        }
    }
    
    /**
     * "N/A", null or non-numeric text gives 0.0.
     */
    private double parseDopValue(String text) {
        if (text == null || text.equals("N/A")) return 0.0;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
    
    private double parseRmsValue(String text) {
        if (text == null || text.equals("N/A")) return 0.0;
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }
    
    /**
     * Loads the dialog and stylesheet relative to this class's package and shows the dialog
     * modally over the main window, at least 600 by 900.
     */
    private void openObservationDialog(String registrationNumber) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("observation-dialog.fxml"));
            VBox dialogRoot = loader.load();
            
            ObservationDialogController dialogController = loader.getController();
            dialogController.setMainController(this, registrationNumber);
            
            Stage dialogStage = new Stage();
            dialogStage.setTitle("観測 - " + registrationNumber);
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.initOwner(saveCoordinateButton.getScene().getWindow());
            
            Scene scene = new Scene(dialogRoot);
            scene.getStylesheets().add(getClass().getResource("styles.css").toExternalForm());
            dialogStage.setScene(scene);
            dialogStage.setResizable(true);
            dialogStage.setMinWidth(600);
            dialogStage.setMinHeight(900);
            
            dialogStage.showAndWait();
            
        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "エラー", 
                "観測ダイアログの表示に失敗しました。\n" + e.getMessage());
        }
    }
    
    /**
     * Saving needs a valid license, checked synchronously before anything is written. The record
     * uses the DOP values held from the last GSA. After saving, the measured labels and coordinate
     * fields show the result, the next registration number is proposed, and a summary with the
     * total count is shown.
     */
    public void saveObservationResult(String regNumber, double x, double y, double h, 
                                          int sampleCount, int observationTime, 
                                          double hRms, double vRms) {
        
        if (!isLicenseValid()) {
            Platform.runLater(() -> showAlert(Alert.AlertType.WARNING, "ライセンス未認証", 
                "観測結果の保存にはライセンス認証が必要です。"));
            return;
        }
        
        String selectedCoordinateSystem = coordinateSystemComboBox.getValue();
        if (selectedCoordinateSystem == null || selectedCoordinateSystem.isEmpty()) {
            selectedCoordinateSystem = "不明";
        }
        
        try {
            ObservationLogger.ObservationData data = new ObservationLogger.ObservationData(
                regNumber, x, y, h,
                currentPdop, currentHdop, currentVdop,
                hRms, vRms, 
                sampleCount, observationTime, 
                selectedCoordinateSystem);
            
            observationLogger.saveObservation(data);
            
            String finalSelectedCoordinateSystem;
            if (coordinateSystemComboBox != null) {
                finalSelectedCoordinateSystem = coordinateSystemComboBox.getSelectionModel().getSelectedItem();
            } else {
                finalSelectedCoordinateSystem = "N/A";
            }
            
            Platform.runLater(() -> {
                if (measuredRegNoLabel != null) measuredRegNoLabel.setText(regNumber);
                if (measuredXLabel != null) measuredXLabel.setText(String.format("%.3f", x));
                if (measuredYLabel != null) measuredYLabel.setText(String.format("%.3f", y));
                if (measuredHLabel != null) measuredHLabel.setText(String.format("%.3f", h));
                if (measuredCoordSystemLabel != null) measuredCoordSystemLabel.setText(finalSelectedCoordinateSystem);
                
                if (xCoordField != null) xCoordField.setText(String.format("%.3f", x));
                if (yCoordField != null) yCoordField.setText(String.format("%.3f", y));
                if (hCoordField != null) hCoordField.setText(String.format("%.3f", h));
            });
            
            updateNextRegistrationNumber(regNumber);
            
            Platform.runLater(() -> {
                int totalCount = observationLogger.getObservationCount();
                showAlert(Alert.AlertType.INFORMATION, "保存完了", 
                    "観測結果を保存しました。\n\n" +
                    "測点名: " + regNumber + "\n" +
                    "サンプル数: " + sampleCount + "\n" +
                    "観測時間: " + observationTime + "秒\n" +
                    "座標系: " + finalSelectedCoordinateSystem + "\n" + 
                    "水平RMS: " + String.format("%.3f", hRms) + "\n" +
                    "鉛直RMS: " + String.format("%.3f", vRms) + "\n\n" +
                    "総観測点数: " + totalCount + "点");
            });
            
        } catch (Exception e) {
            e.printStackTrace();
            Platform.runLater(() -> {
                showAlert(Alert.AlertType.ERROR, "エラー", 
                    "予期しないエラーが発生しました。\n\n" + e.getMessage());
            });
        }
    }
    
    /**
     * Splits off a trailing number, with an optional hyphen before it, and adds one: "P-12" gives
     * "P-13", "12" gives "13" and "A12" gives "A-13". Leading zeros are lost, so "007" gives "8",
     * and a value without trailing digits gets "-2", so "Pile" gives "Pile-2". The result is saved
     * for the next start.
     */
    private void updateNextRegistrationNumber(String currentRegNumber) {
        // Split off a trailing number (optionally preceded by '-') and increment it
        Pattern pattern = Pattern.compile("^(.*?)-?(\\d+)$");
        Matcher matcher = pattern.matcher(currentRegNumber);
        String prefix = "";
        int nextNumber = 1;
        
        if (matcher.matches()) {
            prefix = matcher.group(1);
            nextNumber = Integer.parseInt(matcher.group(2)) + 1;
        } else {
            prefix = currentRegNumber;
            nextNumber = 2;
        }
        
        String nextRegNo = prefix.isEmpty() ? String.valueOf(nextNumber) : prefix + "-" + nextNumber;
        
        Platform.runLater(() -> {
            if (registrationNumberField != null) {
                registrationNumberField.setText(nextRegNo);
            }
        });
        
        if (prefs != null) {
            prefs.put("lastRegistrationNumber", nextRegNo);
        }
    }
    
    /**
     * Stores the values for the next saved observation and updates the labels on the JavaFX
     * thread.
     */
    public void updateDopValues(double pdop, double hdop, double vdop) {
        this.currentPdop = pdop;
        this.currentHdop = hdop;
        this.currentVdop = vdop;
        
        Platform.runLater(() -> {
            if (pdopLabel != null) pdopLabel.setText(String.format("%.2f", pdop));
            if (hdopLabel != null) hdopLabel.setText(String.format("%.2f", hdop));
            if (vdopLabel != null) vdopLabel.setText(String.format("%.2f", vdop));
        });
    }
    
    /**
     * 観測結果エクスポートボタンクリックハンドラー
     * 保存された観測データをCSVファイルとしてエクスポート
     */
    @FXML
    private void onExportObservationsButtonClick() {
        // After a license check, copies the logger's CSV file to a chosen location; a missing CSV
        // shows a notice instead.
        if (!isLicenseValid()) { 
            showAlert(Alert.AlertType.WARNING, "ライセンス未認証", 
                "エクスポート機能にはライセンス認証が必要です。");
            return;
        }
        
        try {
            // CSVファイルパスを取得
            String csvPath = observationLogger.getCsvFilePath();
            File csvFile = new File(csvPath);
            
            if (!csvFile.exists()) {
                showAlert(Alert.AlertType.WARNING, "データなし", 
                    "エクスポートする観測データがありません。");
                return;
            }
            
            // ファイル保存ダイアログを表示
            FileChooser fileChooser = new FileChooser();
            fileChooser.setTitle("観測結果をエクスポート");
            fileChooser.setInitialFileName("observations_" + 
                LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv");
            fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter("CSVファイル", "*.csv"));
            
            File destFile = fileChooser.showSaveDialog(null);
            
            if (destFile != null) {
                // ファイルをコピー
                Files.copy(csvFile.toPath(), destFile.toPath(), 
                    StandardCopyOption.REPLACE_EXISTING);
                
                showAlert(Alert.AlertType.INFORMATION, "エクスポート完了", 
                    "観測結果をエクスポートしました。\n\n" + destFile.getAbsolutePath());
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "エクスポートエラー", 
                "エクスポートに失敗しました。\n\n" + e.getMessage());
        }
    }

    /**
     * Reads the displayed coordinates back; any empty, "N/A" or non-numeric field gives null.
     */
    public double[] getCurrentCoordinates() {
        try {
            String xText = xCoordField.getText();
            String yText = yCoordField.getText();
            String hText = hCoordField.getText();
            
            if (xText.isEmpty() || yText.isEmpty() || hText.isEmpty() ||
                xText.equals("N/A") || yText.equals("N/A") || hText.equals("N/A")) {
                return null;
            }
            
            double x = Double.parseDouble(xText);
            double y = Double.parseDouble(yText);
            double h = Double.parseDouble(hText);
            
            return new double[]{x, y, h};
            
        } catch (NumberFormatException e) {
            System.err.println("座標の解析エラー: " + e.getMessage());
            return null;
        }
    }

    /**
     * 現在のFix品質を取得
     * @return 4: RTK固定解, 5: RTK float解, 2: DGPS, 1: 単独測位, 0: 受信なし
     */
    public int getCurrentFixQuality() {
        // fixQualityLabelのテキストから現在のFix品質を判定
        if (fixQualityLabel != null) {
            String fixText = fixQualityLabel.getText();
            // The label holds the texts that updateFixQualityLabel gives it ("Fix Quality: Fix",
            // ...). Any other text, or a missing label, gives 0.
            if (fixText.contains(": Fix")) return 4;
            // Float maps to 5 and DGPS to 2, the same codes drawTracking uses to choose segment
            // colors.
            if (fixText.contains(": Float")) return 5;
            if (fixText.contains("DGPS")) return 2;
            if (fixText.contains(": Single")) return 1;
        }
        return 0;
    }

    // 警告用関数
    private void showAlert(String title, Alert.AlertType alertType, String message){
        // Styled variant that also records its arguments in fields; the dialog is posted to the
        // JavaFX thread, and a missing stylesheet is ignored.
        this.alertType = alertType;
        this.title = title;
        this.message = message;

        Platform.runLater(() -> {
            Alert alert = new Alert(alertType);
            alert.setTitle(title);
            alert.setHeaderText(null);
            alert.setContentText(message);

            DialogPane dialogPane = alert.getDialogPane();
            // ダイアログの配色と枠線
            dialogPane.setStyle(
                    "-fx-background-color: #f0f0f5;" +
                    "-fx-border-color: rgba(64, 224, 208, 0.5);" +
                    "-fx-border-width: 2;" +
                    "-fx-border-radius: 10;" +
                    "-fx-background-radius: 10;"
            );

            for (Node n : dialogPane.getChildren()) {
                n.setStyle("-fx-text-fill: #000000;");
            }

            // 外部CSSがあれば適用
            try {
                dialogPane.getStylesheets().add(getClass().getResource("styles.css").toExternalForm());
            } catch (Exception ignore) { /* ファイルが無ければ無視 */ }

            alert.showAndWait();
        });

    }

    /**
     * 保存された連続ログ設定を復元
     * 前回の連続ログ状態を復元する
     */
    private void restoreLogState() {
        // Runs at start-up when logging was left on; a failure clears the saved flag so the next
        // start does not try again.
        boolean logEnabled = prefs.getBoolean("logEnabled", false);
        if (logEnabled && dualLogger != null) {
            try {
                // ログディレクトリとファイルを開始
                String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
                dualLogger.startLogging(timestamp);

                Platform.runLater(() -> {
                    if (startLogButton != null) startLogButton.setDisable(true);
                    if (stopLogButton != null) stopLogButton.setDisable(false);
                    if (logFilePathLabel != null) logFilePathLabel.setText("連続ログ記録中: " + timestamp);
                });
                dualLogger.startLogging(timestamp);
            } catch (IOException e) {
                System.err.println("連続ログの復元に失敗: " + e.getMessage());
                prefs.putBoolean("logEnabled", false);
            }
        }
    }

    /**
     * The timestamp, to the minute, names the log set; the saved flag makes the next start resume
     * logging.
     */
    @FXML
    private void onStartLogButtonClick() {
        if (dualLogger != null) {
            try {
                String timestamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
                dualLogger.startLogging(timestamp);

                Platform.runLater(() -> {
                    startLogButton.setDisable(true);
                    stopLogButton.setDisable(false);
                    logFilePathLabel.setText("連続ログ記録中: " + timestamp + " (.log/.ubx/.rtcm)");
                });

                // 連続ログ設定を永続化（次回起動時に自動再開するため）
                prefs.putBoolean("logEnabled", true);

                String logPath = DualLogger.getLogDirectory();
                showInfo("連続ログ記録を開始しました\n保存先: " + logPath);
            } catch (IOException e) {
                System.err.println("!!! エラー: 連続ログ開始失敗 !!!");
                e.printStackTrace();
                showError("連続ログの開始に失敗しました: " + e.getMessage());
            }
        } else {
            System.err.println("!!! エラー: dualLogger is NULL !!!");
        }
    }

    /**
     * Stops continuous logging and any open observation file, unlocks site and point selection,
     * and clears the saved flag.
     */
    @FXML
    private void onStopLogButtonClick() {
        if (dualLogger != null) {
            dualLogger.stopLogging();
            // 観測点名ベースのUBX記録も閉じる
            stopUbxLogging();

            Platform.runLater(() -> {
                startLogButton.setDisable(false);
                stopLogButton.setDisable(true);
                logFilePathLabel.setText("連続ログ停止");

                // 現場選択ボタンと観測点入力を戻す
                if (btnSite1 != null) btnSite1.setDisable(false);
                if (btnSite2 != null) btnSite2.setDisable(false);
                if (btnSite3 != null) btnSite3.setDisable(false);
                if (txtObservationPoint != null) txtObservationPoint.setDisable(false);
            });

            // 連続ログ設定を永続化（次回起動時に自動再開しない）
            prefs.putBoolean("logEnabled", false);

            showInfo("連続ログ記録を停止しました");
        } else {
            System.err.println("!!! エラー: dualLogger is NULL !!!");
        }
    }

    /**
     * UBXロギング停止
     */
    private void stopUbxLogging() {
        // Closes the observation file if one is open and clears the flag that onUbxDataReceived
        // checks.
        try {
            if (ubxOutputStream != null) {
                ubxOutputStream.close();
                ubxOutputStream = null;
            }
            isUbxLogging = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * ロギング開始
     * 観測点名ベースのUBX記録、または連続ログの有効化を行う
     */
    @FXML
    private void startLogging() {
        // 連携モード: 観測点名ベース
        if (txtObservationPoint != null && siteManager != null) {
            // With a point-name field and a site manager present, opens <point>.ubx in the current
            // site folder (asking before overwriting) and locks site and point selection. Without
            // them, the method only saves the logging flag, and writing starts after the next
            // connection.
            String observationPoint = txtObservationPoint.getText().trim();

            if (observationPoint.isEmpty()) {
                showWarning("観測点名を入力してください");
                return;
            }

            try {
                // 現場フォルダ配下に観測点.ubxファイルを作成
                Path siteFolder = siteManager.getSiteFolder(currentSite);
                String fileName = observationPoint + ".ubx";
                currentUbxFilePath = siteFolder.resolve(fileName);

                // 既存ファイルチェック
                if (Files.exists(currentUbxFilePath)) {
                    Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
                    confirm.setTitle("ファイル上書き確認");
                    confirm.setContentText(
                            String.format("現場「%s」にファイル「%s」が既に存在します。\n上書きしますか？",
                                    currentSite, fileName));

                    Optional<ButtonType> result = confirm.showAndWait();
                    if (result.isEmpty() || result.get() != ButtonType.OK) {
                        return; // ユーザーが「中止」を選択
                    }
                    // 上書き決定の場合、FileOutputStreamが自動的に上書き
                }

                // UBXファイル作成
                ubxOutputStream = new FileOutputStream(currentUbxFilePath.toFile());
                isUbxLogging = true;

                // 連続ログ設定を永続化
                prefs.putBoolean("logEnabled", true);

                Platform.runLater(() -> {
                    startLogButton.setDisable(true);
                    stopLogButton.setDisable(false);
                    logFilePathLabel.setText("ログ記録中: " + currentUbxFilePath.toString());

                    // 現場選択ボタンと観測点入力を無効化
                    if (btnSite1 != null) btnSite1.setDisable(true);
                    if (btnSite2 != null) btnSite2.setDisable(true);
                    if (btnSite3 != null) btnSite3.setDisable(true);
                    if (txtObservationPoint != null) txtObservationPoint.setDisable(true);
                });

                showInfo("UBXロギングを開始しました\n保存先: " + currentUbxFilePath.toString());

            } catch (IOException e) {
                showError("UBXロギングの開始に失敗しました: " + e.getMessage());
                e.printStackTrace();
            }
            return;
        }

        // 連続ログモード（UBX記録無効時）
        // 連続ログ設定を永続化
        prefs.putBoolean("logEnabled", true);

        Platform.runLater(() -> {
            if (startLogButton != null) startLogButton.setDisable(true);
            if (stopLogButton != null) stopLogButton.setDisable(false);
            if (logFilePathLabel != null) logFilePathLabel.setText("ログ機能が有効です（接続後に記録開始）");
        });
    }

    /**
     * UBXデータをファイルに書き込み
     */
    private void writeUbxData(byte[] data) {
        // A write failure is reported, and observation logging is stopped on the JavaFX thread.
        if (isUbxLogging && ubxOutputStream != null) {
            try {
                ubxOutputStream.write(data);
                ubxOutputStream.flush();
            } catch (IOException e) {
                System.err.println("現場管理用UBXデータの書き込みエラー: " + e.getMessage());
                e.printStackTrace();
                Platform.runLater(() -> {
                    showError("現場管理用UBXデータの書き込みに失敗しました: " + e.getMessage());
                    // エラー時はロギングを停止
                    stopUbxLogging();
                });
            }
        }
    }

    /**
     * ログボタンの状態を更新
     * @param isLogging ログ中かどうか
     */
    private void updateLogButtons(boolean isLogging) {
        // Exactly one of the two buttons is enabled.
        startLogButton.setDisable(isLogging);
        stopLogButton.setDisable(!isLogging);
    }

    /**
     * Leaves both tracking modes but keeps trajectoryPoints, so the height graph can still be
     * opened. With reference points the map is refitted to them; otherwise only the tracking
     * centre moves to the current position.
     */
    @FXML
    public void onEndTrajectoryButtonClick(ActionEvent event) {
        isTrajectoryRecording = false; // ★ 軌跡記録を終了
        isVerticalTracking = false;
        // dashboardを再表示
        satelliteDashboard.setVisible(true);
        satelliteDashboard.setManaged(true);
        // 水平追従モードのスケールをリセット
        trackingLocalScale = 1;

        // 基準点全体の中心とスケールを再計算
        if (!referencePoints.isEmpty()) {
            autoAdjustPlotRange(referencePoints);
        } else {
            // 基準点がない場合は現在点を中心にリセット
            trackingCenterX = currentX;
            trackingCenterY = currentY;
        }

        backgroundCanvas.setVisible(true);
        trajectoryCanvas.setVisible(true);
        overlayCanvas.setVisible(true);

        trackingCanvas.setVisible(false);
        verticalCanvas.setVisible(false);

        overlayCanvas.setVisible(true);

        // ★ ボタンの状態を復帰 ★
        startTrajectoryButton.setDisable(false);
        startVerticalTrackingButton.setDisable(false);
        endTrajectoryButton.setDisable(true);

        redraw();
    }

    /**
     * Starts horizontal tracking centred on the current position at 500 px/m, clearing earlier
     * points and recording the start position as the first. Nothing starts before a position has
     * arrived. The map layers are hidden and the tracking canvas shown.
     */
    @FXML
    public void onStartTrajectoryButtonClick(ActionEvent event) {
        // dashboard非表示、パネル表示
        satelliteDashboard.setVisible(false);
        satelliteDashboard.setManaged(false);
        graphicPane.setVisible(true);
        graphicPane.setManaged(true);

        if (!isTrajectoryRecording) {

            // ★ データチェック ★
            if (!isNmeaDataAvailable) {
                // ログメッセージを出力し、処理を中断する。
                System.err.println("現在点データがないため軌跡表示を開始できません。");
                return;
            }

            // 背景画像を非表示にして軌跡描画モードへ移行
            if (welcomeImageView != null) {
                welcomeImageView.setVisible(false);
            } else {
                System.err.println("画像がまだ作成されていません。");
            }

            // ★ モード2（水平追従）のスケールを有効化
            trackingLocalScale = 500;
            // 記録開始時の現在地を追従の中心として設定
            trackingCenterX = currentX;
            trackingCenterY = currentY;
            offsetX = 0;
            offsetY = 0;

            trajectoryPoints.clear(); // 軌跡リストをクリア
            isTrajectoryRecording = true;

            backgroundCanvas.setVisible(false);
            trajectoryCanvas.setVisible(false);

            // 開始時点の現在地を軌跡リストに追加
            trajectoryPoints.add(new ReferencePoint(
                    currentX, currentY, JGD2011H, currentFixQuality, System.currentTimeMillis()
            ));

            trackingCanvas.setVisible(true);

            // ★ ボタンの状態を無効化/維持 ★
            startTrajectoryButton.setDisable(true);

            startVerticalTrackingButton.setDisable(true);
            endTrajectoryButton.setDisable(false);

        }
    }

    /**
     * ボタンクリック時に 垂直追従モードを開始
     */
    public void onStartVerticalTrackingButtonClick(ActionEvent event) {
        // Fits the height graph to the recorded track, so it needs points from horizontal tracking
        // first. The time scale spreads the whole span across the pane minus 50 px margins on each
        // side, at least 1 px/s: 70 s on an 800 px pane give (800 - 100) / 70 = 10 px/s.
        if (welcomeImageView != null) {
            welcomeImageView.setVisible(false);
        }
        // dashboard非表示、パネル表示
        satelliteDashboard.setVisible(false);
        satelliteDashboard.setManaged(false);
        graphicPane.setVisible(true);
        graphicPane.setManaged(true);

        if (!isVerticalTracking) {
            // 軌跡データがあるかチェック
            if (trajectoryPoints.isEmpty()) {
                //軌跡データが無い場合はポップアップを表示
                showErrorDialog("エラー", "鉛直軌跡を描画するデータがありません。\n先に水平軌跡でデータを記録してください。");
                return;
            }

            // 1. 開始時刻の確実な取得
            startTime = trajectoryPoints.get(0).timestamp;
            initialHeight = trajectoryPoints.get(0).h;
            isVerticalTracking = true;

            // 2. 水平 (時間) スケールの計算
            int lastIndex = trajectoryPoints.size() - 1;
            long lastTimestamp = trajectoryPoints.get(lastIndex).timestamp;

            // 時間的な総距離を計算 (ミリ秒)
            long maxTimeDifferenceMillis = lastTimestamp - startTime;

            // 秒単位に変換 (タイムスタンプをx座標に対応させるため)
            double maxTimeSeconds = maxTimeDifferenceMillis / 1000.0;

            // グラフ描画領域の幅を定義
            double canvasWidth = mapDisplayStackPane.getWidth();

            if (maxTimeSeconds > 0 && canvasWidth > 0) {
                final double leftMargin = 50.0; // 左のY軸ラベル用の余白
                final double rightMargin = 50.0; // 右端の余白
                final double displayableWidth = canvasWidth - leftMargin - rightMargin;

                // スケールを計算: (描画可能な幅) / (総時間)
                verticalScaleX = displayableWidth / maxTimeSeconds;

                // 垂直オフセットはDrawロジック内で直接使用する左余白とする
                verticalOffsetX = leftMargin;

                // スケールが非常に小さくなるのを防ぐ (例: 1秒が1ピクセル未満にならないように)
                if (verticalScaleX < 1.0) {
                    verticalScaleX = 1.0;
                }
            } else {
                // データが少ない、またはCanvasサイズが未確定の場合のフォールバック値
                verticalScaleX = 20.0;
                verticalOffsetX = 50.0;
            }

            // 3. 垂直 (高度) スケールの計算
            double canvasHeight = mapDisplayStackPane.getHeight();

            // 軌跡全体の高度の最小値と最大値を取得
            double minHeight = trajectoryPoints.stream().mapToDouble(p -> p.h).min().orElse(initialHeight);
            double maxHeight = trajectoryPoints.stream().mapToDouble(p -> p.h).max().orElse(initialHeight);

            // 最大の高度変化を計算
            double totalHeightChange = Math.max(maxHeight - minHeight, 0.001); // 1mm以下の変化はノイズとみなす

            // 上下の余白を除いた描画可能な縦幅
            double displayableHeight = canvasHeight - (2 * verticalOffsetX);

            // Y軸スケールを計算（縦幅の80%を使用し、高度の変化が常に画面内に収まるようにする）
            if (totalHeightChange > 0) {
                // The height range fills 80 percent of the usable height: a 600 px pane and a 0.05
                // m range give (600 - 100) * 0.8 / 0.05 = 8000 px/m. The range is at least 1 mm,
                // so the scale stays finite.
                verticalScaleY = (displayableHeight * 0.8) / totalHeightChange;
            } else {
                verticalScaleY = displayableHeight * 0.1;//maintain default scale
            }

            // 水平用スケール変数をデフォルトにリセット
            trackingLocalScale = 1;
            offsetX = 0;
            offsetY = 0;

            // Canvasの表示制御
            trackingCanvas.setVisible(false);
            overlayCanvas.setVisible(false);
            verticalCanvas.setVisible(true);

            // ボタンの状態を更新
            startTrajectoryButton.setDisable(true);
            startVerticalTrackingButton.setDisable(true);
            endTrajectoryButton.setDisable(false);

            // 最初の描画を実行
            // ★ 描画前にCanvasサイズを確実に取得
            Platform.runLater(() -> {
                // Sized and drawn once the layout has run, so the first frame uses the pane's real
                // size.
                double p_width = mapDisplayStackPane.getWidth();
                double p_height = mapDisplayStackPane.getHeight();

                if (p_width > 0 && p_height > 0) {
                    // Canvasのサイズを親に合わせて設定
                    verticalCanvas.setWidth(p_width);
                    verticalCanvas.setHeight(p_height);

                    // ★ Canvasのサイズ設定直後に描画を実行
                    drawVerticalTracking(verticalCanvas.getGraphicsContext2D());
                }

                // Canvasが非表示にならないように redraw() は最後に実行
                redraw();
            });

            redraw();
        }
    }

    /**
     * Draws the horizontal tracking view centred on trackingCenterX and trackingCenterY: rings
     * every 1 cm, rays every 45 degrees, the track and the current position. East goes right and
     * north up: the horizontal pixel is east * scale + centre and the vertical pixel is centre -
     * north * scale. At 500 px/m, a point 2 cm north is 10 px above centre.
     */
    private void drawTracking(GraphicsContext gc) {
        double w = gc.getCanvas().getWidth();
        double h = gc.getCanvas().getHeight();
        gc.clearRect(0, 0, w, h);

        // 軌跡記録中かつNMEAデータ受信済みの場合のみ描画する
        if (!isTrajectoryRecording || !isNmeaDataAvailable) {
            return;
        }

        double currentScale = trackingLocalScale;
        double canvasCenterX = w / 2.0;
        double centerY = h / 2.0;

        // グリッド描画（同心円と射線）
        // 1. 同心円 (1cm = 0.01m 刻みの幅)
        final double GRID_STEP_METERS = 0.01; // 1cm

        gc.setStroke(Color.web("#CCCCCC", 0.7)); // 円の線の色
        gc.setLineWidth(0.5);

        // 最大半径を計算 (キャンバスの対角線の半分程度)
        double maxRadius = Math.sqrt(w * w + h * h) / 2.0;

        // 0.01m（1cm）刻みで同心円を描画
        for (double radiusMeters = GRID_STEP_METERS; (radiusMeters * currentScale) < maxRadius; radiusMeters += GRID_STEP_METERS) {
            double radiusPixels = radiusMeters * currentScale;

            //描画エラーを防ぐため、小さすぎる円はスキップ（例: 0.5ピクセル未満）
            if (radiusPixels < 0.5) continue;

            // 楕円描画 (x, y, width, height)
            double x = canvasCenterX - radiusPixels;
            double y = centerY - radiusPixels;
            double d = 2 * radiusPixels; // 直径 (diameter)

            gc.strokeOval(x, y, d, d);

            // 線が画面外に出るまで描画を続ける
            if (radiusPixels > maxRadius) break;
        }

        // 2. 射線（北を上とする）
        gc.setStroke(Color.web("#808080", 0.3)); // 射線の色
        gc.setLineWidth(0.5);
        double diagonal = Math.max(w, h); // 線の長さを十分に長くするためキャンバスの最大径を使用
        double lineLength = diagonal * 0.7; // 画面外に出るまで十分長くする
        // 45度刻み
        for (int i = 0; i < 360; i+=45) {
            // Canvasの座標系でX軸がEast, Y軸がNorthに対応
            // 線の端点を計算 (中心から放射方向に)
            // Math.toRadians(i + 90) は北(Y軸)を基準とするための補正。
            double theta = Math.toRadians(i+90);
            double endX = canvasCenterX + Math.cos(theta) * lineLength;
            double endY = centerY + Math.sin(theta) * lineLength;

            gc.strokeLine(canvasCenterX, centerY, endX, endY);
        }

        //. 水平面の軌跡を描画 (最新点は現在地として後で描画)
        if (trajectoryPoints.size() >= 2) {
            // 軌跡全体の線
            gc.setStroke(Color.LIMEGREEN);
            gc.setLineWidth(.2);

            // 過去の点を描画 (左上起点、Y座標は中心軸から反転)
            final double PAST_POINT_SIZE = 3.0; // 過去の点の直径

            // Each segment takes the colour of its end point's fix: 4 green, 5 orange, 2 blue, 1
            // yellow, others red. Only segment start points get dots; the newest position is drawn
            // separately in red.
            for (int i = 0; i < trajectoryPoints.size() - 1; i++) {
                ReferencePoint p1 = trajectoryPoints.get(i);
                ReferencePoint p2 = trajectoryPoints.get(i + 1);

                // Fix品質に応じて色を変更
                Color dotColor;
                int fixType = p2.getFixType();
                if (fixType == 4) {
                    gc.setStroke(Color.LIMEGREEN);
                    dotColor = Color.LIMEGREEN;
                } else if (fixType == 5) {
                    gc.setStroke(Color.ORANGE);
                    dotColor = Color.ORANGE;
                } else if (fixType == 2) {
                    gc.setStroke(Color.BLUE);
                    dotColor = Color.BLUE;
                } else if (fixType == 1) {
                    gc.setStroke(Color.YELLOW);
                    dotColor = Color.YELLOW;
                } else {
                    gc.setStroke(Color.RED);
                    dotColor = Color.RED;
                }
                double east1 = p1.y - trackingCenterY;
                double north1 = p1.x - trackingCenterX;
                double east2 = p2.y - trackingCenterY;
                double north2 = p2.x - trackingCenterX;

                double px1 = east1 * currentScale + canvasCenterX;
                double px2 = east2 * currentScale + canvasCenterX;

                double py1 = -north1 * currentScale + centerY;
                double py2 = -north2 * currentScale + centerY;

                // 点の描画
                gc.setFill(dotColor);
                // 座標中心に描画されるように調整して描画
                gc.fillOval(px1 - PAST_POINT_SIZE / 2, py1 - PAST_POINT_SIZE / 2, PAST_POINT_SIZE, PAST_POINT_SIZE);

                // 線の描画
                gc.strokeLine(px1, py1, px2, py2);
            }
        }

        // 3. 現在地の表示
        final double CURRENT_POINT_SIZE = 4.0; // 現在点の直径
        double eastCurrent = currentY - trackingCenterY;
        double northCurrent = currentX - trackingCenterX;
        // Y (北) は上に行くと値が大きくなるが、Canvas座標では小さくなるため反転
        double py_current = -northCurrent * currentScale + centerY;
        double px_current = eastCurrent * currentScale + canvasCenterX;
        gc.setFill(Color.RED); // 常に赤で最新点
        gc.fillOval(px_current - CURRENT_POINT_SIZE / 2, py_current - CURRENT_POINT_SIZE / 2,
                CURRENT_POINT_SIZE, CURRENT_POINT_SIZE);
    }

    // ----------------------------------------------------
    // Helper Drawing Methods
    // ----------------------------------------------------
    private void drawTrackingOverlay(GraphicsContext gc) {
        // Writes the fixed grid-width legend; the canvas is cleared and left empty when not
        // recording.
        double w = gc.getCanvas().getWidth();
        double h = gc.getCanvas().getHeight();
        gc.clearRect(0, 0, w, h);

        if (!isTrajectoryRecording) return;

        // モード2のスケール情報など、モード2特有のテキストを描画する
        gc.setFill(Color.BLACK);
        gc.setFont(Font.font("Arial", 14));

        // グリッドの縮尺ラベル
        double gridStepMeters = 1.0/100; // 1cm
        String scaleText = String.format("グリッド幅: %.0f cm", gridStepMeters * 100);

        // 縮尺ラベルの描画位置は調整が必要
        gc.fillText(scaleText, w - 120, 30);

    }

    /*************************************************************************************************************/
    /************************* アプリ終了処理 ***************************************/
    /*************************************************************************************************************/
    @FXML
    private void onExitButtonClick() {
        // BLE接続を切断
        if (bluetoothService.isConnected()) {
            bluetoothService.disconnect();
        }
        // NTRIP接続を切断
        if (ntripClient.isConnected()) {
            ntripClient.disconnect();
        }
        // ロギング中の場合は停止
        if (bluetoothService.isLogging()) {
            bluetoothService.stopLogging();
        }
        // HTTPサーバを停止
        SimpleHttpServer.stop();
        // アプリケーションを終了
        Platform.exit();
        // Ends the JVM after the JavaFX exit request, so remaining background threads cannot keep
        // the process alive.
        System.exit(0);
    }

    /**
     * Computes the corrected position and heights for a raw latitude, longitude and ellipsoid
     * height. Step one interpolates the semi* table corrections over a cell of 150 by 225
     * arc-seconds and subtracts them, giving bhdd, lldd and JGD2011H. Step two interpolates the
     * geoid table over a 60 by 90 arc-second cell at the corrected position and subtracts geoidval
     * from JGD2011H. All results go to the static fields.
     */
    public void onMessageReceived(double currentLatitude, double currentLongitude, double currentEllipsoidHeight, int selectedKei) {
        String bhmc1syu, bhmc2syu, bhmc3syu, bhmc4syu;
        String gbmc1syu, gbmc2syu, gbmc3syu, gbmc4syu;
        double bhb1, bhb2, bhb3, bhb4;
        double lbb1, lbb2, lbb3, lbb4;
        double dg1, dg2, dg3, dg4;
        double alpha, beta;
        int f1 = 0, f2 = 0;
        int f3 = 0, f4 = 0;
        int initPara = 0;
        Integer hindex = 0;
        String kei_no = "" + selectedKei;
        if (kei_no == "0")
            kei_no = "2";
        String bhdm = "";
        String lldm = "";
        GeoidMeshcode gms = new GeoidMeshcode();
        Meshcode ms = new Meshcode(); // Meshcodeクラスを使用
        BL2XY bl2 = new BL2XY();
        if (initPara == 0) {
            // 秒単位でメッシュ位置を計算する
            double bhbyo, llbyo, eheight;
            // Working in arc-seconds keeps the cell arithmetic simple: 35.5 degrees is 127,800
            // seconds.
            bhbyo = currentLatitude * 3600;
            llbyo = currentLongitude * 3600;
            eheight = currentEllipsoidHeight;
            ms.mesh(bhbyo / 3600., llbyo / 3600.);
            // Cell corners: 1 south-west, 2 south-east, 3 north-east and 4 north-west, each one
            // second inside the cell when its mesh code is built.
            bhb1 = Math.floor(bhbyo / 150.0) * 150.0 + 1.0;
            lbb1 = Math.floor(llbyo / 225.0) * 225.0 + 1.0;
            ms.mesh(bhb1 / 3600., lbb1 / 3600.);
            bhmc1syu = ms.code;
            bhb2 = bhb1;
            lbb2 = lbb1 + 225.0;
            ms.mesh(bhb2 / 3600., lbb2 / 3600.);
            bhmc2syu = ms.code;
            bhb3 = bhb1 + 150.0;
            lbb3 = lbb2;
            ms.mesh(bhb3 / 3600., lbb3 / 3600.);
            bhmc3syu = ms.code;
            bhb4 = bhb3;
            lbb4 = lbb1;
            ms.mesh(bhb4 / 3600., lbb4 / 3600.);
            bhmc4syu = ms.code;
            // 4隅のメッシュコードのインデックスを検索する
            f1 = 0;
            f2 = 0;
            f3 = 0;
            f4 = 0;
            int mcount = 0;
            int mall = 0; // 見つかった数
            // Scans the code table once for all four corners and stops after four matches; each
            // matched index selects that corner's table values. If fewer than four are found, the
            // corrected values fall back to 0.
            for (String mesh : ParameterManager.semimcode) {
                if (mesh.equals(bhmc1syu)) {
                    f1 = mcount;
                    mall++;
                }
                if (mesh.equals(bhmc2syu)) {
                    f2 = mcount;
                    mall++;
                }
                if (mesh.equals(bhmc3syu)) {
                    f3 = mcount;
                    mall++;
                }
                if (mesh.equals(bhmc4syu)) {
                    f4 = mcount;
                    mall++;
                }
                if (mall == 4)
                    break;
                mcount++;
            }
            mcount = 0;
            if (mall == 4) {
                double dB1 = ParameterManager.semiB[f1];
                double dL1 = ParameterManager.semiL[f1];
                double dH1 = ParameterManager.semiH[f1];
                double dB2 = ParameterManager.semiB[f2];
                double dL2 = ParameterManager.semiL[f2];
                double dH2 = ParameterManager.semiH[f2];
                double dB3 = ParameterManager.semiB[f3];
                double dL3 = ParameterManager.semiL[f3];
                double dH3 = ParameterManager.semiH[f3];
                double dB4 = ParameterManager.semiB[f4];
                double dL4 = ParameterManager.semiL[f4];
                double dH4 = ParameterManager.semiH[f4];
                // Bilinear weights: alpha is the fraction of the cell height and beta the fraction
                // of its width, both measured from corner 1; at alpha = beta = 0.5, each corner
                // contributes a quarter.
                alpha = (bhbyo - bhb1) / (bhb4 - bhb1);
                beta = (llbyo - lbb1) / (lbb2 - lbb1);
                dB = (1.0 - beta) * (1.0 - alpha) * dB1
                        + beta * (1.0 - alpha) * dB2
                        + beta * alpha * dB3
                        + (1.0 - beta) * alpha * dB4;
                dL = (1.0 - beta) * (1.0 - alpha) * dL1
                        + beta * (1.0 - alpha) * dL2
                        + beta * alpha * dL3
                        + (1.0 - beta) * alpha * dL4;
                dH = (1.0 - beta) * (1.0 - alpha) * dH1
                        + beta * (1.0 - alpha) * dH2
                        + beta * alpha * dH3
                        + (1.0 - beta) * alpha * dH4;
                ///////////////////////////////
                if (kon2gen == 0) {
                    // With the checkbox off (kon2gen 0) the corrections are zeroed, so the raw
                    // latitude and longitude pass through unchanged.
                    dB = 0.0;
                    dL = 0.0;
                    dH = 0.0;
                }
                //////////////////////////////
                bhdd = (bhbyo - dB) / 3600.0;
                lldd = (llbyo - dL) / 3600.0;
                // JGD2011H already has the antenna height and dH removed here; the geoid height is
                // subtracted below.
                JGD2011H = eheight - antennaHeight - dH;
            } else {
                bhdd = 0.0;
                lldd = 0.0;
                JGD2011H = 0.0;
            }
            /*************************** ジオイド高の補間 *********************************/
            bhbyo = bhdd * 3600.;
            llbyo = lldd * 3600.;
            // The geoid grid has 60 by 90 arc-second cells, and its mesh codes are built from
            // seconds directly, without the one-second shift.
            bhb1 = Math.floor(bhbyo / 60.0) * 60.0;
            lbb1 = Math.floor(llbyo / 90.0) * 90.0;
            gms.mesh(bhb1, lbb1);
            gbmc1syu = gms.code;
            bhb2 = bhb1;
            lbb2 = lbb1 + 90.0;
            gms.mesh(bhb2, lbb2);
            gbmc2syu = gms.code;
            bhb3 = bhb1 + 60.0;
            lbb3 = lbb2;
            gms.mesh(bhb3, lbb3);
            gbmc3syu = gms.code;
            bhb4 = bhb3;
            lbb4 = lbb1;
            gms.mesh(bhb4, lbb4);
            gbmc4syu = gms.code;
            // 4隅のメッシュコードのインデックスを検索する
            f1 = 0;
            f2 = 0;
            f3 = 0;
            f4 = 0;
            mcount = 0;
            mall = 0; // 見つかった数
            for (String mesh : ParameterManager.geoidmcode) {
                if (mesh.equals(gbmc1syu)) {
                    f1 = mcount;
                    mall++;
                }
                if (mesh.equals(gbmc2syu)) {
                    f2 = mcount;
                    mall++;
                }
                if (mesh.equals(gbmc3syu)) {
                    f3 = mcount;
                    mall++;
                }
                if (mesh.equals(gbmc4syu)) {
                    f4 = mcount;
                    mall++;
                }
                if (mall == 4)
                    break;
                mcount++;
            }
            mcount = 0;
            // If a geoid corner is missing, JGD2011H becomes 0 while geoidval keeps its previous
            // value.
            if (mall == 4) {
                dg1 = ParameterManager.geoidh[f1];
                dg2 = ParameterManager.geoidh[f2];
                dg3 = ParameterManager.geoidh[f3];
                dg4 = ParameterManager.geoidh[f4];
                alpha = (bhbyo - bhb1) / (bhb4 - bhb1);
                beta = (llbyo - lbb1) / (lbb2 - lbb1);
                geoidval = (1.0 - beta) * (1.0 - alpha) * dg1
                        + beta * (1.0 - alpha) * dg2
                        + beta * alpha * dg3
                        + (1.0 - beta) * alpha * dg4;
                JGD2011H = JGD2011H - geoidval;
            } else {
                JGD2011H = 0.0;
            }
        }
    }

    /**
     * GSAセンテンスを解析し、DOP値と使用衛星を更新する
     */
    private void parseGsaSentence(String gsaSentence) {
        // Reads PDOP, HDOP and VDOP from fields 15 to 17 and the used PRNs from fields 3 to 14.
        // split without a limit drops empty trailing fields, so short sentences give fewer parts,
        // and any exception ends the parse silently.
        try {
            // GSA サンプル: $GPGSA,A,3,24,02,05,28,...,1.45,0.89,1.13*06
            // $GNGSA,A,3,09,17,07,,,,,,,,,...
            String[] parts = gsaSentence.split(",");
            if (parts.length < 15)
                return;

            // --- DOP値の読取り（15=PDOP, 16=HDOP, 17=VDOP）---
            if (parts.length >= 17) {
                String pdop = parts[15];
                String hdop = parts[16];
                // *の後ろは除去
                String vdop = parts[17].split("\\*")[0];

                // ★★★ ダッシュボード品質指標の更新 ★★★
                // 現在の値を取得
                String fixStatus = currentFixQualityDisplayLabel.getText();
                // While the RMS label still shows "N/A" or is empty, parsing throws and only the
                // dashboard quality waits for an RMS value; the DOP labels below still update.
                try {
                    double hRms = Double.parseDouble(horizontalRmsLabel.getText());
                    @SuppressWarnings("unused")
                    double vRms = Double.parseDouble(verticalRmsLabel.getText());

                    // DOP値は数値に変換して送信
                    double pdopVal = Double.parseDouble(pdop);
                    double hdopVal = Double.parseDouble(hdop);
                    double vdopVal = Double.parseDouble(vdop);

                    updateDashboardQuality(fixStatus, hdopVal, vdopVal, hRms);
                } catch (NumberFormatException e) {
                    // RMS (or a DOP field) not yet a number: the dashboard quality is left as it is
                }

                // An empty DOP field leaves the DOP labels as they are.
                if (!pdop.isEmpty() && !hdop.isEmpty() && !vdop.isEmpty()) {
                    // staticPdopクラス変数を更新
                    staticPdop = pdop;
                    // UIラベルを更新
                    try {
                        double pdopValue = Double.parseDouble(pdop);
                        double hdopValue = Double.parseDouble(hdop);
                        double vdopValue = Double.parseDouble(vdop);

                        // DOP表示の更新
                        updateDopValues(pdopValue, hdopValue, vdopValue);

                        // 既存のラベル更新（メインウィンドウの表示用）
                        Platform.runLater(() -> {
                            if (pdopLabel != null) {
                                pdopLabel.setText(String.format("%.2f", pdopValue));
                            }
                            if (hdopLabel != null) {
                                hdopLabel.setText(String.format("%.2f", hdopValue));
                            }
                            if (vdopLabel != null) {
                                vdopLabel.setText(String.format("%.2f", vdopValue));
                            }
                        });
                    } catch (NumberFormatException e) {
                        // 数値変換エラーを出力
                        System.err.println("DEBUG GSA: DOP値の数値変換エラー: " + e.getMessage());
                    }
                }
            }

            // SkyPlotControllerが設定されていない場合はここで終了
            if (skyPlotController == null)
                return;

            // --- Used Satellites の PRN（3..14に入っている）抽出 ---
            Set<String> usedSatellites = new HashSet<>();

            // システムプレフィックスを取得
            String prefix;
            String system;

            // $GN で始まるGSAセンテンスの場合
            if (parts[0].startsWith("$GN")) {
                // 最後のフィールドからシステムIDを取得
                String lastField = parts[parts.length - 1];
                // For combined GN sentences, the system id is the last field before the checksum:
                // 1 to 5 map to GPS, GLONASS, Galileo, BeiDou and QZSS, and any other id ends the
                // parse.
                String systemId = lastField.split("\\*")[0]; // システムIDを取得

                switch (systemId) {
                    case "1" -> {
                        system = "GPS";
                        prefix = "GP";
                    }
                    case "2" -> {
                        system = "GLONASS";
                        prefix = "GL";
                    }
                    case "3" -> {
                        system = "Galileo";
                        prefix = "GA";
                    }
                    case "4" -> {
                        system = "BeiDou";
                        prefix = "GB";
                    }
                    case "5" -> {
                        system = "QZSS";
                        prefix = "QZ";
                    }
                    default -> {
                        return; // サポートしていないシステム
                    }
                }
            } else {
                // 通常のGPS, GLONASS等のGSAセンテンス
                system = getSatelliteSystem(parts[0]);
                prefix = getSystemPrefix(system);
            }

            // 3から14の間のPRNを確認
            for (int i = 3; i <= 14; i++) {
                // The last three fields hold DOP values or the system id, so PRN reading stops
                // before them.
                if (i >= parts.length - 3)
                    break; // 最後の3つのフィールドを除外

                String prnStr = parts[i];
                if (!prnStr.isEmpty()) {
                    try {
                        int prn = Integer.parseInt(prnStr);
                        // PRNを直接使用（オフセットなし）
                        String satId = String.format("%s%02d", prefix, prn);
                        usedSatellites.add(satId);
                    } catch (NumberFormatException e) {
                        continue;
                    }
                }
            }

            // 使用衛星を更新
            if (!usedSatellites.isEmpty()) {
                skyPlotController.updateUsedSatellites(usedSatellites);
            }

        } catch (Exception e) {
            // 解析エラーは無視
        }
    }

    /**
     * 位置の精度（RMS）を計算・更新
     */
    private void updatePositionAccuracy(double x, double y, double h) {
        // サンプルを追加
        recentSamples.offer(new PositionSample(x, y, h));

        // 最新10個のサンプルのみ保持
        if (recentSamples.size() > MAX_SAMPLES) {
            // Keeps the ten newest samples; an RMS needs at least three.
            recentSamples.poll();
        }

        // 最低3個のサンプルが必要
        if (recentSamples.size() >= 3) {
            calculateAndDisplayRms();
        }
    }

    /**
     * RMS計算と表示更新
     */
    private void calculateAndDisplayRms() {
        // Population standard deviation about the mean of the window, with horizontal RMS
        // combining X and Y. For X values 0, 0.02 and 0.04 with constant Y, the squared deviations
        // sum to 0.0008; divided by 3 and square-rooted, that gives about 0.0163 m.
        if (recentSamples.isEmpty())
            return;

        // 重心を計算
        double avgX = 0, avgY = 0, avgH = 0;
        for (PositionSample sample : recentSamples) {
            avgX += sample.x;
            avgY += sample.y;
            avgH += sample.h;
        }
        int n = recentSamples.size();
        avgX /= n;
        avgY /= n;
        avgH /= n;

        // 分散を計算
        double sumSqX = 0, sumSqY = 0, sumSqH = 0;
        for (PositionSample sample : recentSamples) {
            double dx = sample.x - avgX;
            double dy = sample.y - avgY;
            double dh = sample.h - avgH;
            sumSqX += dx * dx;
            sumSqY += dy * dy;
            sumSqH += dh * dh;
        }

        // RMS (標準偏差) を計算
        double horizontalRms = Math.sqrt((sumSqX + sumSqY) / n);
        double verticalRms = Math.sqrt(sumSqH / n);

        // GUI更新（JavaFXアプリケーションスレッドで実行）
        Platform.runLater(() -> {
            horizontalRmsLabel.setText(String.format("%.4f", horizontalRms));
            verticalRmsLabel.setText(String.format("%.4f", verticalRms));

            // 色分けで精度レベルを表示
            updateRmsColorCoding(horizontalRms, verticalRms);
        });
    }

    /**
     * RMS値に応じて色分け表示
     */
    private void updateRmsColorCoding(double hRms, double vRms) {
        // 水平精度の色分け
        if (hRms <= 0.02) {
            // Horizontal thresholds: up to 2 cm is green, up to 5 cm orange, above that red; the
            // vertical thresholds are 3 cm and 8 cm.
            horizontalRmsLabel.setStyle("-fx-text-fill: green; -fx-font-weight: bold;");
        } else if (hRms <= 0.05) {
            horizontalRmsLabel.setStyle("-fx-text-fill: orange; -fx-font-weight: bold;");
        } else {
            horizontalRmsLabel.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
        }

        // 垂直精度の色分け
        if (vRms <= 0.03) {
            verticalRmsLabel.setStyle("-fx-text-fill: green; -fx-font-weight: bold;");
        } else if (vRms <= 0.08) {
            verticalRmsLabel.setStyle("-fx-text-fill: orange; -fx-font-weight: bold;");
        } else {
            verticalRmsLabel.setStyle("-fx-text-fill: red; -fx-font-weight: bold;");
        }
    }

    /**
     * Sky Plotウィンドウを開く
     */
    @FXML
    private void onShowSkyPlotButtonClick() {
        // すでに開いている場合は前面に
        if (skyPlotStage != null && skyPlotStage.isShowing()) {
            // A second click only brings the existing window forward.
            skyPlotStage.toFront();
            return;
        }

        try {
            // FXMLLoaderを使用してFXMLを明示的にロード
            FXMLLoader loader = new FXMLLoader(getClass().getResource("skyplot-window.fxml"));
            VBox root = loader.load();
            // The two controllers reference each other; parseGsvSentence and parseGsaSentence send
            // satellite data to skyPlotController while it is set.
            skyPlotController = loader.getController();
            skyPlotController.setMainController(this); // 相互参照を設定

            // 新しいウィンドウを作成
            skyPlotStage = new Stage();
            skyPlotStage.setTitle("Sky Plot");

            // Sceneを作成
            Scene scene = new Scene(root);
            scene.getStylesheets().add(getClass().getResource("styles.css").toExternalForm());

            // ウィンドウの背景色を明示的に設定
            root.setStyle("-fx-background-color: white;");

            // ラベルのスタイルを強制的に設定
            Platform.runLater(() -> {
                // Runs after the first layout, so the lookup finds the nodes created from the
                // FXML.
                root.lookupAll(".label").forEach(node -> {
                    if (node instanceof Label) {
                        node.setStyle("-fx-text-fill: black; -fx-font-weight: bold; -fx-font-size: 13px;");
                    }
                });

                // テキストのスタイルも設定
                root.lookupAll(".text").forEach(node -> {
                    if (node instanceof Text) {
                        node.setStyle("-fx-fill: black; -fx-font-weight: bold;");
                    }
                });
            });

            skyPlotStage.setScene(scene);

            // ウィンドウのサイズを設定
            skyPlotStage.setResizable(true);
            skyPlotStage.setMinWidth(800);
            skyPlotStage.setMinHeight(900);

            // ウィンドウを閉じたときの処理
            skyPlotStage.setOnCloseRequest(event -> {
                // SkyPlotControllerのクリーンアップ
                if (skyPlotController != null) {
                    // Closing clears both fields, so the GSA parser stops sending used satellites
                    // and the next click builds a fresh window.
                    skyPlotController.cleanup();
                }
                skyPlotStage = null;
                skyPlotController = null;
            });

            skyPlotStage.show();

        } catch (IOException e) {
            e.printStackTrace();
            showAlert(Alert.AlertType.ERROR, "エラー", "Sky Plotウィンドウの表示に失敗しました。\n" + e.getMessage());
        }
    }

    /**
     * 精度データをリセットする
     */
    private void resetAccuracyData() {
        // Clears the RMS window and resets the five accuracy labels.
        recentSamples.clear();
        Platform.runLater(() -> {
            pdopLabel.setText("N/A");
            hdopLabel.setText("N/A");
            vdopLabel.setText("N/A");
            horizontalRmsLabel.setText("N/A");
            verticalRmsLabel.setText("N/A");
        });
    }

    @FXML
    protected void onDownloadParametersButtonClick() {
        // 現在のステージを取得
        Stage stage = (Stage) connectButton.getScene().getWindow();

        // ParameterDownloaderのインスタンスを作成
        ParameterDownloader downloader = new ParameterDownloader();

        // 手動ダウンロードを実行
        downloader.manualDownload(stage, () -> {
            // ダウンロード完了後の処理
            try {
                // Runs after the download finishes; reloading makes onMessageReceived use the new
                // tables from the next position on.
                ParameterManager.loadParameters();
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("再読み込み完了");
                    alert.setHeaderText("パラメータファイルを再読み込みしました");
                    alert.setContentText("geoid.txt と semidyna.txt を正常に読み込みました。");
                    alert.showAndWait();
                });
            } catch (Exception e) {
                e.printStackTrace();
                Platform.runLater(() -> {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("エラー");
                    alert.setHeaderText("パラメータファイルの読み込みに失敗しました");
                    alert.setContentText(e.getMessage());
                    alert.showAndWait();
                });
            }
        });
    }

    // 通常の情報メッセージ用
    private void showInfo(String message) {
        // Blocking dialogs that must be called on the JavaFX thread.
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("情報");
        alert.setHeaderText(null); // ヘッダーを非表示にしてダイアログを簡潔に
        alert.setContentText(message);
        alert.showAndWait();
    }

    // 警告メッセージ用
    private void showWarning(String message) {
        Alert alert = new Alert(Alert.AlertType.WARNING);
        alert.setTitle("警告");
        alert.setHeaderText(null); // ヘッダーを非表示にしてダイアログを簡潔に
        alert.setContentText(message);
        alert.showAndWait();
    }

    // エラーメッセージ用
    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("エラー");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

}
