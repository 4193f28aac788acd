package com.example.testaudio;

/**
 * Callbacks from the audio threads; playback reports that it stopped through OnNotice.
 */
public interface Listener {

	/**
	 * 接收超时
	 */
	public abstract void OnTimeout();

	/**
	 * 接收数据
	 * 
	 * @param data
	 *            接收到的数据
	 */
	public abstract void OnReceivedData(byte[] data);

	/**
	 * 传输数据错误
	 */
	public abstract void OnDataError();

	/**
	 * 通用接口。 数据传输提供的接口，用于接口提供时的提醒
	 */
	public abstract void OnNotice(String msg);
}
