package cn.gardario.common;

import cn.gardario.asr.ac;

/**
 * USCRecognizer的联系人和自定义数据更新结果回调接口。
 */
public interface UploadSceneDataListener {
	
	/**
	 * 更新结束回调函数。
	 * @param scene 上传的数据。
	 * @param error 上传结果错误信息。
	 */
	public void onUploadSceneDataEnd(ac scene, USCError error);

}
