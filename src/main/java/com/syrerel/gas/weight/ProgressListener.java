/*
 * Single callback the progress dialogs call once the user confirms interrupting them.
 */
package com.syrerel.gas.weight;

/**
 * 声明进度条点击方法
 */
public interface ProgressListener {
	void Cancel();
}
