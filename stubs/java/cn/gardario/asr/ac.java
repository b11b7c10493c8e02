/*
 * Plain stand-in for the USC speech SDK, which no package registry serves.
 * Written from this project's callers only (not from the real SDK); it cannot turn sound into text.
 */
package cn.gardario.asr;

/**
 * 上传的场景数据（联系人、自定义数据）。
 */
public class ac {
}
