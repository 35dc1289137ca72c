/*
 * Loads two space-separated parameter tables, geoid.txt and semidyna.txt, from the
 * ParameterDownloader data directory into public static arrays that other code reads after
 * loadParameters has run. In each line the first token becomes a code string and the following
 * tokens become doubles, so index i of geoidmcode pairs with geoidh[i], and index i of semimcode
 * pairs with semiB[i], semiL[i] and semiH[i]. A missing file, an I/O failure or a non-numeric
 * value shows a JavaFX error dialog through showErrorAndExit and ends the JVM, so each pair of
 * arrays is assigned only after its whole file was read.
 */
package jp.evdarix.kabuto.orbisnet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * 測量パラメータの読み込みを一元管理するクラス
 */
public class ParameterManager {

    /**
     * ParameterDownloader saves geoid.txt and semidyna.txt here, and loadParameters reads them from here.
     */
    private static final String APP_DATA_DIR = ParameterDownloader.getDataDirectory();
    /**
     * Both paths are fixed once, when the class initializes, from the directory
     * ParameterDownloader reports at that moment.
     */
    private static final String GEOID_FILE = APP_DATA_DIR + File.separator + "geoid.txt";
    private static final String SEMIDYNA_FILE = APP_DATA_DIR + File.separator + "semidyna.txt";

    // ジオイド関連
    public static String[] geoidmcode;
    /**
     * Stays null until loadParameters runs, then holds one entry per accepted geoid line, in file
     * order.
     */
    public static double[] geoidh;

    // セミダイナ座標関連
    public static String[] semimcode;
    /**
     * Each of these holds one entry per accepted semidyna line, in file order, at the same index
     * as its code.
     */
    public static double[] semiB, semiL, semiH;

    /**
     * 起動時に一度だけ呼び出し、パラメータファイルを読み込む
     */
    public static void loadParameters() {

        // パラメータファイルは ParameterDownloader の保存先から読み込む
        File geoidFile = new File(GEOID_FILE);
        File semidynaFile = new File(SEMIDYNA_FILE);

        // =========================================================
        // 1. geoid.txt の読み込み
        // =========================================================
        if (!geoidFile.exists()) {
            // エラー表示と終了
            showErrorAndExit("パラメータファイルが見つかりません。",
                    "ファイル: " + geoidFile.getAbsolutePath() + "\nプログラムを終了します。");
        }

        // Values go into lists first because the number of valid lines is known only after the
        // whole file is read.
        List<String> tempGeoidMcode = new ArrayList<>();
        List<Double> tempGeoidH = new ArrayList<>();
        int geoidLineCount = 0;

        // try-with-resources を使用してファイルを安全に開閉
        // ファイルは UTF-8 で読み込む
        try (BufferedReader reader = new BufferedReader(new FileReader(geoidFile, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank or space-only lines are skipped silently, without the warning that short
                // lines get.
                if (line.trim().isEmpty()) continue;

                // Only runs of spaces separate tokens: a tab is not a separator, and a line that
                // begins with a space yields an empty first token, which becomes the code.
                String[] parts = line.split("[ ]+");
                // Tokens after the second are ignored; a line with a single token is reported on
                // stderr and skipped rather than stopping the load.
                if (parts.length >= 2) {
                    tempGeoidMcode.add(parts[0]);
                    // A NumberFormatException leaves the loop and is handled below by ending the
                    // program, so one bad number rejects the whole file.
                    tempGeoidH.add(Double.parseDouble(parts[1]));
                    geoidLineCount++;
                } else {
                    System.err.println("WARNING (ParameterManager): geoid.txtの不正な行をスキップしました: " + line);
                }
            }
        } catch (IOException e) {
            // エラーダイアログ（OKボタン付き）を表示し、アプリケーションを終了
            showErrorAndExit("geoid.txt の読み込みエラー",
                    "ファイル: " + geoidFile.getAbsolutePath() +
                            "\nエラー: " + e.getMessage() +
                            "\nプログラムを終了します。");
        } catch (NumberFormatException e) {
            // エラーダイアログ（OKボタン付き）を表示し、アプリケーションを終了
            showErrorAndExit("geoid.txt の数値変換エラー",
                    "ファイル: " + geoidFile.getAbsolutePath() +
                            "\n数値形式が不正な行があります: " + e.getMessage() +
                            "\nプログラムを終了します。");
        }

        // Listを配列に変換
        geoidmcode = tempGeoidMcode.toArray(new String[0]);
        geoidh = new double[tempGeoidH.size()];
        for(int i=0; i<tempGeoidH.size(); i++) {
            geoidh[i] = tempGeoidH.get(i);
        }

        // =========================================================
        // 2. semidyna.txt の読み込み
        // =========================================================
        if (!semidynaFile.exists()) {
            // エラー表示と終了
            showErrorAndExit("パラメータファイルが見つかりません。",
                    "ファイル: " + semidynaFile.getAbsolutePath() + "\nプログラムを終了します。");
        }

        List<String> tempSemiMcode = new ArrayList<>();
        List<Double> tempSemiB = new ArrayList<>();
        List<Double> tempSemiL = new ArrayList<>();
        List<Double> tempSemiH = new ArrayList<>();
        int semiLineCount = 0;

        // try-with-resources を使用してファイルを安全に開閉
        // ファイルは UTF-8 で読み込む
        try (BufferedReader reader = new BufferedReader(new FileReader(semidynaFile, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty()) continue;

                String[] parts = line.split("[ ]+");
                // Needs a code and then three numbers, which go in column order to semiB, semiL
                // and semiH; shorter lines are logged and skipped.
                if (parts.length >= 4) {
                    tempSemiMcode.add(parts[0]);
                    tempSemiB.add(Double.parseDouble(parts[1]));
                    tempSemiL.add(Double.parseDouble(parts[2]));
                    tempSemiH.add(Double.parseDouble(parts[3]));
                    semiLineCount++;
                } else {
                    System.err.println("WARNING (ParameterManager): semidyna.txtの不正な行をスキップしました: " + line);
                }
            }
        } catch (IOException e) {
            // エラー表示と終了
            showErrorAndExit("semidyna.txt の読み込みエラー",
                    "ファイル: " + semidynaFile.getAbsolutePath() +
                            "\nエラー: " + e.getMessage() +
                            "\nプログラムを終了します。");
        } catch (NumberFormatException e) {
            // エラー表示と終了
            showErrorAndExit("semidyna.txt の数値変換エラー",
                    "ファイル: " + semidynaFile.getAbsolutePath() +
                            "\n数値形式が不正な行があります: " + e.getMessage() +
                            "\nプログラムを終了します。");
        }

        // Listを配列に変換
        semimcode = tempSemiMcode.toArray(new String[0]);
        semiB = new double[tempSemiB.size()];
        for(int i=0; i<tempSemiB.size(); i++) semiB[i] = tempSemiB.get(i);
        semiL = new double[tempSemiL.size()];
        for(int i=0; i<tempSemiL.size(); i++) semiL[i] = tempSemiL.get(i);
        semiH = new double[tempSemiH.size()];
        for(int i=0; i<tempSemiH.size(); i++) semiH[i] = tempSemiH.get(i);

    }

    /**
     * JavaFXのAlertを使用してエラーを表示し、プログラムを終了する
     */
    private static void showErrorAndExit(String title, String message) {
        // JavaFXスレッドで表示し、呼び出し元はダイアログが閉じられるまで待つ
        FutureTask<Void> dialog = new FutureTask<>(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle(title);
            alert.setHeaderText(null); // ヘッダーテキストは不要
            alert.setContentText(message);

            // showAndWaitでユーザーの操作を待つ
            Optional<ButtonType> result = alert.showAndWait();

            // ユーザーがOKを押した場合の終了処理
            if (result.isPresent() && result.get() == ButtonType.OK) {
                // アプリケーションを終了
                Platform.exit();
                // Reached only when OK is chosen; a dialog closed another way returns normally,
                // and the System.exit after get() ends the JVM instead.
                System.exit(1);
            }
        }, null);
        // On the FX thread the task must run directly: queueing it with runLater and then blocking
        // in get() on that same thread would never let it run.
        if (Platform.isFxApplicationThread()) {
            dialog.run();
        } else {
            Platform.runLater(dialog);
        }
        try {
            // Blocks the caller until the dialog has closed; an interruption or failure is only
            // printed, and the exit below still follows, so control never returns to
            // loadParameters.
            dialog.get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }

        // ダイアログが閉じられた後にJVMを終了
        System.exit(1);
    }
}
