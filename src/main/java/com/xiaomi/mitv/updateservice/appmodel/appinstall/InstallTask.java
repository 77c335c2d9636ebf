package com.xiaomi.mitv.updateservice.appmodel.appinstall;

import android.text.TextUtils;

import com.xiaomi.mitv.updateservice.retroapi.model.apk.ApkInfo;

import java.util.UUID;

/**
 * 安装任务信息实体，构造结束之后，就会放入到{@link AppInstallExecutor#requestSubject}。初始化的时候，
 * 会拿getState中的参数，与外界传入的标记参数构成。
 */
class InstallTask {

    /** 包名*/
    public String packageName;
    /** 安装文件中描述文件的几个属性信息*/
    public ApkInfo apkInfo;
    /** 是否是静默下载安装*/
    public boolean silent;
    /** 是否是一个系统App*/
    public boolean sysApp;
    /** 判定是否是一个升级行为*/
    public boolean upgrade;
    /** 调用来源*/
    public String from;
    /** 下载后，本地存储文件的名字*/
    public String downloadFileName;
    /** 补丁下载时存储文件的名字*/
    public String fileName; // may be diff file md5
    /** 错误*/
    public String error;
    /** 错误类型*/
    public String errorType;
    /** 是否是patch*/
    public boolean patch = false;

    /**
     * 构造一个新的任务对象实体
     *
     * @param name 一个包名，比如其他商店的应用就是 otherstore-url
     * @param info 下载文件的一些关键字段，供下载器使用。
     * @param silent  是否是静默安装
     * @param upgrade 是否是升级
     * @param from    源
     */
    public InstallTask(String name, ApkInfo info, boolean silent, boolean upgrade, String from) {
        packageName = name;
        apkInfo = info;
        this.silent = silent; //一个标记
        // Always true for tasks built with an ApkInfo, which keeps app_new_installed from being
        // logged for them.
        sysApp = true;
        this.upgrade = upgrade; //一个标记
        this.from = from;
    }

    /**
     * 没有apk信息，只有包名的时候构造。
     *
     * @param packageName 包名
     * @param silent      是否是静默安装
     * @param sysApp      是否是系统级应用
     * @param upgrade     是否是升级
     * @param from        源自哪里
     */
    public InstallTask(String packageName, boolean silent, boolean sysApp, boolean upgrade, String from) {
        this.packageName = packageName;
        this.silent = silent;
        this.sysApp = sysApp;
        this.upgrade = upgrade;
        this.from = from;
    }

    /**
     * 生成一个 downloadFileName
     */
    public void initDownloadFileName() {
        // The md5 is used when present, so the same apk maps to the same file name. Otherwise a
        // dashless UUID is used; for example "123e4567-e89b-12d3-a456-426614174000" becomes
        // "123e4567e89b12d3a456426614174000". apkInfo must be set before this is called.
        downloadFileName = !TextUtils.isEmpty(apkInfo.md5) ? apkInfo.md5 : UUID.randomUUID().toString().replaceAll("-", "");
    }
}
