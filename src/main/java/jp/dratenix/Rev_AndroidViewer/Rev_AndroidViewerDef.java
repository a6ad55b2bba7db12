/*
 * Holds compile-time settings that Rev_AndroidViewer reads once in onCreate and passes into the
 * data manager. They cover the startup book ID, zoom limits for spread and single-page display,
 * size thresholds for page image and text items, the page-list tap area height and the
 * expansion-file flag.
 */
package jp.dratenix.Rev_AndroidViewer;

/**
 * Each max/min zoom pair here spans 1.0 to 2.0, and every value, including the zero ones, is
 * passed on unchanged.
 */
public class Rev_AndroidViewerDef
{
    // ＠＠＠ユーザー定義ここから＠＠＠
    /** 開いておく本の ID を定義する */
    public static final String        kBookDataID                                  = "cc_tr200dw300tw_eng_only";

    /** ブック表示時のページ見開き表示時の最大拡大率 */
    public static final float         kBookViewSpreadPageMaxZoomScale              = 2.0F;
    /** ブック表示時のページ見開き表示時の最小拡大率 */
    public static final float         kBookViewSpreadPageMinZoomScale              = 1.0F;
    /** ブック表示時のページ単独表示時の最大拡大率 */
    public static final float         kBookViewSinglePageMaxZoomScale              = 2.0F;
    /** ブック表示時のページ単独表示時の最小拡大率 */
    public static final float         kBookViewSinglePageMinZoomScale              = 1.0F;

    /** ページ内の画像アイテムの一掃目安となる画像の幅 */
    public static final float         kPageItemViewIgnoreImageItemMaxWidth         = 100.0F;
    /** ページ内の画像アイテムの一掃目安となる画像の高さ */
    public static final float         kPageItemViewIgnoreImageItemMaxHeight        = 100.0F;
    /** ページ内のテキストアイテムの一掃目安となる文字列長 */
    public static final int           kPageItemViewIgnoreTextItemMaxLength         = 0;

    /** ページリスト (スライダ) のアイテムの上端から何ピクセル以内をタップしたかで見開き表示か単独表示か移動か決める */
    public static final float         kPageListTouchedAreaHeight                   = 0.0F;

    /** 拡張ファイル (obb) を利用するかの設定 */
    public static final boolean        kIsUseExpansionFile = false;
    // ＠＠＠ユーザー定義ここまで＠＠＠
}
