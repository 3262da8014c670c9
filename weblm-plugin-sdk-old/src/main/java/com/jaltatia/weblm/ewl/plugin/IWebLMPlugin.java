package com.jaltatia.weblm.ewl.plugin;

import com.jaltatia.weblm.IWebLMCommand;
import com.jaltatia.weblm.ewl.security.IWebLMAuthenticator;

/**
 * プラグイン クラスは必ずこのインタフェースを実装してください。
 */
public interface IWebLMPlugin {
	/**
	 * プラグインを初期化します。 <br>
	 * エラーが発生した場合、例外をスローしてください。<br>
	 * <br>
	 * @param authenticator IWebLMAuthenticator 実装クラスのインスタンス
	 * @param config IWebLMConfig 実装クラスのインスタンス
	 * @throws WebLMPluginException 例外が発生した場合
	 */
	void init(IWebLMAuthenticator authenticator, IWebLMConfig config)
		throws WebLMPluginException;

	/**
	 * 渡されたデータを認証し、その結果を返します。 <br>
	 * <br>
	 * @param request 認証対象のデータ
	 * @return 認証結果のデータ
	 */
	byte[] authenticate(byte[] request);

	/**
	 * プラグインのタイムアウト時間を返します。 <br>
	 * @return タイムアウト時間
	 */
	int getTimeout();

	/**
	 * コマンドの種類によって適切なメソッドを実行し、当該レスポンス データをセットします。
	 *
	 * @param command コマンド クラスのインスタンス
	 */
	void doRequest(IWebLMCommand command);

	/**
	 * 当該プラグインを廃棄します。 <br>
	 * しかるべきクリーンアップ処理を実行し、
	 * エラーが発生した場合は例外をスローしてください。 <br>
	 */
	void close() throws WebLMPluginException;
}
