/*
 * Runs app install requests as concurrent reactive flows: enqueue marks the package as downloading
 * and pushes an InstallTask into a serialized subject, and the subject's single subscription turns
 * each task into its own chain on the IO scheduler. Each chain finds the apk address in one of
 * three ways: it is already on the task, it is taken from an otherstore- name, or it is fetched
 * from the API. The chain then downloads a patch or the full apk, checks the md5, skips silent
 * installs of apps in the foreground, and hands the file to PackageInstallHelper, retrying through
 * an uninstall for two result codes. Every stage reports through AppStateRegistry and tracking
 * events. An error ends only its own chain, after handleError records it on the task.
 */
package com.xiaomi.mitv.updateservice.appmodel.appinstall;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mitv.updateservice.appmodel.AppState;
import com.xiaomi.mitv.updateservice.appmodel.AppStateEvent;
import com.xiaomi.mitv.updateservice.appmodel.AppStateRegistry;
import com.xiaomi.mitv.updateservice.appmodel.PackageUtils;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;
import com.xiaomi.mitv.updateservice.profiling.Profiler;
import com.xiaomi.mitv.updateservice.util.AppContext;
import com.xiaomi.mitv.updateservice.util.AppUtil;
import com.xiaomi.mitv.updateservice.retroapi.ApiServiceProvider;
import com.xiaomi.mitv.updateservice.retroapi.RxResultHelper;
import com.xiaomi.mitv.updateservice.retroapi.ServerException;
import com.xiaomi.mitv.updateservice.retroapi.model.apk.ApkInfo;
import com.xiaomi.mitv.updateservice.retroapi.model.apk.DiffFile;

import download.engine.core.DownloadPaths;
import download.engine.core.Downloader;
import download.engine.core.model.DownloadStatus;
import installer.InstallCallback;
import installer.PackageInstallHelper;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 被设计为多线程执行安装请求：
 * 可以同时容纳多个“等待安装”的请求，
 * 每个请求需要经过“下载Download”->"安装Install"阶段，
 * 各阶段的状态变化通过 AppStateRegistry 通知出去。
 */
public class AppInstallExecutor {
    /**
     * Created eagerly when the class loads, and the constructor subscribes, so the request
     * pipeline is live before the first enqueue.
     */
    private static AppInstallExecutor instance = new AppInstallExecutor();
    //以RxJava来复用多线程的生产者-消费者队列。
    private Subject<InstallTask> requestSubject;

    public static AppInstallExecutor getInstance() {
        return instance;
    }

    private AppInstallExecutor() {
        // toSerialized lets enqueue be called from several threads at once, because a plain
        // PublishSubject requires that its onNext calls never overlap.
        requestSubject = PublishSubject.<InstallTask>create().toSerialized();
        // Subscribes once for the executor's whole life; a PublishSubject drops any task emitted
        // while no one is subscribed.
        subscribeRequests();
    }

    //如果requestSubject发射InstallTask请求，就会将请求继续生成一个完整的Installer构建流程
    private void subscribeRequests() {
        // flatMap subscribes to each task's flow without waiting for earlier ones, so several
        // installs can download and install at the same time. Each flow swallows its own error, so
        // this shared subscription is never terminated by one failed task.
        requestSubject.observeOn(Schedulers.io()).flatMap(new Function<InstallTask, ObservableSource<?>>() {
            @Override
            public ObservableSource<?> apply(final InstallTask task) {
                return buildInstallFlow(task);
            }
        }).subscribe();
    }

    //当一个InstallTask经过如下的流程的时候，就会执行安装的流程
    private ObservableSource<?> buildInstallFlow(final InstallTask task) {
        // Every stage below closes over this same task object, so fields set in one stage
        // (apkInfo, downloadFileName, patch, fileName, error) are read by later stages and by
        // doFinally.
        return Observable.just(task).doOnNext(new Consumer<InstallTask>() {
            @Override
            public void accept(InstallTask installTask) throws Exception {
                trackEvent("installExec_start", installTask);//开始安装的Tracking
                // An empty name fails the flow at once; handleError then records
                // "java.lang.Exception: packageNameNull" with errorType process.
                if (TextUtils.isEmpty(installTask.packageName)) {
                    throw new Exception("packageNameNull");//请求里边的packageName不能为空
                }
            }

            //获取apk的信息（这一步一般是需要网络申请的）
        }).flatMap(new Function<InstallTask, ObservableSource<InstallTask>>() {
            @Override
            public ObservableSource<InstallTask> apply(InstallTask installTask) {
                return fetchApkInfo(installTask);
            }

            //获取补丁文件信息，如果没有补丁文件则返回PatchDownloader.NO_DIFF
        }).flatMap(new Function<InstallTask, ObservableSource<DiffFile>>() {
            @Override
            public ObservableSource<DiffFile> apply(InstallTask installTask) {
                // Emits either a DiffFile describing a patch or the PatchDownloader.NO_DIFF
                // marker; the next stage tells them apart.
                return PatchDownloader.findDiffFile(installTask.packageName, installTask.apkInfo);
            }
            //如果获取补丁文件后，到这一步，就会尝试进行下载，判断下载是否成功。
        }).flatMap(new Function<DiffFile, ObservableSource<DownloadStatus>>() {
            @Override
            public ObservableSource<DownloadStatus> apply(DiffFile diffFile) {
                //生成下载文件名：有md5时使用md5，否则使用随机UUID
                task.initDownloadFileName();
                // Compared by reference, so only the NO_DIFF instance itself leads to a full
                // download.
                final boolean patch = diffFile != PatchDownloader.NO_DIFF;
                task.patch = patch;
                trackEvent("installExec_startDownload", task);

                //如果没有发现补丁文件，则直接下载完整的apk
                if (!patch) {
                    return createDownloadObservable(task);
                } else {
                    //如果有补丁文件的话，则使用附带的newApk的md5的字段作为存储文件的名称。
                    task.fileName = diffFile.md5;
                    // The patch download gets the same file name and directory as a full download,
                    // so the hash check and the installer read one path either way. If the patch
                    // stream errors, the flow falls back to downloading the full apk.
                    return PatchDownloader
                            .downloadPatch(task.packageName, diffFile, DownloadPaths.getInstance().getFileName(task.downloadFileName), DownloadPaths.getInstance().getDownloadDir())
                            .onErrorResumeNext(createDownloadObservable(task));
                }
            }
            //Download下载进度的反馈。
        }).doOnNext(new Consumer<DownloadStatus>() {
            @Override
            public void accept(DownloadStatus downloadInfo) {
                AppState appState = AppStateRegistry.getInstance().getState(task.packageName);
                // markDownloading reset downloaded to 0, so the first status with a nonzero byte
                // count logs downloadBegan. A status reporting 0 bytes leaves it at 0, and the
                // event fires again on the next status.
                if (appState.progress.downloaded == 0) {
                    trackEvent("installExec_downloadBegan", task);
                    appState.progress.downloaded = downloadInfo.getDownloadedBytes();
                }
                updateDownloadProgress(downloadInfo, appState, task);
            }

            //下载完成时记录下载成功的事件。
        }).doOnComplete(new Action() {
            @Override
            public void run() {
                // Runs when the chosen download stream completes, before takeLast passes on the
                // last status.
                trackEvent("installExec_downloadSuccess", task);
            }
            //如果下载完成后，还要进行HASH校验。
        }).takeLast(1).flatMap(new Function<DownloadStatus, ObservableSource<InstallTask>>() {
            @Override
            public ObservableSource<InstallTask> apply(DownloadStatus downloadInfo) {
                // takeLast(1) passes on only the final DownloadStatus, so the hash is checked
                // once, after the download completes. A download that completes without emitting
                // any status never reaches this step, and the task ends without installing.
                verifyFileHash(task); //HASH校验的地方，里边如果校验失败，会抛出异常。
                return Observable.just(task); //最后将InstallTask包装并返回。
                //检查是否是在前台。
            }
        }).filter(new Predicate<InstallTask>() {
            @Override
            public boolean test(InstallTask installTask) {
                // Only silent installs are skipped, and only when the package is the top activity.
                // A skipped task emits nothing further, so the flow completes without installing
                // and without calling handleError.
                boolean skip = installTask.silent && AppUtil.isTopActivity(AppContext.getAppContext(), installTask.packageName);
                if (skip) {
                    skipFrontApp(installTask);
                }
                return !skip; //满足无声并且在前台的话，就跳过。
            }
            //开始安装，不过并不是安装本身，而是给installer发送安装指令。
        }).flatMap(new Function<InstallTask, ObservableSource<InstallTask>>() {
            @Override
            public ObservableSource<InstallTask> apply(InstallTask installTask) {
                // Uses the outer task, which is the same object as installTask here.
                return createInstallObservable(task);
            }
        }).doOnNext(new Consumer<InstallTask>() {
            @Override
            public void accept(InstallTask installTask) {
                // After a successful install the state goes back to NON, with an OTHER_INSTALLED
                // event.
                markOtherInstalled(installTask);

                trackEvent("installExec_complete", installTask);

                // app_new_installed is logged only for tasks that are neither system apps nor
                // upgrades; AppInstaller sets upgrade from AppState.installed.
                if (!task.sysApp && !task.upgrade) {
                    Map<String, String> params = Tracking.newParams();
                    params.put("packageName", task.packageName);
                    params.put("from", task.from);
                    Tracking.logWithParams(TrackType.STAT, "app_new_installed", params);
                }
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                // Runs before onErrorResumeNext swallows the error, so the failure is recorded on
                // the task and reported to AppStateRegistry first.
                handleError(task, e);
            }
        }).onErrorResumeNext(Observable.empty()).doFinally(new Action() {
            @Override
            public void run() {
                //HASH校验失败时删除已下载的文件
                if (task.apkInfo != null && task.error != null && task.error.contains("hashFail_")) {
                    // error holds e.toString(), so a hash failure reads "java.lang.Exception:
                    // hashFail_packageName ..." and the contains check matches it. doFinally runs
                    // once when the flow ends or is disposed, but files are deleted only in this
                    // case.
                    boolean ret = new File(DownloadPaths.getInstance().getFilePath(task.downloadFileName)).delete();
                    if (!TextUtils.isEmpty(task.fileName)) {
                        new File(DownloadPaths.getInstance().getDownloadDir(), task.fileName).delete();
                    }
                    Tracking.log(TrackType.EVENT, "installExec_deleteFileRet:" + ret);
                }
            }
        });
    }

    /**
     * 添加一个安装请求。
     *
     * @param task 需要添加请求的任务
     */
    public void enqueue(InstallTask task) {
        // A null task is ignored, with no state change and no event.
        if (task == null) {
            return;
        }

        //这里只是给appState设置了一个队列中的状态 下载中。供请求安装的页面反馈使用，并没有表达真正的下载。
        markDownloading(task);
        // markDownloading runs first, so listeners see DOWNLOADING with zeroed progress as soon as
        // the request is queued, before an IO thread picks it up.
        requestSubject.onNext(task);
        Profiler.reset();

        trackEvent("installExec_addRequest", task);
    }

    /**
     * 错误处理
     *
     * @param task 请求错误的任务
     * @param e    错误
     */
    private void handleError(InstallTask task, Throwable e) {
        // error starts as e.toString(). For a ServerException the server code is appended and
        // errorType becomes server; otherwise the exception class picks install, install_no_space
        // or process. Example: InstallNoSpaceException("installRet-4") gives errorType
        // install_no_space, which markInstallFailed turns into ERROR_INSTALL_STORAGE_NOT_ENOUGH.
        task.error = e.toString();
        String serverCode = "";
        if (e instanceof ServerException) {
            serverCode = ((ServerException) e).getErrorCode();
            task.error += serverCode;
            task.errorType = "server";
        } else {
            task.errorType = e instanceof InstallException ? "install" : e instanceof InstallNoSpaceException ? "install_no_space" : "process";
        }
        markInstallFailed(task, serverCode);
        trackEvent("installExec_error", task);
    }

    /**
     * 获取Apk的URL。
     *
     * @param task 需要获取url的任务
     * @return 带URL的任务对象
     */
    private ObservableSource<InstallTask> fetchApkInfo(final InstallTask task) {
        //如果任务自身就携带了一个apkinfo的话，直接使用即可
        if (task.apkInfo != null) {
            // A task that came with apkInfo skips both the otherstore parsing and the API call.
            return Observable.just(task);
        }

        //其他商店的应用，包名里直接带着下载地址
        if (task.packageName.startsWith("otherstore-")) {
            // Everything after the prefix is the download url, so otherstore-X gives url X. md5
            // stays unset, so the file gets a random UUID name and verifyFileHash skips the check.
            String url = task.packageName.substring("otherstore-".length());
            task.apkInfo = new ApkInfo();
            task.apkInfo.url = url;
            Tracking.log(TrackType.EVENT, "OTHER_STORE_APP.randomMd5:" + task.apkInfo.md5);
            return Observable.just(task);
        }

        //否则需要从API服务端获取。
        return ApiServiceProvider.getApiService().getApkInfo(task.packageName).compose(RxResultHelper.<ApkInfo>resultTransformer()).map(new Function<ApkInfo, InstallTask>() {
            @Override
            public InstallTask apply(ApkInfo apkInfo) {
                // Only url and md5 are copied, into a new ApkInfo owned by the task.
                task.apkInfo = new ApkInfo();
                task.apkInfo.url = apkInfo.url;
                task.apkInfo.md5 = apkInfo.md5;
                //执行完毕后，会在Tracking中看到“gotUrl”的事件。
                trackEvent("installExec_gotUrl", task);
                return task;
            }
        });
    }

    /**
     * 因为install的回调是CallBack，所以需要用Rx封装一下。
     *
     * @param task 需要安装的任务
     * @return Rx安装流中衔接的下一个流
     */
    private ObservableSource<InstallTask> createInstallObservable(final InstallTask task) {
        // Wraps PackageInstallHelper's callback in an Observable. Nothing is emitted until a
        // result arrives; on success the task is emitted once and the stream completes, otherwise
        // it errors. Until then the flow waits for the installer.
        return Observable.create(new ObservableOnSubscribe<InstallTask>() {
            @Override
            public void subscribe(ObservableEmitter<InstallTask> subscriber) {
                trackEvent("installExec_installApk", task);
                //通过appStateRegistry标记 正在安装的状态
                AppStateEvent event = new AppStateEvent();
                event.code = AppStateEvent.EventCode.INSTALL;
                AppState appState = AppStateRegistry.getInstance().getState(task.packageName);
                // State is set to INSTALLING before the permission check; if the check fails,
                // handleError resets it to NON.
                appState.state = AppState.State.INSTALLING;
                AppStateRegistry.getInstance().update(task.packageName, event, appState);
                //实际使用安装器来安装
                Context context = AppContext.getAppContext();
                // Same path the download was saved to and the hash was checked on.
                String filePath = DownloadPaths.getInstance().getFilePath(task.downloadFileName);
                // Throws SecurityException unless this process or its caller holds
                // INSTALL_PACKAGES. Observable.create turns the throw into onError, which
                // handleError reports with errorType process.
                context.enforceCallingOrSelfPermission("android.permission.INSTALL_PACKAGES", null);
                installApk(context, filePath, task, subscriber);
            }
        });
    }

    /**
     * 使用安装器安装
     *
     * @param context    Context
     * @param filePath   安装包的位置
     * @param task       安装的任务
     * @param subscriber 观察者
     */
    private void installApk(Context context, final String filePath, final InstallTask task, final ObservableEmitter<InstallTask> subscriber) {
        // If the flow was already disposed, the installer is never called and the emitter gets no
        // signal.
        if (subscriber.isDisposed()) {
            Tracking.log(TrackType.EVENT, "installExec_installDisposed");
            return;
        }
        PackageInstallHelper.install(context, filePath, new InstallCallback() {
            @Override
            public void onResult(int code, String msg) {
                // A result that arrives after disposal is dropped.
                if (subscriber.isDisposed()) {
                    return;
                }

                // 1 is success. -24 and -26 go through uninstall and then reinstall. -4 errors
                // with InstallNoSpaceException. Any other code errors with an InstallException
                // whose message carries the code; code 7, for example, gives installRet7.
                switch (code) {
                    case 1:
                        subscriber.onNext(task);
                        subscriber.onComplete();
                        break;
                    //这两种错误码需要先卸载再安装
                    case -24:
                    case -26:
                        // The emitter is passed along, so the uninstall and reinstall callbacks
                        // finish this same stream.
                        uninstallThenInstall(filePath, task, subscriber);
                        break;
                    case -4:
                        Tracking.logImmediately(TrackType.STAT, "install_fail_result", buildFailureParams(task, code, filePath));
                        subscriber.onError(new InstallNoSpaceException("installRet" + code));
                        break;

                    default:
                        Tracking.logImmediately(TrackType.STAT, "install_fail_result", buildFailureParams(task, code, filePath));
                        subscriber.onError(new InstallException("installRet" + code));
                }
            }
        });
    }

    /**
     * 创建下载完整apk的流，下载过程中会不断发射下载状态。
     *
     * @param task 任务
     * @return 下载状态的流
     */
    private Observable<DownloadStatus> createDownloadObservable(InstallTask task) {
        // The full apk goes to the same file name and directory as a patch download, so later
        // stages find it by downloadFileName alone.
        return Downloader.getInstance(AppContext.getAppContext()).download(task.apkInfo.url, DownloadPaths.getInstance().getFileName(task.downloadFileName), DownloadPaths.getInstance().getDownloadDir());
    }

    /**
     * 将安装失败的状态更新到 AppStateRegistry，外边的页面就可以收到状态变化及处理。
     */
    private void markInstallFailed(InstallTask task, String errorCode) {
        AppState appState = AppStateRegistry.getInstance().getState(task.packageName);
        // State goes back to NON so the package can be requested again, because AppInstaller only
        // enqueues packages in state NON.
        appState.state = AppState.State.NON;

        AppStateEvent event = new AppStateEvent();
        event.code = AppStateEvent.EventCode.INSTALL_FAILED;
        // Only the no-space type gets a specific error code; every other failure sends
        // INSTALL_FAILED with event.error left unset.
        if ("install_no_space".equals(task.errorType)) {
            event.error = AppStateEvent.ErrorCode.ERROR_INSTALL_STORAGE_NOT_ENOUGH;
        }

        AppStateRegistry.getInstance().update(task.packageName, event, appState);
    }

    private void markOtherInstalled(InstallTask task) {
        AppState appState = AppStateRegistry.getInstance().getState(task.packageName);
        appState.state = AppState.State.NON;
        AppStateEvent event = new AppStateEvent();
        event.code = AppStateEvent.EventCode.OTHER_INSTALLED;
        AppStateRegistry.getInstance().update(task.packageName, event, appState);
    }

    private void markDownloading(InstallTask task) {
        AppState appState = AppStateRegistry.getInstance().getState(task.packageName);
        appState.state = AppState.State.DOWNLOADING;//标注下载中
        // Progress is zeroed here; the first progress status relies on downloaded being 0 to log
        // downloadBegan.
        appState.progress.total = 0;
        appState.progress.downloaded = 0;
        appState.packageName = task.packageName;

        AppStateEvent event = new AppStateEvent();
        event.code = AppStateEvent.EventCode.DOWNLOAD;
        AppStateRegistry.getInstance().update(task.packageName, event, appState);
    }

    private void updateDownloadProgress(DownloadStatus downloadInfo, AppState appState, InstallTask task) {
        // A status whose percent equals the stored value is dropped, so listeners get at most one
        // update per percent value. A second status at 42 with more bytes, for example, updates
        // neither downloaded nor total.
        if (appState.progress.percent == downloadInfo.getPercent()) {
            return;
        }

        AppStateEvent event = new AppStateEvent();
        event.code = AppStateEvent.EventCode.DOWNLOAD_PROGRESS;

        // Stored truncated to int by the cast, and compared against on the next status.
        appState.progress.percent = (int) downloadInfo.getPercent();
        appState.progress.downloaded = downloadInfo.getDownloadedBytes();
        appState.progress.total = downloadInfo.getTotalBytes();

        AppStateRegistry.getInstance().update(task.packageName, event, appState);
    }

    /**
     * 静默安装时应用正在前台，跳过安装：
     * 记录事件，把包的状态设为{@link com.xiaomi.mitv.updateservice.appmodel.AppState.State#NON}
     * 并更新App的状态表{@link AppStateRegistry#update(String, AppStateEvent, AppState)}
     *
     * @param task 安装任务
     */
    private void skipFrontApp(InstallTask task) {
        trackEvent("installExec_skipFront", task);

        AppStateEvent event = new AppStateEvent();
        event.code = AppStateEvent.EventCode.INSTALL_FAILED;
        // Resetting to NON lets a later request for the same package be enqueued again.
        event.error = AppStateEvent.ErrorCode.ERROR_SILENT_UPDATE_APP_ON_TOP;

        AppState appState = AppStateRegistry.getInstance().getState(task.packageName);
        appState.state = AppState.State.NON;

        AppStateRegistry.getInstance().update(task.packageName, event, appState);
    }

    /**
     * 进行一次HASH校验，比较下载文件的HASH {@code FileHasher#hash(File)}
     * 与当前任务携带的HASH{@link ApkInfo#md5}是否一致，如果一致则认为校验成功。
     * 校验失败时抛出异常，由流的错误处理接管。
     *
     * @param task 安装任务
     */
    private void verifyFileHash(InstallTask task) {
        try {
            // otherstore tasks, and tasks whose md5 is empty, pass without hashing and still log
            // hashSuccess.
            if (!task.packageName.startsWith("otherstore-")) {
                if (!TextUtils.isEmpty(task.apkInfo.md5)) {
                    File file = new File(DownloadPaths.getInstance().getFilePath(task.downloadFileName));
                    String fileHash = FileHasher.hash(file);
                    Tracking.log(TrackType.EVENT, "apk fileHash = " + fileHash + ", apkInfo.md5 = " + task.apkInfo.md5);
                    //把下载下来的APK文件HASH值，与期待文件HASH值比较
                    if (!TextUtils.equals(fileHash, task.apkInfo.md5)) {
                        // Listeners are told of the hash failure before the throw; handleError
                        // later sends another INSTALL_FAILED, this time with event.error unset.
                        AppStateEvent event = new AppStateEvent();
                        event.code = AppStateEvent.EventCode.INSTALL_FAILED;
                        event.error = AppStateEvent.ErrorCode.ERROR_INSTALL_HASH_FAIL;

                        AppState appState = AppStateRegistry.getInstance().getState(task.packageName);
                        appState.state = AppState.State.NON;

                        AppStateRegistry.getInstance().update(task.packageName, event, appState);

                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put("packageName", task.packageName);
                        params.put("from", task.from);
                        params.put("name", task.apkInfo.md5);
                        params.put("name2", fileHash);
                        Tracking.logImmediately(TrackType.STAT, "hashVerifyFailed", params);
                        // The message starts with hashFail_, which doFinally looks for before
                        // deleting the downloaded files.
                        throw new Exception("hashFail_packageName " + task.packageName + "\t" + fileHash + "&" + task.apkInfo.md5 + "\t" + task.apkInfo.url);
                    }
                }
            }
            trackEvent("installExec_hashSuccess", task);
        } catch (Throwable e) {
            // A checked exception leaves unwrapped through the calling apply, whose signature
            // declares none, and the stream reports it as an error.
            throw sneakyThrow(e);
        }
    }

    /**
     * 记录一条带有任务中相关数据的事件，用于这次安装的状态追踪。
     *
     * @param event 事件名称
     * @param task  任务
     */
    private void trackEvent(String event, InstallTask task) {
        // Fields not yet set go in as null, such as error and errorType before any failure; url is
        // empty until apkInfo exists.
        Map<String, String> params = Tracking.newParams();
        params.put("package", task.packageName);
        params.put("from", task.from);
        params.put("isSysApp", task.sysApp + "");
        params.put("isUpgrade", task.upgrade + "");
        params.put("isPatch", task.patch + "");
        params.put("silent", task.silent + "");
        params.put("error", task.error);
        params.put("errorType", task.errorType);
        params.put("url", task.apkInfo != null ? task.apkInfo.url : "");
        Profiler.logStatWithLevel(event, params, 1);
    }

    /**
     * 构建安装或卸载失败时用于追踪的数据，包括结果码和版本变化。
     *
     * @param uninstallFailedReason 失败的结果码
     * @param filePath              安装文件的路径
     * @return 一组用于失败状态追踪的数据
     */
    final HashMap<String, String> buildFailureParams(InstallTask task, int uninstallFailedReason, String filePath) {
        HashMap<String, String> errorMap = new HashMap<String, String>();
        errorMap.put("from", task.from);
        errorMap.put("resultCode", String.valueOf(uninstallFailedReason));
        errorMap.put("packageName", task.packageName);

        // The same version pair is stored twice, once prefixed with the package name.
        String versionChange = PackageUtils.getVersionPair(AppContext.getAppContext(), task.packageName, filePath);
        errorMap.put("package_versionChange", task.packageName + "-" + versionChange);
        errorMap.put("versionChange", versionChange);
        return errorMap;
    }

    /**
     * 当安装器返回特定的错误码时，先卸载已安装的应用，再重新安装。
     * 卸载结果由{@link UninstallCallback}处理。
     *
     * @param filePath   安装包的位置
     * @param task       任务
     * @param subscriber 观察者
     */
    private void uninstallThenInstall(final String filePath, final InstallTask task, final ObservableEmitter<InstallTask> subscriber) {
        final Context context = AppContext.getAppContext();
        // The name is read from the apk file, not from task.packageName, which for otherstore
        // tasks is the prefixed url.
        String pkgName = PackageUtils.getArchivePackageName(context, filePath);
        PackageInstallHelper.uninstall(context, pkgName, new UninstallCallback(this, context, filePath, subscriber, task));
    }

    /**
     * Carries the emitter and the task, so the outcome of the uninstall, and of the reinstall
     * after it, ends the same install stream.
     */
    static class UninstallCallback implements InstallCallback {
        final AppInstallExecutor executor;
        final String filePath;
        final Context context;
        final ObservableEmitter<InstallTask> emitter;
        final InstallTask task;

        UninstallCallback(AppInstallExecutor executor, Context context, String filePath, ObservableEmitter<InstallTask> emitter, InstallTask task) {
            this.executor = executor;
            this.context = context;
            this.filePath = filePath;
            this.emitter = emitter;
            this.task = task;
        }

        @Override
        public void onResult(int uninstallCode, String s) {
            // 1 means the uninstall succeeded, and the same file is installed again. Any other
            // code fails the stream with an InstallException carrying the uninstall code.
            if (uninstallCode == 1) {
                PackageInstallHelper.install(context, filePath, new ReinstallCallback(this, uninstallCode));
            } else {
                Tracking.logImmediately(TrackType.STAT, "uninstall_failed", executor.buildFailureParams(task, uninstallCode, filePath));
                // InstallException is an inner class, so it is created through the executor
                // instance.
                emitter.onError(executor.new InstallException("uninstall_failed_" + uninstallCode));
            }

        }

        static class ReinstallCallback implements InstallCallback {

            final UninstallCallback uninstallCallback;
            /**
             * Always 1, because the reinstall is only started after a successful uninstall.
             */
            final int uninstallResultCode;

            ReinstallCallback(UninstallCallback callback, int uninstallResultCode) {
                this.uninstallCallback = callback;
                this.uninstallResultCode = uninstallResultCode;
            }

            @Override
            public void onResult(int code, String msg) {
                // Checks disposal the same way installApk's callback does; code 1 finishes the
                // stream like a first-attempt success.
                if (this.uninstallCallback.emitter.isDisposed()) {
                    return;
                }

                if (code == 1) {
                    this.uninstallCallback.emitter.onNext(this.uninstallCallback.task);
                    this.uninstallCallback.emitter.onComplete();
                } else {
                    Tracking.logImmediately(TrackType.STAT, "uninstall_to_install_failed_result", uninstallCallback.executor.buildFailureParams(this.uninstallCallback.task, code, this.uninstallCallback.filePath));
                    uninstallCallback.emitter.onError(uninstallCallback.executor.new InstallException("uninstall_to_install_failed_result:" + code));
                }
            }
        }
    }

    //把受检异常原样抛出，调用方无需声明
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original Throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }

    /**
     * 安装失败的异常
     */
    final class InstallException extends Exception {
        InstallException(String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * 存储空间不足
     */
    private final class InstallNoSpaceException extends Exception {
        InstallNoSpaceException(String detailMessage) {
            super(detailMessage);
        }
    }
}
