/*
 * Callback pair that SacDialog calls right after dismissing itself on a button press.
 */
package com.syrerel.gas.weight;

/**
 * 声明自定义窗口监听事件
 */
public interface DialogListener {
	void Confirm();

	void Cancel();
}
