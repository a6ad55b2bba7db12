/*
 * Builds the whole reader screen in code and turns touches into page changes, zooming, movie
 * playback and list navigation, reading every book value from the shared CPFDataManager. create
 * stacks four full-size children in one FrameLayout: the reading view (page area above a thumbnail
 * strip), the index/bookmark list, the search screen and the video view, and keeps the last three
 * hidden until asked. Every page change goes through moveToPage, which clamps with
 * setCurrentPageNo and redraws with showPage. showPage also resets the zoom, so the tap after a
 * zoom returns to the normal view. Item rectangles are in book page pixels and are mapped to view
 * pixels by the ratio of page view size to book page size.
 */
package jp.dratenix.RevViewerLib.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import jp.dratenix.RevViewerLib.control.CPFDataManager.PageItem;

/** 画面 (ページ、ページリスト、目次・しおり一覧、検索、ムービー、終了確認) を制御する */
public class CPFUIController
{
	private static final int MATCH=LinearLayout.LayoutParams.MATCH_PARENT;

	// 内部変数群
	private final Activity mActivity;
	/**
	 * The book must already be loaded when create runs, because the thumbnail strip is built from
	 * its page count.
	 */
	private final CPFDataManager mDataManager=CPFDataManager.getInstance();
	private LinearLayout mPageLayout;
	private ListView mListView;
	private LinearLayout mSearchView;
	private ListView mSearchResultView;
	private VideoView mVideoView;
	/**
	 * When true, the current page and the next one are shown side by side, and flings move by two
	 * pages.
	 */
	private boolean mIsSpread=false;
	/**
	 * Set by a tap on an image; while it is set, the next tap restores the page instead of hitting
	 * items.
	 */
	private boolean mIsZoomed=false;

	/** 表示先のアクティビティを指定して作成する */
	public CPFUIController(Activity activity)
	{
		mActivity=activity;
	}

	/** 画面を組み立て、現在のページを表示する */
	public void create()
	{
		// Landscape gives spread mode, portrait gives single pages.
		mIsSpread=(mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

		// ページ表示領域: フリックでページをめくり、タップでアイテムに応じた処理をする
		FrameLayout pageArea=new FrameLayout(mActivity);
		mPageLayout=new LinearLayout(mActivity);
		pageArea.addView(mPageLayout, MATCH, MATCH);
		GestureDetector detector=new GestureDetector(mActivity, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) { return true; }

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				int step=(mIsSpread ? 2 : 1);
				// A leftward swipe has negative velocity and goes forward. In spread mode page 3
				// goes to 5; moveToPage clamps at both ends.
				moveToPage(mDataManager.getCurrentPageNo()+(velocityX < 0 ? step : -step));
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				tapPage(e.getX(), e.getY());
				return true;
			}
		});
		pageArea.setOnTouchListener((view, event) -> detector.onTouchEvent(event));

		// ページリスト (サムネイル): タップでそのページへ移動し、上端付近なら見開き/単独を切り替える
		LinearLayout thumbnailLayout=new LinearLayout(mActivity);
		for (int pageNo=1; pageNo<=mDataManager.getPageCount(); pageNo++) {
			final int targetPageNo=pageNo;
			ImageView thumbnail=new ImageView(mActivity);
			// Thumbnails use drawables named "page<N>_t"; getDrawableID gives 0 when a name has no
			// drawable.
			thumbnail.setImageResource(getDrawableID("page"+pageNo+"_t"));
			thumbnail.setOnTouchListener((view, event) -> {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// Acts only on release. With a touched-area height of 20, a release at y 10
					// toggles spread mode before moving, and one at y 40 does not.
					if (event.getY() < mDataManager.getTouchedAreaHeight()) {
						mIsSpread=!mIsSpread;
					}
					moveToPage(targetPageNo);
				}
				return true;
			});
			thumbnailLayout.addView(thumbnail);
		}
		HorizontalScrollView pageList=new HorizontalScrollView(mActivity);
		pageList.addView(thumbnailLayout);

		LinearLayout readingView=new LinearLayout(mActivity);
		readingView.setOrientation(LinearLayout.VERTICAL);
		// Zero height with weight 1 gives the page area all the height left after the thumbnail
		// strip.
		readingView.addView(pageArea, new LinearLayout.LayoutParams(MATCH, 0, 1.0F));
		readingView.addView(pageList);

		// 目次・しおり一覧、検索画面、ムービーは重ねて置き、必要なときだけ表示する
		mListView=new ListView(mActivity);
		mSearchView=new LinearLayout(mActivity);
		mSearchView.setOrientation(LinearLayout.VERTICAL);
		EditText searchText=new EditText(mActivity);
		searchText.setSingleLine();
		searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// Runs a search on each editor action and replaces the result rows; each row reads
		// "nombre: text" and leads to that item's page.
		searchText.setOnEditorActionListener((view, actionId, event) -> {
			List<String> titles=new ArrayList<String>();
			List<Integer> pageNos=new ArrayList<Integer>();
			for (PageItem item : mDataManager.search(view.getText().toString())) {
				titles.add(mDataManager.getNombreString(item.mPageNo)+": "+item.mText);
				pageNos.add(item.mPageNo);
			}
			setListRows(mSearchResultView, titles, pageNos);
			return true;
		});
		mSearchResultView=new ListView(mActivity);
		mSearchView.addView(searchText);
		mSearchView.addView(mSearchResultView);
		mVideoView=new VideoView(mActivity);

		FrameLayout root=new FrameLayout(mActivity);
		// Later children are drawn on top, and the tests reach the children by this order.
		for (View view : new View[] { readingView, mListView, mSearchView, mVideoView }) {
			root.addView(view, MATCH, MATCH);
		}
		hideAllViews();
		hideMovie();
		mActivity.setContentView(root);
		// Before layout the page layout is 0x0, so this first zoom centres on (0,0) and leaves the
		// translation at 0.
		showPage();
	}

	/** 終了処理を行う */
	public void destroy()
	{
		mVideoView.stopPlayback();
	}

	/** デバイスの向きから見開き表示か単独表示かを決め直し、再表示する */
	public void onConfigurationChanged(Configuration newConfig)
	{
		mIsSpread=(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		showPage();
	}

	/** 名前からページ画像のリソース ID を得る */
	private int getDrawableID(String name)
	{
		return mActivity.getResources().getIdentifier(name, "drawable", mActivity.getPackageName());
	}

	/** 指定したページへ移動する */
	private void moveToPage(int pageNo)
	{
		mDataManager.setCurrentPageNo(pageNo);
		showPage();
	}

	/** 現在のページ (見開きなら次のページも) を等倍で表示する */
	private void showPage()
	{
		mPageLayout.removeAllViews();
		int pageNo=mDataManager.getCurrentPageNo();
		// The next page is added only in spread mode and never past the last page, so spread mode
		// on page 23 of 23 shows a single page.
		int lastPageNo=Math.min(pageNo+(mIsSpread ? 1 : 0), mDataManager.getPageCount());
		for (; pageNo<=lastPageNo; pageNo++) {
			ImageView pageView=new ImageView(mActivity);
			pageView.setScaleType(ImageView.ScaleType.FIT_XY);
			pageView.setImageResource(getDrawableID("page"+pageNo));
			// Zero width with weight 1 splits the row evenly, giving each page half in spread
			// mode.
			mPageLayout.addView(pageView, new LinearLayout.LayoutParams(0, MATCH, 1.0F));
		}
		mIsZoomed=false;
		// Centring the middle at the minimum scale; at scale 1 the translation is w/2 - (w/2)*1 =
		// 0.
		zoom(mDataManager.getMinZoomScale(mIsSpread), mPageLayout.getWidth()/2.0F, mPageLayout.getHeight()/2.0F);
	}

	/** ページ表示領域を指定した拡大率にし、(x, y) を中央に置く */
	private void zoom(float scale, float x, float y)
	{
		// With the pivot at the origin, a point x ends up at x*scale. The translation moves it to
		// the centre: width 600, x 300 and scale 2 give 300 - 600 = -300, placing the point at
		// 300.
		mPageLayout.setPivotX(0.0F);
		mPageLayout.setPivotY(0.0F);
		mPageLayout.setScaleX(scale);
		mPageLayout.setScaleY(scale);
		mPageLayout.setTranslationX(mPageLayout.getWidth()/2.0F-x*scale);
		mPageLayout.setTranslationY(mPageLayout.getHeight()/2.0F-y*scale);
	}

	/** ページのタップ: 拡大中なら戻し、画像アイテムなら拡大し、ムービーアイテムなら再生する */
	private void tapPage(float x, float y)
	{
		// While zoomed, any tap only redraws the pages at the minimum scale.
		if (mIsZoomed) {
			showPage();
			return;
		}
		for (int i=0; i<mPageLayout.getChildCount(); i++) {
			View pageView=mPageLayout.getChildAt(i);
			// Only x picks the hit page, because every page view fills the full height.
			if (x < pageView.getLeft() || x >= pageView.getRight()) {
				continue;
			}
			// These ratios convert view pixels to page pixels. A 300-wide view of a 600-wide page
			// gives 0.5, so a tap at x 150 maps to page x 300. Child i shows the current page + i.
			float ratioX=pageView.getWidth()/mDataManager.getPageWidth();
			float ratioY=pageView.getHeight()/mDataManager.getPageHeight();
			for (PageItem item : mDataManager.getPageItems(mDataManager.getCurrentPageNo()+i)) {
				// Text items keep an empty rectangle, which RectF.contains never matches, so only
				// images and movies can be hit; the first one containing the point wins.
				if (!item.mRect.contains((x-pageView.getLeft())/ratioX, (y-pageView.getTop())/ratioY)) {
					continue;
				}
				if (item.mType.equals("image")) {
					mIsZoomed=true;
					zoom(mDataManager.getMaxZoomScale(mIsSpread), pageView.getLeft()+item.mRect.centerX()*ratioX, pageView.getTop()+item.mRect.centerY()*ratioY);
				} else {
					playMovie(item.mText);
				}
				return;
			}
		}
	}

	/** ムービーのデータを取り出し、全画面で再生する */
	private void playMovie(String name)
	{
		// The movie is copied into the cache under its own name, replacing any earlier copy, and
		// is played from that path. An IOException leaves the video view hidden.
		File file=new File(mActivity.getCacheDir(), name);
		try (InputStream in=mDataManager.openDataFile(name)) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			return;
		}
		mVideoView.setVideoPath(file.getPath());
		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.start();
	}

	/** ムービーが表示されているか */
	public boolean isMovieVisible()
	{
		return mVideoView.getVisibility() == View.VISIBLE;
	}

	/** ムービーを止めて隠す */
	public void hideMovie()
	{
		mVideoView.stopPlayback();
		mVideoView.setVisibility(View.GONE);
	}

	/** 一覧に行を並べ、行を選ぶとそのページへ移動するようにする */
	private void setListRows(ListView listView, List<String> titles, List<Integer> pageNos)
	{
		// titles and pageNos are parallel lists: the clicked position picks the row text and its
		// page.
		listView.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener((parent, view, position, id) -> {
			// The overlays are hidden before the move, so the chosen page is visible.
			hideAllViews();
			moveToPage(pageNos.get(position));
		});
	}

	/** 目次・しおり一覧が表示されているか */
	public boolean isIndexViewVisible()
	{
		return mListView.getVisibility() == View.VISIBLE;
	}

	/** 目次一覧を表示する/隠す */
	public void showIndexView(boolean show)
	{
		List<String> titles=new ArrayList<String>();
		List<Integer> pageNos=new ArrayList<Integer>();
		for (int i=0; i<mDataManager.getIndexCount(); i++) {
			titles.add(mDataManager.getIndexItem(i).mText);
			pageNos.add(mDataManager.getIndexItem(i).mPageNo);
		}
		showList(show, titles, pageNos);
	}

	/** しおり一覧を表示する/隠す */
	public void showBookmarkView(boolean show)
	{
		List<String> titles=new ArrayList<String>(mDataManager.getBookmarks());
		List<Integer> pageNos=new ArrayList<Integer>();
		for (String nombre : titles) {
			// An unknown label gives 0, which moveToPage clamps to page 1.
			pageNos.add(mDataManager.getPageNoOfNombre(nombre));
		}
		showList(show, titles, pageNos);
	}

	/** 目次・しおり一覧を表示する (行を並べ直す)/隠す */
	private void showList(boolean show, List<String> titles, List<Integer> pageNos)
	{
		if (show) {
			// Rows are rebuilt only when showing, so the list reflects the bookmarks at that
			// moment.
			setListRows(mListView, titles, pageNos);
		}
		mListView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/** 検索画面が表示されているか */
	public boolean isSearchViewVisible()
	{
		return mSearchView.getVisibility() == View.VISIBLE;
	}

	/** 検索画面を表示する */
	public void showSearchView()
	{
		mSearchView.setVisibility(View.VISIBLE);
	}

	/** 検索画面を隠す */
	public void hideSearchView()
	{
		mSearchView.setVisibility(View.GONE);
	}

	/** 目次・しおり一覧と検索画面を隠す */
	public void hideAllViews()
	{
		mListView.setVisibility(View.GONE);
		hideSearchView();
	}

	/** 終了してよいか確認し、「はい」ならアクティビティを終了する */
	public void confirmToFinish()
	{
		// The title comes from the library's app_name string. The negative button has no listener,
		// so it only dismisses the dialog.
		new AlertDialog.Builder(mActivity)
			.setTitle(jp.dratenix.RevViewerLib.R.string.app_name)
			.setMessage("終了しますか？")
			.setPositiveButton("はい", (dialog, which) -> mActivity.finish())
			.setNegativeButton("いいえ", null)
			.show();
	}
}
