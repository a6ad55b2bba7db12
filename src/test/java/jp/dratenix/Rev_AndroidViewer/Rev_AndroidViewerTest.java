/*
 * Starts the real activity under Robolectric and checks the reader end to end against the sample
 * book of 23 pages with 600x800 page coordinates. Each test gets a freshly set-up activity from
 * the field initialisers and finds views by their child positions in the root FrameLayout, so it
 * depends on the order in which CPFUIController adds them. Touches are made as a down, two moves
 * and an up. Menu actions go through onCreateOptionsMenu, onPrepareOptionsMenu and
 * onOptionsItemSelected on a RoboMenu. Book state is read from the CPFDataManager singleton that
 * the activity also uses.
 */
package jp.dratenix.Rev_AndroidViewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Permission;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import jp.dratenix.RevViewerLib.control.CPFDataManager;

/** Robolectric 上でアクティビティを起動し、各機能を確かめる */
@RunWith(RobolectricTestRunner.class)
public class Rev_AndroidViewerTest
{
	/**
	 * IDs used to look up items in the options menu the activity builds.
	 */
	private static final int MENUID_INDEX=2, MENUID_BOOKMARK=3, MENUID_BOOKMARK_SET=4, MENUID_SEARCH=5;

	private final CPFDataManager mDataManager=CPFDataManager.getInstance();
	private final ActivityController<Rev_AndroidViewer> mController=Robolectric.buildActivity(Rev_AndroidViewer.class).setup();
	private final Rev_AndroidViewer mActivity=mController.get();

	/** 画面の子ビュー: 0 ページとページリスト, 1 目次・しおり一覧, 2 検索画面, 3 ムービー */
	private View view(int index)
	{
		// The content view's first child is the root FrameLayout; its children follow the order in
		// which they were added.
		return ((ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index);
	}

	/**
	 * pageArea is the FrameLayout that takes touches, pages is the LinearLayout of page images
	 * inside it, and thumbnails is the strip inside the horizontal scroll view.
	 */
	private ViewGroup pageArea() { return (ViewGroup) ((ViewGroup) view(0)).getChildAt(0); }
	private ViewGroup pages() { return (ViewGroup) pageArea().getChildAt(0); }
	private ViewGroup thumbnails() { return (ViewGroup) ((ViewGroup) ((ViewGroup) view(0)).getChildAt(1)).getChildAt(0); }

	/** 表示中の index 枚目のページの画像名 */
	private String shownPage(int index)
	{
		// The shadow records which resource ID the drawable came from, which gives names such as
		// "page5".
		int id=shadowOf(((ImageView) pages().getChildAt(index)).getDrawable()).getCreatedFromResId();
		return mActivity.getResources().getResourceEntryName(id);
	}

	private static void touch(View view, float x0, float x1, float y)
	{
		long time=SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x0, y, 0));
		for (int i=1; i<=3; i++) {
			// The moves land at one third and two thirds of the way, and the up lands at the end,
			// each 10 ms apart; 250 to 50 passes 183.3 and 116.7.
			view.dispatchTouchEvent(MotionEvent.obtain(time, time+10*i, i < 3 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x0+(x1-x0)*i/3, y, 0));
		}
	}

	/**
	 * Going from x 250 to 50 is a leftward swipe with negative velocity, which moves forward.
	 */
	private void fling(boolean toNext) { touch(pageArea(), toNext ? 250 : 50, toNext ? 50 : 250, 100); }
	/**
	 * x stays at 10, so this is a tap at height y on that page's thumbnail.
	 */
	private void tapThumbnail(int pageNo, float y) { touch(thumbnails().getChildAt(pageNo-1), 10, 10, y); }

	/** ページの座標 (600x800) でページ表示領域をタップする */
	private void tapPage(float x, float y)
	{
		// Idling the main looper runs pending layout, so the page area has real sizes before they
		// are used.
		shadowOf(Looper.getMainLooper()).idle();
		// The same x is passed as start and end, so nothing moves and the detector sees a single
		// tap. With a 1200-wide area, page x 300 becomes 600.
		touch(pageArea(), x*pageArea().getWidth()/600, x*pageArea().getWidth()/600, y*pageArea().getHeight()/800);
	}

	private Menu prepareMenu()
	{
		Menu menu=new RoboMenu(mActivity);
		mActivity.onCreateOptionsMenu(menu);
		mActivity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/**
	 * The menu is rebuilt on every call, so enabled states and titles reflect the current page and
	 * bookmarks.
	 */
	private void select(int itemID) { mActivity.onOptionsItemSelected(prepareMenu().findItem(itemID)); }
	private void back() { mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); }

	private static String row(View listView, int position) { return (String) ((ListView) listView).getAdapter().getItem(position); }
	private static void choose(View listView, int position) { ((ListView) listView).performItemClick(null, position, position); }

	@Test
	public void startShowsPage1OfTheBook()
	{
		assertEquals("Rev Viewer Sample", mDataManager.getBookName());
		assertEquals(23, mDataManager.getPageCount());
		assertEquals(1, pages().getChildCount());
		assertEquals("page1", shownPage(0));
		assertEquals(23, thumbnails().getChildCount());
	}

	/**
	 * A fling back on page 1 and a fling forward on page 23 both stay put because setCurrentPageNo
	 * clamps; page 23 alone shows one view.
	 */
	@Test
	public void flingTurnsPagesWithinTheBook()
	{
		fling(false);
		assertEquals(1, mDataManager.getCurrentPageNo());
		fling(true);
		assertEquals("page2", shownPage(0));
		tapThumbnail(23, 40);
		fling(true);
		assertEquals(23, mDataManager.getCurrentPageNo());
		assertEquals(1, pages().getChildCount());
	}

	/**
	 * With a height limit of 20, y 40 keeps single-page mode and y 10 toggles it, so page 9 shows
	 * together with page 10.
	 */
	@Test
	public void thumbnailTapNearTheTopSwitchesSpread()
	{
		mDataManager.setTouchedAreaHeight(20);
		tapThumbnail(5, 40);
		assertEquals(Arrays.asList(1, "page5"), Arrays.asList(pages().getChildCount(), shownPage(0)));
		tapThumbnail(9, 10);
		assertEquals(Arrays.asList(2, "page9", "page10"), Arrays.asList(pages().getChildCount(), shownPage(0), shownPage(1)));
	}

	@Test
	public void landscapeShowsTwoPagesAndFlingsByTwo()
	{
		// Adding the landscape qualifier and passing the new configuration makes the controller
		// switch to spread mode, so a forward fling goes from page 1 to page 3.
		RuntimeEnvironment.setQualifiers("+land");
		mController.configurationChange(mActivity.getResources().getConfiguration());
		assertEquals(Configuration.ORIENTATION_LANDSCAPE, mActivity.getResources().getConfiguration().orientation);
		assertEquals(Arrays.asList("page1", "page2"), Arrays.asList(shownPage(0), shownPage(1)));
		fling(true);
		assertEquals("page3", shownPage(0));
	}

	/**
	 * The translation check passes only if the image's centre is at page x 300. The second tap
	 * restores scale 1 and translation 0, and a tap at (35,35) on page 17 hits no image.
	 */
	@Test
	public void tapOnImageZoomsAndTapAgainReturns()
	{
		tapThumbnail(16, 40);
		tapPage(300, 350);
		assertEquals(2.0F, pages().getScaleX(), 0);
		assertEquals(pageArea().getWidth()/2.0F, pages().getTranslationX()+300*pageArea().getWidth()/600.0F*2, 0.01);
		tapPage(300, 350);
		assertEquals(Arrays.asList(1.0F, 0.0F), Arrays.asList(pages().getScaleX(), pages().getTranslationX()));
		tapThumbnail(17, 40);
		tapPage(35, 35);
		assertEquals(1.0F, pages().getScaleX(), 0);
	}

	@Test
	public void tapOnMoviePlaysItAndBackHidesIt()
	{
		tapThumbnail(20, 40);
		tapPage(300, 350);
		assertEquals(View.VISIBLE, view(3).getVisibility());
		// The path ends with the movie name because playMovie copies the movie into the cache
		// under that name.
		assertTrue(shadowOf((VideoView) view(3)).getVideoPath().endsWith("movie20_2_39486"));
		back();
		assertEquals(View.GONE, view(3).getVisibility());
		// Back must close the movie without raising the exit dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void indexGoesToTheChosenEntry()
	{
		select(MENUID_INDEX);
		assertEquals(View.VISIBLE, view(1).getVisibility());
		assertEquals("第2章", row(view(1), 2));
		choose(view(1), 2);
		assertEquals(Arrays.asList(10, View.GONE), Arrays.asList(mDataManager.getCurrentPageNo(), view(1).getVisibility()));
		select(MENUID_INDEX);
		back();
		assertEquals(View.GONE, view(1).getVisibility());
	}

	@Test
	public void bookmarkToggleAndListAndFullLimit()
	{
		tapThumbnail(8, 40);
		select(MENUID_BOOKMARK_SET);
		assertEquals("しおりを外す", prepareMenu().findItem(MENUID_BOOKMARK_SET).getTitle());
		tapThumbnail(1, 40);
		select(MENUID_BOOKMARK);
		assertEquals("7", row(view(1), 0));
		choose(view(1), 0);
		assertEquals(8, mDataManager.getCurrentPageNo());
		select(MENUID_BOOKMARK_SET);
		assertEquals(0, mDataManager.getBookmarks().size());
		for (int pageNo=1; pageNo<=10; pageNo++) {
			tapThumbnail(pageNo, 40);
			select(MENUID_BOOKMARK_SET);
		}
		tapThumbnail(11, 40);
		assertFalse(prepareMenu().findItem(MENUID_BOOKMARK_SET).isEnabled());
	}

	@Test
	public void searchListsMatchesInPageOrderAndGoesToOne()
	{
		select(MENUID_SEARCH);
		assertTrue(view(2).getVisibility() == View.VISIBLE);
		EditText word=(EditText) ((ViewGroup) view(2)).getChildAt(0);
		View results=((ViewGroup) view(2)).getChildAt(1);
		word.setText("viewer");
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(3, ((ListView) results).getCount());
		assertEquals(Arrays.asList("表紙: Rev Viewer sample book", "2: How to use the viewer", "7: The VIEWER shows two pages in landscape"),
			Arrays.asList(row(results, 0), row(results, 1), row(results, 2)));
		choose(results, 2);
		assertEquals(Arrays.asList(8, View.GONE), Arrays.asList(mDataManager.getCurrentPageNo(), view(2).getVisibility()));
		word.setText("");
		word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(0, ((ListView) results).getCount());
	}

	@Test
	public void backOnTheReadingScreenAsksThenFinishes()
	{
		back();
		AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("終了しますか？", shadowOf(dialog).getMessage());
		assertEquals("Rev_AndroidViewer", shadowOf(dialog).getTitle());
		// Idling lets the click handler run before the finishing state is checked.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void pageAndBookmarksSurviveARestart()
	{
		tapThumbnail(7, 40);
		select(MENUID_BOOKMARK_SET);
		// This manager allows everything except exit, which it turns into a SecurityException. The
		// fail() call makes the test require that destroying the activity ends in an exit request.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {}

			@Override
			public void checkExit(int status) { throw new SecurityException("exit"); }
		});
		try {
			mController.destroy();
			fail();
		} catch (SecurityException e) {
		} finally {
			System.setSecurityManager(null);
		}
		// A new activity restores page 7 and the bookmark "6" from the saved preferences.
		Robolectric.buildActivity(Rev_AndroidViewer.class).setup();
		assertEquals(Arrays.asList(7, Arrays.asList("6")), Arrays.asList(mDataManager.getCurrentPageNo(), mDataManager.getBookmarks()));
	}

	@Test
	public void ignoreRulesDropSmallItems()
	{
		assertEquals(0, mDataManager.getPageItems(5).size());
		assertEquals(1, mDataManager.getPageItems(17).size());
		mDataManager.setIgnoredTextItemMaxLength(5);
		mDataManager.setIgnoredImageItemMaxWidth(400);
		mDataManager.setIgnoredImageItemMaxHeight(299);
		mDataManager.loadBookInfo(Rev_AndroidViewerDef.kBookDataID);
		assertEquals(0, mDataManager.search("index").size());
		assertEquals(1, mDataManager.search("movies").size());
		assertEquals(2, mDataManager.getPageItems(16).size());
		mDataManager.setIgnoredImageItemMaxHeight(300);
		mDataManager.loadBookInfo(Rev_AndroidViewerDef.kBookDataID);
		assertEquals(1, mDataManager.getPageItems(16).size());
	}

	@Test
	public void bookAndClipAreReadFromTheExpansionFile() throws Exception
	{
		// An external directory is registered before getObbDir is used. The obb name assumes
		// version code 1.
		ShadowEnvironment.addExternalDir("storage");
		File obb=new File(mActivity.getObbDir(), "main.1.jp.dratenix.Rev_AndroidViewer.obb");
		try (ZipOutputStream zip=new ZipOutputStream(new FileOutputStream(obb))) {
			zip.putNextEntry(new ZipEntry("movie21_4_39496"));
			zip.write("clip".getBytes());
			zip.putNextEntry(new ZipEntry(Rev_AndroidViewerDef.kBookDataID));
			// A one-page book whose single movie covers the whole 600x800 page, so the tap at
			// (300,400) plays it from the zip.
			zip.write("name\tOBB\nsize\t600\t800\npage\tA\nmovie\t1\t0\t0\t600\t800\tmovie21_4_39496\n".getBytes());
		}
		mDataManager.mIsUseExpansionFile=true;
		mDataManager.loadBookInfo(Rev_AndroidViewerDef.kBookDataID);
		assertEquals(Arrays.asList("OBB", 1), Arrays.asList(mDataManager.getBookName(), mDataManager.getPageCount()));
		tapPage(300, 400);
		assertEquals("clip", new String(java.nio.file.Files.readAllBytes(new File(shadowOf((VideoView) view(3)).getVideoPath()).toPath())));
	}

	/**
	 * openDataFile finds no raw resource, so the book is left empty, page 1 has no label, and all
	 * four menu items are disabled.
	 */
	@Test
	public void missingBookLeavesItEmptyAndTheMenuDisabled()
	{
		mDataManager.loadBookInfo("no_such_book");
		assertEquals(Arrays.asList("", 0, ""), Arrays.asList(mDataManager.getBookName(), mDataManager.getPageCount(), mDataManager.getNombreString(1)));
		Menu menu=prepareMenu();
		for (int itemID=MENUID_INDEX; itemID<=MENUID_SEARCH; itemID++) {
			assertFalse(menu.findItem(itemID).isEnabled());
		}
	}
}
