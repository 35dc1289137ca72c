package jp.evdarix.kabuto.orbisnet;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.prefs.Preferences;

import javafx.animation.AnimationTimer;
import javafx.animation.Timeline;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.text.Text;
import javafx.scene.web.WebEngine;
import javafx.stage.Stage;

public class MlrtkController implements Initializable {
    
    // 座標サンプルを時刻付きで保持するクラス
    private static class PositionSample {
        double x;
        double y;
        double h;
        long timestamp;
        
        public PositionSample(double x, double y, double h) {
            this.x = x;
            this.y = y;
            this.h = h;
            // The timestamp comes from the wall clock when the sample is constructed, not when the
            // receiver produced the fix. A system clock change therefore shifts the age of samples
            // already queued.
            this.timestamp = System.currentTimeMillis();
        }
    }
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
    private LicenseManager licenseManager;

    // 計測管理
    @FXML private TextField registrationNumberField;
    @FXML private TextField xCoordField;
    @FXML private TextField yCoordField;
    @FXML private TextField hCoordField;

    @FXML private Label measuredRegNoLabel;
    @FXML private Label measuredXLabel;
    @FXML private Label measuredYLabel;
    @FXML private Label measuredHLabel;
    @FXML private Label measuredCoordSystemLabel;
    @FXML private ComboBox<String> coordinateSystemComboBox; // 座標系選択コンボボックス
   
    
    // フィールド変数として
    private int nextPointNumber = 1;  // 次の測点番号
    private String prefix = "";        // プレフィックス（P、Pile など）
    @FXML private Label pdopLabel;
    @FXML private Label hdopLabel;
    @FXML private Label vdopLabel;
    @FXML private Button startLogButton;
    @FXML private Button stopLogButton;
    @FXML private Label logFilePathLabel;

    private ObservationLogger observationLogger;
    private double currentPdop = 0.0;
    private double currentHdop = 0.0;
    private double currentVdop = 0.0;
    
    // RTCM1005パーサーとの連携
    private RtcmMessageParser rtcmParser = new RtcmMessageParser();
    /**
     * This is null until a base station position has been received. Code that computes the base
     * distance must handle that case.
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
    private Stage skyPlotStage = null;
    private SkyPlotController skyPlotController = null;
    // 水平&垂直分析関連
    @FXML private Label horizontalRmsLabel;
    @FXML private Label verticalRmsLabel;
    
    // 直近の座標サンプル保持用
    private Queue<PositionSample> recentSamples = new LinkedList<>();
    /**
     * This is the number of recent samples kept for the spread figures. With 10 samples at one fix
     * per second, the window covers about 10 seconds of readings.
     */
    private static final int MAX_SAMPLES = 10;  // サンプリングバッファ数

    // staticインスタンス用
    private static MlrtkController instance;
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
     * The constructor overwrites the static instance. If the FXML is loaded more than once, the
     * last controller built wins, and earlier ones can no longer be reached through getInstance.
     */
    public MlrtkController() {
        instance = this;
    }
    
    /**
     * Returns null until the first controller has been constructed. Callers on other threads can
     * see a controller whose FXML fields have not been injected yet.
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
     * There are two output streams for UBX logging. A stream that is open must be closed before
     * its field is replaced; otherwise the file handle is left open.
     */
    private FileOutputStream ubxOutputStream;
    private boolean isUbxLogging = false;
    private SiteManager siteManager;
    /**
     * The starting site is "NO.1" until the user picks another one.
     */
    private String currentSite = "NO.1";
    private FileOutputStream currentUbxOutputStream;
    private Path currentUbxFilePath;
    
    // 衛星数保持用
    private int gpsCount = 0;
    private int glonassCount = 0;
    private int galileoCount = 0;
    private int qzssCount = 0;

    /**
     * These flags are final and false, so any branch that depends on them cannot be switched on at
     * runtime.
     */
    private final boolean mapMode = false;

    private final boolean isMapLoaded = false;
    
    // 別ウインドウの地図表示用フラグ
    private boolean isMapWindowOpen = false;
    
    // HTTPサーバー関連フィールド
    private SimpleHttpServer httpServer;
    /**
     * These are static final false constants, fixed for every instance.
     */
    private static final boolean isBrowserMode = false;
    private static final boolean isServerRunning = false;
    
    // 座標変換関連フィールド
    private double scaleX = 1.0;
    private double scaleY = 1.0;
    private double offsetX = 0.0;
    private double offsetY = 0.0;
    private double latestDisplayX = 0.0;
    private double latestDisplayY = 0.0;
    
   @FXML
   private WebEngine webEngine;

   // 地図連動用フィールド
    private double localDx = 0.0;
    private double localDy = 0.0;
    private double localDh = 0.0;

    // 計測強制の為仮の設定
    private static final double SCALE = 3.0;     // 地図のスケーリング係数（適宜調整）
    /**
     * These static conversion values are shared across all instances, and each new reading
     * overwrites them. A reader on another thread can see a mix of values from two different
     * readings.
     */
    public static double dB;    // B変換用フィールド
    public static double bhdd;  // Bh変換用フィールド
    public static double dL;    // L変換用フィールド
    public static double lldd;    // L変換用フィールド
    public static double dH;    // 楕円体高
    public static double geoidval;   //ジオイド高
    public static double JGD2011H;  //平均海面高
    public static int selectedKei;  //選択平面直角座標系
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
    private XY2BL xy2blConverter;
    
    // 現在の座標データ保存用
    private double currentLatitude = 0;
    private double currentLongitude = 0;
    private double currentEllipsoidHeight = 0;
    private int currentFixQuality = 0;
    
    // 座標変換用の基準点情報
    private double plotMinX, plotMaxX, plotMinY, plotMaxY;
    /**
     * These are fixed pixel sizes. The values are not read back from the pane, so resizing the
     * window does not change them.
     */
    private final double plotWidth = 800;     // プロットパネルの幅（ピクセル）
    private final double plotHeight = 600;// プロットパネルの高さ（ピクセル）

    // 画面描画関連の設定
    private Double centerLat = null;  // 地図の中心緯度
    private Double centerLon = null;  // 地図の中心経度
    private static final double PIXELS_PER_DEGREE = 1000000; // デフォルトのスケール

    private List<ReferencePoint> referencePoints = new ArrayList<>();
    private final List<Node> referencePointGraphics = new ArrayList<>();
    private final boolean mapViewVisible = true;
    private double currentX = 0.0;
    private double currentY = 0.0;
    private final double scale = 0.5;
  
    @FXML
    private GraphicsContext gc;
    
    // 軌跡表示用のGraphicsContext
    private GraphicsContext trajGc;  // ← 軌跡専用のキャンバス用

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
     * Changing either key string loses the value saved under the old key; nothing reads the old
     * entry anymore.
     */
    private static final String PREF_LAST_PORT  = "last_com_port";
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
    private AnimationTimer redrawTimer; // フレーム最適化用タイマー
    
    // データ保持
    private List<ReferencePoint> trajectoryPoints = new ArrayList<>();
    private List<Double> heightTrajectory = new ArrayList<>();
    private double trackingCenterH = 0.0;
    private boolean isTrajectoryRecording = false;
    private boolean isVerticalTracking = false;
    private AnimationTimer trajectoryTimer;
    private double trackingCenterX = 0.0;
    private double trackingCenterY = 0.0;
    /**
     * Scaling is saved here when fixed-point tracking starts, so it can be restored when tracking
     * ends.
     */
    private double savedScaleX = 1.0;        // 定点追尾モード開始時の保存スケーリング値   //　デフォルト値はここで
    private double savedScaleY = 1.0;        // 定点追尾モード開始時の保存スケーリング値()
    /**
     * At 5000, one unit of position change moves the view 5000 times further than at scale 1.0.
     * Small movements therefore stay visible while tracking.
     */
    private double trackingLocalScale = 5000.0;  // 追跡用の局所スケール（より大きく）
    private double initialHeight = 0.0;
    private double verticalScaleX = 20.0;      // X軸スケーリング（1ピクセルあたり0.05m）
    private double verticalOffsetX = 50.0;       // X軸オフセット
    private double verticalScaleY = 500.0;      // Y軸スケーリング
    private double verticalOffsetY = 50.0;
    private long startTime = 0;
    private DualLogger dualLogger;
    
    // UBXメッセージ処理用の変数
    private int ubxState = 0; // UBXステートマシン
    private int payloadLen = 0; // ペイロード長さ
    /**
     * The buffer is final and reused for every frame. It must be reset between frames rather than
     * replaced.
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
    
    private ObservableList<DataManagementController.FileItem> fileList;
    private String selectedSite = null;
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
     * Static fields initialise in the order they are written. This line must stay above the two
     * folder constants that use it; otherwise they would be built from null.
     */
    private static final String appDataDir = ParameterDownloader.getDataDirectory();
    /**
     * Built once, when the class loads. If the data directory were "D", this would be "D" +
     * separator + "Observations". Later changes to the directory do not reach this constant.
     */
    public static final String OBSERVATIONS_FOLDER = appDataDir + File.separator + "Observations";
    public static final String DOCUMENTS_FOLDER = appDataDir + File.separator + "Documents";

    /**
     * This flag works together with expectedLength and ubxStartTime. Reset all three together;
     * otherwise a stale length can be applied to the next frame.
     */
    private boolean inUbxMessage = false;
    /**
     * This is the whole frame length, not only the payload. It counts the header, the payload
     * length and the checksum bytes together.
     */
    private int expectedLength = 0;          // ヘッダ+ペイロード+チェックサム
    private long ubxStartTime = 0;           // タイムアウト追跡用
    /**
     * If a frame is still incomplete 1000 ms after it started, the UBX parsing state is reset.
     * This stops a lost byte from stalling the parser indefinitely.
     */
    private static final long UBX_TIMEOUT_MS = 1000; // 1秒以上なければリセット
    
 // 重複処理を防ぐための直前処理した文字列保持用
 private String lastProcessedSentence = "";
 private long lastProcessedTime = 0;

}
