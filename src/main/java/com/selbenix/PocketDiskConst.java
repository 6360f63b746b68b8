/*
 * Holds REST path fragments and integer error codes as public static fields. None is final, so any
 * code can reassign them, and every reader then sees the change.
 */
package com.selbenix;

public class PocketDiskConst {
	public static String Api_path="rest/api";//服务节点API地址
	public static String Api_dispatch_path="rest/common/api";//服务节点dispatch API地址
	public static int ErrorCode_Config_Invalid=10;//配置错误
        public static int ErrorCode_No_Service=404;//服务未找到
        public static int ErrorCode_Timeout=408;//发送请求超时
        public static int ErrorCode_Bad_Response=520;//服务端返回结果异常
        public static int ErrorCode_Null_Response=521;//服务端返回结果空
        public static int ErrorCode_Exception=703;//服务调用发生异常
        public static int ErrorCode_Operation_Failed=600;//操作失败码
}
