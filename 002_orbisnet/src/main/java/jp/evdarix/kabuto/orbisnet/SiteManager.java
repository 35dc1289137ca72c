package jp.evdarix.kabuto.orbisnet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * SiteManager - 3ヶ所の測定現場のデータ保存先を管理するクラス
 *
 * ・保存先パス: [MlrtkController.DOCUMENTS_FOLDER]/[現場名]/
 * ・初回起動時に自動的に3つのサブフォルダを作成
 * ・ファイル一覧取得、削除などの便利メソッドを提供
 *
 * 使用例:
 * SiteManager siteManager = new SiteManager();
 * Path site1Folder = siteManager.getSiteFolder("NO.1");
 * List<Path> files = siteManager.getFilesInSite("NO.1");
 */
public class SiteManager {

    private final Path baseDirectory;
    /**
     * The same array is returned by getAllSiteNames, so callers that change it change this class.
     */
    private static final String[] SITE_NAMES = {"NO.1", "NO.2", "NO.3"};

    /**
     * コンストラクタ<br>
     * ・MlrtkControllerで定義されたDocumentsフォルダのパスを直接使用<br>
     * ・初回起動時に3つの現場フォルダを作成<br>
     */
    public SiteManager() throws IOException {
        // Depends on MlrtkController.DOCUMENTS_FOLDER already being set when this is constructed.
        this.baseDirectory = Paths.get(MlrtkController.DOCUMENTS_FOLDER);

        // ベースフォルダが存在しなければ作成
        if (!Files.exists(baseDirectory)) {
            Files.createDirectories(baseDirectory);
        }

        // 3つの現場フォルダを初期化
        initializeSiteFolders();
    }

    /**
     * 3つの現場フォルダを初期化<br>
     * ・NO.1, NO.2, NO.3フォルダが無ければ作成<br>
     * ・既にあれば何もしない<br>
     *
     * @throws IOException フォルダ作成時のエラー
     */
    private void initializeSiteFolders() throws IOException {
        for (String siteName : SITE_NAMES) {
            Path siteFolder = baseDirectory.resolve(siteName);
            if (!Files.exists(siteFolder)) {
                Files.createDirectories(siteFolder);
            }
        }
    }

    /**
     * 指定された現場のフォルダパスを取得<br>
     *
     * @param siteName 現場名 ("NO.1", "NO.2", "NO.3")
     * @return 現場フォルダのPath
     */
    public Path getSiteFolder(String siteName) {
        // The name is not checked against SITE_NAMES, so any name, including "..", resolves under
        // the base.
        return baseDirectory.resolve(siteName);
    }

    /**
     * ベースディレクトリのパスを取得<br>
     *
     * @return ベースディレクトリのPath
     */
    public Path getBaseDirectory() {
        return baseDirectory;
    }

    /**
     * 指定された現場内の.ubxファイルを取得<br>
     * ・更新日時の新しい順にソート<br>
     *
     * @param siteName 現場名
     * @return ファイルのPathリスト
     * @throws IOException ファイル取得時のエラー
     */
    public List<Path> getFilesInSite(String siteName) throws IOException {
        Path siteFolder = getSiteFolder(siteName);

        if (!Files.exists(siteFolder)) {
            return new ArrayList<>();
        }

        // Files.list's stream is closed after the listing. The extension match ignores case.
        try (Stream<Path> files = Files.list(siteFolder)) {
            return files
                .filter(path -> path.toString().toLowerCase().endsWith(".ubx"))
                .sorted((p1, p2) -> {
                    try {
                        // Swapping p2 and p1 sorts newest first; a timestamp read error counts as
                        // equal.
                        return Files.getLastModifiedTime(p2).compareTo(Files.getLastModifiedTime(p1));
                    } catch (IOException e) {
                        return 0;
                    }
                })
                .collect(Collectors.toList());
        }
    }

    /**
     * 全現場名のリストを取得<br>
     *
     * @return ["NO.1", "NO.2", "NO.3"]
     */
    public String[] getAllSiteNames() {
        return SITE_NAMES;
    }

    /**
     * 指定現場のファイル数を取得<br>
     *
     * @param siteName 現場名
     * @return ファイル数
     * @throws IOException ファイル取得時のエラー
     */
    public int getFileCount(String siteName) throws IOException {
        return getFilesInSite(siteName).size();
    }

    /**
     * ファイルを削除<br>
     *
     * @param siteName 現場名
     * @param fileName ファイル名
     * @throws IOException ファイル削除時のエラー
     */
    public void deleteFile(String siteName, String fileName) throws IOException {
        // fileName is resolved as given and is not checked by isValidFileName.
        Path filePath = getSiteFolder(siteName).resolve(fileName);
        if (Files.exists(filePath)) {
            Files.delete(filePath);
        }
    }

    /**
     * 現場内の全ファイルを削除<br>
     *
     * @param siteName 現場名
     * @throws IOException ファイル削除時のエラー
     */
    public void clearSite(String siteName) throws IOException {
        List<Path> files = getFilesInSite(siteName);
        for (Path file : files) {
            // Only .ubx files are deleted; other files in the folder remain.
            Files.delete(file);
        }
    }

    /**
     * ファイル存在確認<br>
     *
     * @param siteName 現場名
     * @param fileName ファイル名
     * @return ファイルが存在すればtrue
     */
    public boolean fileExists(String siteName, String fileName) {
        Path filePath = getSiteFolder(siteName).resolve(fileName);
        return Files.exists(filePath);
    }

    /**
     * ファイル名の妥当性チェック<br>
     * ・禁止文字のチェック<br>
     *
     * @param fileName ファイル名
     * @return 妥当な場合true
     */
    public boolean isValidFileName(String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return false;
        }
        // Windows ファイル名に使用できない文字をチェック
        String invalidChars = "[\\\\/:*?\"<>|]";
        // Only characters are checked; reserved names such as CON, and trailing dots or spaces,
        // pass.
        return !fileName.matches(".*" + invalidChars + ".*");
    }
}
