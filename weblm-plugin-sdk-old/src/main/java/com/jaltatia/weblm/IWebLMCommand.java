package com.jaltatia.weblm;

/**
 * WebLM とプラグイン間のインタフェースとなるコマンド クラスを定義します。
 */
public interface IWebLMCommand {
	/**
	 * リクエストの番号を返します。
	 *
	 * @return 番号
	 */
	int getId();

	/**
	 * リクエストの種別を返します。
	 *
	 * @return 種別
	 */
	String getType();

	/**
	 * リクエストの XML ドキュメントを返します。
	 *
	 * @return リクエストの XML ドキュメント
	 */
	String getRequest();

	/**
	 * レスポンスの XML ドキュメントをセットします。 <br>
	 * プラグインは、このメソッドを使用して WebLM へレスポンス ドキュメントを返します。
	 *
	 * @param response レスポンスの XML ドキュメント
	 */
	void setResponse(String response);
}
