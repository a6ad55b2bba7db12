/*
 * Holds one book's contents and its reading state in a single shared instance. loadBookInfo opens
 * the book's tab-separated data through openDataFile, which reads either a raw resource or an
 * entry inside the expansion zip. readRecord sorts each line into the name, page size, page labels
 * (nombres), index entries and page items, and drops text and images at or under the ignore
 * limits. The current page and bookmarks live in memory until saveBookInfo copies them into
 * mSavedValues under keys built from the book ID. load and save move that map to and from
 * SharedPreferences, so state is restored only when load runs before loadBookInfo and save runs
 * after saveBookInfo.
 */
package jp.dratenix.RevViewerLib.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.RectF;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** 本のデータと閲覧状態 (現在のページ、しおり) を管理するシングルトン */
public class CPFDataManager
{
	/** しおりの最大数 */
	private static final int kBookmarkMax=10;

	/** ページ内のアイテム (テキスト/画像/ムービー) と目次の項目 */
	public static class PageItem
	{
		/** 種類 ("index" / "text" / "image" / "movie") */
		public String mType;
		/** ページ番号 (1 から) */
		public int mPageNo;
		/** 目次の見出し、テキストの文字列、またはムービーのデータ名 */
		public String mText="";
		/** 画像・ムービーの領域 (ページのピクセル座標)。それ以外は空 */
		public RectF mRect=new RectF();
	}

	/** 唯一のインスタンス */
	private static CPFDataManager sInstance=null;

	/** データファイルを拡張ファイル (obb) から読むかどうか */
	public boolean mIsUseExpansionFile=false;

	// 設定値
	private Context mContext=null;
	private float mSpreadPageMaxZoomScale=1.0F;
	private float mSpreadPageMinZoomScale=1.0F;
	private float mSinglePageMaxZoomScale=1.0F;
	private float mSinglePageMinZoomScale=1.0F;
	/**
	 * An image is kept when its width or its height is strictly greater than these limits. With
	 * 400 and 299, a 400x300 image stays; with 400 and 300 it is dropped.
	 */
	private float mIgnoredImageItemMaxWidth=0.0F;
	private float mIgnoredImageItemMaxHeight=0.0F;
	/**
	 * A text item is kept only if it is strictly longer than this. At 0 every non-empty text is
	 * kept and empty text is dropped.
	 */
	private int mIgnoredTextItemMaxLength=0;
	/**
	 * Compared with the touch y inside a thumbnail; a release above this height toggles spread
	 * mode.
	 */
	private float mTouchedAreaHeight=0.0F;

	// 保存された値 (キーは "<本の ID>.page" と "<本の ID>.bookmarks")
	private final Map<String, String> mSavedValues=new HashMap<String, String>();

	// 読み込んだ本
	private String mBookID="";
	private String mBookName="";
	private float mPageWidth=1.0F;
	private float mPageHeight=1.0F;
	/**
	 * Page labels in page order. Its size is the page count, and the label of page N sits at index
	 * N-1.
	 */
	private final List<String> mNombres=new ArrayList<String>();
	private final List<PageItem> mIndexItems=new ArrayList<PageItem>();
	/**
	 * Text, image and movie items of all pages in file order; getPageItems filters them by page
	 * number.
	 */
	private final List<PageItem> mPageItems=new ArrayList<PageItem>();
	/**
	 * Holds nombre strings, not page numbers, capped at kBookmarkMax.
	 */
	private final List<String> mBookmarks=new ArrayList<String>();
	private int mCurrentPageNo=1;

	/** インスタンスを取得する */
	public static CPFDataManager getInstance()
	{
		// Created on the first call; every later caller shares the same book and settings.
		if (sInstance == null) {
			sInstance=new CPFDataManager();
		}
		return sInstance;
	}

	/** 各設定値を設定する */
	public void setSpreadPageMaxZoomScale(float scale) { mSpreadPageMaxZoomScale=scale; }
	public void setSpreadPageMinZoomScale(float scale) { mSpreadPageMinZoomScale=scale; }
	public void setSinglePageMaxZoomScale(float scale) { mSinglePageMaxZoomScale=scale; }
	public void setSinglePageMinZoomScale(float scale) { mSinglePageMinZoomScale=scale; }
	public void setIgnoredImageItemMaxWidth(float width) { mIgnoredImageItemMaxWidth=width; }
	public void setIgnoredImageItemMaxHeight(float height) { mIgnoredImageItemMaxHeight=height; }
	public void setIgnoredTextItemMaxLength(int length) { mIgnoredTextItemMaxLength=length; }
	public void setTouchedAreaHeight(float height) { mTouchedAreaHeight=height; }

	/** 見開き表示か単独表示かに応じた最大・最小拡大率を返す */
	public float getMaxZoomScale(boolean isSpread) { return isSpread ? mSpreadPageMaxZoomScale : mSinglePageMaxZoomScale; }
	public float getMinZoomScale(boolean isSpread) { return isSpread ? mSpreadPageMinZoomScale : mSinglePageMinZoomScale; }

	/** ページリストのタップで表示を切り替える上端からの高さを返す */
	public float getTouchedAreaHeight() { return mTouchedAreaHeight; }

	/** データファイルを開くためのコンテキストを設定する */
	public void initialize(Context context)
	{
		// openDataFile dereferences this context, so initialize must run before any book is
		// loaded.
		mContext=context;
	}

	/** 保存された値を読み込む */
	public void load(SharedPreferences prefs)
	{
		mSavedValues.clear();
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
			// String.valueOf turns non-string preferences into text, and save writes everything
			// back as strings.
			mSavedValues.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
	}

	/** 値を保存する */
	public void save(SharedPreferences prefs)
	{
		SharedPreferences.Editor editor=prefs.edit();
		for (Map.Entry<String, String> entry : mSavedValues.entrySet()) {
			editor.putString(entry.getKey(), entry.getValue());
		}
		// commit writes synchronously, so the values are stored before this method returns.
		editor.commit();
	}

	/** 名前を指定してデータファイル (res/raw か拡張ファイル内のエントリ) を開く */
	public InputStream openDataFile(String name) throws IOException
	{
		String packageName=mContext.getPackageName();
		if (mIsUseExpansionFile) {
			int versionCode;
			try {
				// The version code becomes part of the obb name; for example, version 1 of package
				// p gives "main.1.p.obb".
				versionCode=mContext.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				throw new FileNotFoundException(packageName);
			}
			File obbFile=new File(mContext.getObbDir(), "main."+versionCode+"."+packageName+".obb");
			ZipInputStream zip=new ZipInputStream(new FileInputStream(obbFile));
			for (ZipEntry entry; (entry=zip.getNextEntry()) != null; ) {
				if (entry.getName().equals(name)) {
					// The stream is left positioned at the matching entry, so reads return only
					// that entry's bytes; closing it closes the obb file.
					return zip;
				}
			}
			// No entry matched, so the file is closed before throwing.
			zip.close();
			throw new FileNotFoundException(name);
		}
		int id=mContext.getResources().getIdentifier(name, "raw", packageName);
		// getIdentifier returns 0 when no raw resource has that name.
		if (id == 0) {
			throw new FileNotFoundException(name);
		}
		return mContext.getResources().openRawResource(id);
	}

	/** 本を読み込み、その本の保存されたページとしおりを復元する。読めなければ本は空になる */
	public void loadBookInfo(String bookID)
	{
		// The ID is set before reading, so saveBookInfo still keys its values by this book even if
		// reading fails.
		mBookID=bookID;
		clearBook();
		try (BufferedReader reader=new BufferedReader(new InputStreamReader(openDataFile(bookID), StandardCharsets.UTF_8))) {
			for (String line; (line=reader.readLine()) != null; ) {
				// The -1 limit keeps trailing empty fields; "text\t3\t" gives three fields with an
				// empty text.
				readRecord(line.split("\t", -1));
			}
		} catch (IOException e) {
			// A partly read book is discarded; clearBook leaves the page size as it was.
			clearBook();
		}

		// 保存されたページとしおりを復元する
		String pageNo=mSavedValues.get(bookID+".page");
		// Goes through setCurrentPageNo so a stored page beyond the book is clamped; an empty book
		// ends on 1.
		setCurrentPageNo(pageNo != null ? Integer.parseInt(pageNo) : 1);
		mBookmarks.clear();
		String bookmarks=mSavedValues.get(bookID+".bookmarks");
		// The empty check matters: "".split gives one empty string, which would otherwise become a
		// bookmark.
		if (bookmarks != null && bookmarks.length() > 0) {
			mBookmarks.addAll(Arrays.asList(bookmarks.split("\t")));
		}
	}

	/** 本を空にする */
	private void clearBook()
	{
		mBookName="";
		mNombres.clear();
		mIndexItems.clear();
		mPageItems.clear();
	}

	/** データの 1 行を読み込む。無視する設定に当たるアイテムは捨てる */
	private void readRecord(String[] fields)
	{
		PageItem item=new PageItem();
		item.mType=fields[0];
		// Record types not listed below are ignored.
		switch (item.mType) {
		case "name":
			mBookName=fields[1];
			return;
		case "size":
			mPageWidth=Float.parseFloat(fields[1]);
			mPageHeight=Float.parseFloat(fields[2]);
			return;
		case "page":
			mNombres.add(fields[1]);
			return;
		case "index":
		case "text":
			item.mPageNo=Integer.parseInt(fields[1]);
			item.mText=fields[2];
			if (item.mType.equals("index")) {
				mIndexItems.add(item);
			} else if (item.mText.length() > mIgnoredTextItemMaxLength) {
				mPageItems.add(item);
			}
			return;
		case "image":
		case "movie":
			item.mPageNo=Integer.parseInt(fields[1]);
			float x=Float.parseFloat(fields[2]), y=Float.parseFloat(fields[3]);
			float width=Float.parseFloat(fields[4]), height=Float.parseFloat(fields[5]);
			// x, y, width and height become left, top, right and bottom; 100,50,200,300 gives
			// (100,50,300,350).
			item.mRect=new RectF(x, y, x+width, y+height);
			// Movies are kept whatever their size; only images go through the size limits.
			if (item.mType.equals("movie")) {
				item.mText=fields[6];
				mPageItems.add(item);
			} else if (width > mIgnoredImageItemMaxWidth || height > mIgnoredImageItemMaxHeight) {
				mPageItems.add(item);
			}
			return;
		}
	}

	/** 現在のページとしおりを本の ID ごとに保持する */
	public void saveBookInfo()
	{
		mSavedValues.put(mBookID+".page", String.valueOf(mCurrentPageNo));
		// With no bookmarks this stores "", which loadBookInfo skips.
		mSavedValues.put(mBookID+".bookmarks", String.join("\t", mBookmarks));
	}

	/** 本の情報を返す */
	public String getBookName() { return mBookName; }
	public float getPageWidth() { return mPageWidth; }
	public float getPageHeight() { return mPageHeight; }
	public int getPageCount() { return mNombres.size(); }
	public int getIndexCount() { return mIndexItems.size(); }
	public PageItem getIndexItem(int index) { return mIndexItems.get(index); }

	/** ページのノンブル文字列を返す。ページがなければ空文字列 */
	public String getNombreString(int pageNo)
	{
		return (pageNo >= 1 && pageNo <= mNombres.size()) ? mNombres.get(pageNo-1) : "";
	}

	/** ノンブル文字列のページ番号を返す。なければ 0 */
	public int getPageNoOfNombre(String nombre)
	{
		// indexOf gives -1 for an unknown label, so the result is 0.
		return mNombres.indexOf(nombre)+1;
	}

	/** 現在のページ番号を取得・設定する。設定は 1 から最終ページまでに収める */
	public int getCurrentPageNo() { return mCurrentPageNo; }
	public void setCurrentPageNo(int pageNo)
	{
		// min is applied before max, so 25 in a 23-page book gives 23, 0 gives 1, and an empty
		// book gives 1.
		mCurrentPageNo=Math.max(1, Math.min(pageNo, mNombres.size()));
	}

	/** ページ内のアイテムを返す */
	public List<PageItem> getPageItems(int pageNo)
	{
		// Builds a new list on each call by scanning every item of the book.
		List<PageItem> items=new ArrayList<PageItem>();
		for (PageItem item : mPageItems) {
			if (item.mPageNo == pageNo) {
				items.add(item);
			}
		}
		return items;
	}

	/** 語を含むテキストアイテムをページ順に返す (大文字・小文字を区別しない)。空の語では何も返さない */
	public List<PageItem> search(String word)
	{
		List<PageItem> results=new ArrayList<PageItem>();
		String key=word.toLowerCase(Locale.ROOT);
		// The length test in the loop condition makes an empty word return nothing; only pages 1
		// to the page count are searched, in order.
		for (int pageNo=1; key.length() > 0 && pageNo <= mNombres.size(); pageNo++) {
			for (PageItem item : getPageItems(pageNo)) {
				if (item.mType.equals("text") && item.mText.toLowerCase(Locale.ROOT).contains(key)) {
					results.add(item);
				}
			}
		}
		return results;
	}

	/** しおりを操作する */
	public List<String> getBookmarks() { return mBookmarks; }
	public boolean isBookmarkFull() { return mBookmarks.size() >= kBookmarkMax; }
	public boolean isNombreExistInBookmark(String nombre) { return mBookmarks.contains(nombre); }
	public void removeNombreStringFromBookmark(String nombre) { mBookmarks.remove(nombre); }
	/**
	 * Does not check for duplicates and does nothing when the list already holds kBookmarkMax
	 * labels.
	 */
	public void addNombreStringToBookmark(String nombre)
	{
		if (!isBookmarkFull()) {
			mBookmarks.add(nombre);
		}
	}
}
