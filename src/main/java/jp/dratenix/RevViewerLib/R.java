package jp.dratenix.RevViewerLib;

/* リソース ID 定義 */
public final class R
{
	public static final class drawable {
		public static final int icon=0x7f010000;
		public static final int renewal=0x7f01002f;
	};
	
	public static final class string {
		public static final int app_name=0x7f050000;
	};
};
