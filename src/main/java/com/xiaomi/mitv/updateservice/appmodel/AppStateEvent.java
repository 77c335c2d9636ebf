/*
 * Describes one state change handed to AppStateRegistry listeners, as an EventCode naming what
 * happened plus an ErrorCode that stays ERROR_DEFAULT, meaning no error, unless a failure sets it.
 */
package com.xiaomi.mitv.updateservice.appmodel;

public class AppStateEvent {
    /**
     * The registry itself emits INSTALLED for scanned, added and updated packages and UNINSTALLED
     * for removed ones. The other codes cover download, install and extra-info steps.
     */
    public static enum EventCode {
        DOWNLOAD, DOWNLOAD_PROGRESS, DOWNLOAD_FAILED,
        INSTALL, INSTALL_FAILED, INSTALLED,
        UNINSTALLED,
        EXTRA_INFO,
        OTHER_INSTALLED
    }

    public enum ErrorCode {
        ERROR_DEFAULT,          //缺省值，不是错误
        ERROR_CONNECT_FAIL,     //连接错误
        ERROR_CONNECT_NO_FIT_FAIL,     //连接错误
        ERROR_DOWNLOAD_START_FAIL, //启动下载失败
        ERROR_DOWNLOAD_DELETED,  //下载的文件被删除啦
        ERROR_DOWNLOAD_FAIL, //下载时未知的网络错误
        ERROR_INSTALL_HASH_FAIL, //安装文件校验错误hash校验错误
        ERROR_INSTALL_PARSE_FAIL,//parse解析错误
        ERROR_INSTALL_INCONSISTENT_FAIL,//安装不一致错误
        ERROR_INSTALL_VERIFICATION_FAIL,//安装验证失败错误
        ERROR_INSTALL_MISSING_SHARED_LIBRARY,//缺SDK包错误
        ERROR_INSTALL_SDCARD_NOT_AVAILABLE ,//sdcard不可用
        ERROR_INSTALL_STORAGE_NOT_ENOUGH   ,//安装时空间不足
        ERROR_INSTALL_PATCH_FAILED         ,//增量安装合成失败
        ERROR_INSTALL_DEFAULT_FAIL       ,      //无法分辨的异常
        ERROR_NONSYSTEM_APP_SIGN_NOT_MATCH,  //普通应用签名不匹配的错误
        ERROR_REMOVE_PACKAGE_TIMEOUT,//卸载时超时
        ERROR_DOWNLOAD_DUPLICATE ,//重复的下载请求
        ERROR_INSTALLED_ALREADY, //重复安装
        ERROR_SILENT_UPDATE_APP_ON_TOP, //静默升级在应用在顶上的错误
        INSTALL_FAILED_VERSION_DOWNGRADE, //包版本冲突
    };
    /**
     * Has no default, so it is null until set. Every event built in AppStateRegistry sets it
     * before calling update.
     */
    public AppStateEvent.EventCode code;
    public AppStateEvent.ErrorCode error = AppStateEvent.ErrorCode.ERROR_DEFAULT;
}
