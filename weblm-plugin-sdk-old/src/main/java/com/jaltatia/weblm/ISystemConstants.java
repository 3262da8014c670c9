package com.jaltatia.weblm;

/**
 * システム内部で使用する定数群です。
 */
public interface ISystemConstants {
	/**
	 * The two version strings are separate, so updating one leaves the other unchanged.
	 */
	String WEB_LM_VERSION = "3.1.2";
	String WEB_LG_VERSION = "3.1.1";
	/**
	 * WebLM ライセンス情報を表示する画面への遷移先
	 */
	String WEBLM_SERVER_HOME = "index.jsp";
	/**
	 * 旧 WebLM ライセンス情報を表示する画面への遷移先
	 */
	String WEBLM_SERVER_OLD_HOME = "LicenseServer";
	/**
	 * ライセンス ファイル生成画面への遷移先
	 */
	String WEBLM_GENERATOR_HOME = "LicenseGenerator";
	String REQ_VALIDATE_CONNECTIVITY = "validateconnectivity";
	String REQ_ALLOCATE_LICENSE = "allocatelicense";
	String REQ_USAGE_QUERY = "usagequery";

	/**
	 * XML タグ名
	 */
	String TAG_PRODUCT = "Product";
	String TAG_NAME = "Name";
	/**
	 * ライセンス ファイルの <System>タグ
	 */
	String TAG_SYSTEM = "System";
	/**
	 * ライセンス ファイルの <Signature> タグ
	 */
	String TAG_SIGNATURE = "Signature";

	/**
	 * リクエスト XML を構成する <Request> タグの属性
	 */
	String ATTR_REQUEST_TYPE = "type";
	/**
	 * 履歴を格納するディレクトリ
	 */
	String DIR_HISTORY = "history";
	/**
	 * DTD ファイルを格納するディレクトリ
	 */
	String DIR_DTD = "dtd";

	/**
	 * システムエラー
	 */
	int ERR_PROG = -1;

	/**
	 * ログイン関連エラー
	 */
	int ERR_LOGIN = -10;
	/**
	 * Detail codes sit just below their group base: login -11 to -14 under -10, and request -201
	 * under -200. New codes should stay within their group's range.
	 */
	int ERR_LOGIN_INVALID_USERNAME = -11;
	int ERR_LOGIN_INVALID_PASSWORD = -12;
	int ERR_LOGIN_OTHER_USER_LOGGED_IN = -13;
	int ERR_LOGOUT_INVALID_SESSION_ID = -14;
	/**
	 * サーバー関連エラー
	 */
	int ERR_SERVER = -100;
	int ERR_SERVER_NOT_AUTHENTICATED = -101;
	/**
	 * リクエスト関連エラー
	 */
	int ERR_REQUEST = -200;
	int ERR_REQ_INVALID_SESSION_ID = -201;
	int ERR_REQ_INVALID_IP_ADDRESS = -202;
	/**
	 * XML 関連エラー
	 */
	int ERR_XML = -300;
	/**
	 * プラグイン レベルのエラー
	 */
	int ERR_PLUGIN = -400;
	/**
	 * Every code is negative, so a zero or positive value matches none of them.
	 */
	int ERR_PLUGIN_INVALID_PATH = -401;
	/**
	 * ライセンス レベルのエラー
	 */
	int ERR_LICENSE = -500;
	/**
	 * ファイル レベルのエラー
	 */
	int ERR_FILE = -600;
}
