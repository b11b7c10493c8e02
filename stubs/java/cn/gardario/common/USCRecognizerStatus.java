/*
 * Plain stand-in for the USC speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package cn.gardario.common;

/**
 * 识别器状态。
 */
public enum USCRecognizerStatus {
	idle, recording, recognizing
}
