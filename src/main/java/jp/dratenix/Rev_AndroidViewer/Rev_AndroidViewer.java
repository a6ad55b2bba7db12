/*
 * Hosts the viewer as a single Android activity that connects the shared CPFDataManager singleton
 * to a CPFUIController. Startup reads saved preferences, pushes the constants from
 * Rev_AndroidViewerDef into the data manager, initializes it and loads the configured book before
 * the UI controller is created. Shutdown destroys the UI, saves book info and preferences, then
 * ends the process. In between, the BACK key and the options menu are routed to the UI controller
 * and to the data manager's bookmark calls.
 */
package jp.dratenix.Rev_AndroidViewer;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import jp.dratenix.RevViewerLib.control.CPFDataManager;
import jp.dratenix.RevViewerLib.control.CPFUIController;

public class Rev_AndroidViewer extends Activity
{
	/** メニュー用定数の定義 */
	private static final int MENUID_INDEX=2;
	/**
	 * These IDs, with MENUID_INDEX above, are used to add the items, to look them up in
	 * onPrepareOptionsMenu and to dispatch in onOptionsItemSelected, so they must stay distinct.
	 */
	private static final int MENUID_BOOKMARK=3;
	private static final int MENUID_BOOKMARK_SET=4;
	private static final int MENUID_SEARCH=5;
	
	// 内部変数群
	private CPFUIController mUIController=null;
	
	/** このアクティビティを作成する */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); // スーパークラスのメソッドを呼ぶ

        // タイトルバーを消す
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // データマネージャーからインスタンスを取得し、各値を設定する
        CPFDataManager dataManager = CPFDataManager.getInstance();
        // Preferences come from the activity's private store, the same store onDestroy writes back
        // to, so values round-trip between runs.
        dataManager.load(this.getPreferences(MODE_PRIVATE));
        dataManager.setSpreadPageMaxZoomScale(Rev_AndroidViewerDef.kBookViewSpreadPageMaxZoomScale);
        dataManager.setSpreadPageMinZoomScale(Rev_AndroidViewerDef.kBookViewSpreadPageMinZoomScale);
        dataManager.setSinglePageMaxZoomScale(Rev_AndroidViewerDef.kBookViewSinglePageMaxZoomScale);
        dataManager.setSinglePageMinZoomScale(Rev_AndroidViewerDef.kBookViewSinglePageMinZoomScale);
        dataManager.setIgnoredImageItemMaxWidth(Rev_AndroidViewerDef.kPageItemViewIgnoreImageItemMaxWidth);
        dataManager.setIgnoredImageItemMaxHeight(Rev_AndroidViewerDef.kPageItemViewIgnoreImageItemMaxHeight);
        dataManager.setIgnoredTextItemMaxLength(Rev_AndroidViewerDef.kPageItemViewIgnoreTextItemMaxLength);
        dataManager.setTouchedAreaHeight(Rev_AndroidViewerDef.kPageListTouchedAreaHeight);
        dataManager.mIsUseExpansionFile=Rev_AndroidViewerDef.kIsUseExpansionFile;
        // Every tuning value and the expansion-file flag is set before initialize(this) runs, and
        // the default book is loaded only after initialization.
        dataManager.initialize(this);

        // デフォルトで読み込む本を設定する
        dataManager.loadBookInfo(Rev_AndroidViewerDef.kBookDataID);

        // The controller is created last, after the book info is loaded; every later callback
        // dereferences it without a null check.
        mUIController = new CPFUIController(this);
        mUIController.create();
    }
    
    /** このアクティビティを破棄する */
    @Override
    public void onDestroy()
    {
        super.onDestroy(); // スーパークラスのメソッドを呼ぶ

        // 各種終了処理を行う
        mUIController.destroy();
        CPFDataManager dataManager = CPFDataManager.getInstance();
        dataManager.saveBookInfo();
        dataManager.save(this.getPreferences(MODE_PRIVATE));
        // Ends the whole process with status -1 once the UI is torn down and both saves have run,
        // so those steps must stay ahead of this call.
        System.exit(-1);
    }
	
	/** キーイベントをディスパッチする */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// Only a BACK press (ACTION_DOWN) is consumed here; its release and all other keys fall
		// through to the default dispatch.
		boolean handled = false;

		// BACK キーが押下された場合は、UI 上の表示切替を行う
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Closes only the topmost visible layer, checked in the order movie, index view,
				// search view, and asks to finish if none is open. For example, with both the
				// movie and the index view visible, one press hides just the movie.
				if (mUIController.isMovieVisible()) {
					mUIController.hideMovie();
					handled = true;
				} else if (mUIController.isIndexViewVisible()) {
					mUIController.showIndexView(false);
					handled = true;
				} else if (mUIController.isSearchViewVisible()) {
					mUIController.hideSearchView();
					handled = true;
				} else {
					mUIController.confirmToFinish();
					handled = true;
				}
			}
		}

		// デフォルトのキーイベントディスパッチ処理を起動する
		if (!handled) {
			handled = super.dispatchKeyEvent(event);
		}

		// フラグの値を返す
		return handled;
	}
	
	/** メニューを作成する */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// メニューアイテムを追加する
		menu.add(0, MENUID_INDEX, 0, "目次");
		menu.add(0, MENUID_BOOKMARK, 0, "しおり");
		menu.add(0, MENUID_BOOKMARK_SET, 0, "しおりをはさむ");
		menu.add(0, MENUID_SEARCH, 0, "検索");

		// 基底クラスの処理を実行する
		return super.onCreateOptionsMenu(menu);
	}

	/** メニューを表示する前に呼ばれる */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// 目次・しおり・検索を隠す
		mUIController.hideAllViews();

		// データマネージャーインスタンスを取得し、各項目 (目次/しおり/しおりをはさむ/検索) をイネーブル/ディスエーブルする
		CPFDataManager dataManager = CPFDataManager.getInstance();
		// A book counts as loaded when its name is non-empty; an empty name disables all four
		// items.
		boolean isBookLoaded = (dataManager.getBookName().length() > 0);				// 本が読み込まれていれば目次/しおり/しおりをはさむ/検索に設定する
		menu.findItem(MENUID_INDEX).setEnabled(isBookLoaded && (dataManager.getIndexCount() > 0));	// 目次があるかどうかも考慮する
		menu.findItem(MENUID_BOOKMARK).setEnabled(isBookLoaded);
		// This item toggles. If the current page's nombre string is already bookmarked, it becomes
		// a remove action that stays enabled even when the bookmark list is full. Otherwise adding
		// is disabled once isBookmarkFull returns true.
		MenuItem item = menu.findItem(MENUID_BOOKMARK_SET);
		String nombreString = dataManager.getNombreString(dataManager.getCurrentPageNo());
		if (dataManager.isNombreExistInBookmark(nombreString)) {
			item.setTitle("しおりを外す");
			item.setEnabled(isBookLoaded);
		} else {
			item.setTitle("しおりをはさむ");
			item.setEnabled(isBookLoaded && !dataManager.isBookmarkFull());
		}
		menu.findItem(MENUID_SEARCH).setEnabled(isBookLoaded);

		// 基底クラスの処理を実行する
		return super.onPrepareOptionsMenu(menu);
	}
	
	/** オプションメニューアイテムを選択する */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// データマネージャーインスタンスを取得する
		boolean handled = false;
		CPFDataManager dataManager = CPFDataManager.getInstance();
		// Unknown item IDs leave handled false and are not passed to the superclass.
		switch (item.getItemId()) {
		case MENUID_INDEX:
			// インデックス画面を表示する
			mUIController.showIndexView(true);
			handled = true;
			break;
		case MENUID_BOOKMARK:
			// ブックマーク画面を表示する
			mUIController.showBookmarkView(true);
			handled = true;
			break;
		case MENUID_BOOKMARK_SET:
			// 現在のページに対してブックマークをはさむか外す
			String nombreString = dataManager.getNombreString(dataManager.getCurrentPageNo());
			// Uses the same bookmark check as onPrepareOptionsMenu, so the action matches the
			// title that was shown on the item.
			if (dataManager.isNombreExistInBookmark(nombreString)) {
				dataManager.removeNombreStringFromBookmark(nombreString);
			} else {
				dataManager.addNombreStringToBookmark(nombreString);
			}
			handled = true;
			break;
		case MENUID_SEARCH:
			// 検索画面を表示する
			mUIController.hideAllViews();
			mUIController.showSearchView();
			handled = true;
			break;
		}

		// 呼び出し元へ処理の成否を報告する
		return handled;
	}
	
	/** デバイスの Configuration が変化した場合に呼び出される */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Forwards the new configuration to the UI controller after the default handling has run.
		mUIController.onConfigurationChanged(newConfig);
	}
}
