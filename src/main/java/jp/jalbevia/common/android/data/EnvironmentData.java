/*
 * Holds a static debug flag, fixed at true, that isDebug() reports.
 */
package jp.jalbevia.common.android.data;

/**
 * 運用環境を管理するクラス.
 */
public class EnvironmentData
{
	/** デバッグ時はtrue. */
	private static boolean isDebug = true;
	
	public static boolean isDebug() {
		return isDebug;
	}
}
