/*
 * Finds a binary patch that matches the installed copy of a package, downloads it, checks its MD5
 * and applies it to rebuild the new APK. findDiffFile hashes the installed APK and picks the
 * DiffFile whose base_md5 equals that hash, or NO_DIFF. downloadPatch chains download,
 * verification and patching with Observable.concat, so each step starts only after the previous
 * one completes and any error stops the rest. Verification and patching emit no items, so every
 * DownloadStatus comes from the downloader.
 */
package com.xiaomi.mitv.updateservice.appmodel.appinstall;

import com.skywds.android.bsdiffpatch.JniApi;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.TrackType;
import com.xiaomi.mitv.updateservice.commonlib.stats.tracking.Tracking;
import com.xiaomi.mitv.updateservice.profiling.Profiler;
import com.xiaomi.mitv.updateservice.retroapi.model.apk.ApkInfo;
import com.xiaomi.mitv.updateservice.retroapi.model.apk.DiffFile;
import com.xiaomi.mitv.updateservice.util.AppContext;

import download.engine.core.Downloader;
import download.engine.core.model.DownloadStatus;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Map;

public class PatchDownloader {

    /**
     * Shared empty DiffFile that findDiffFile emits both when the APK lists no diffs and when none
     * matches, so a caller can tell "no patch" by comparing with this instance.
     */
    public static final DiffFile NO_DIFF = new DiffFile();

    /**
     * The lookups run only on subscription, which concat delays until verification has completed.
     */
    private static Observable<DownloadStatus> applyPatch(final String packageName, final String dlPath, final String targetPath) {
        return Observable.just(packageName)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String packageName) throws Exception {
                        // sourceDir is the path of the installed APK; if the package is not
                        // installed, getApplicationInfo throws and the stream errors.
                        return AppContext.getAppContext().getPackageManager()
                                .getApplicationInfo(packageName, 0).sourceDir;
                    }
                })
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String oldApkPath) throws Exception {
                        Profiler.logStat("PatchDl_start", null);
                        // Arguments go as installed APK, output path, then patch file, with
                        // profiler stats logged around the native call.
                        JniApi.bspatch(oldApkPath, targetPath, dlPath);
                        Profiler.logStat("PatchDl_end", null);
                        return targetPath;
                    }
                })
                .flatMap(new Function<String, ObservableSource<DownloadStatus>>() {
                    @Override
                    public ObservableSource<DownloadStatus> apply(String s) throws Exception {
                        return Observable.empty();
                    }
                });
    }

    /**
     * Emits one DiffFile, the first entry whose base_md5 equals the installed APK's MD5. Example:
     * with entries based on hashes A and B and an installed APK hashing to B, the B entry is
     * emitted.
     */
    public static Observable<DiffFile> findDiffFile(final String packageName, final ApkInfo apkInfo) {
        // Null or empty diff lists return before the package manager or any hashing is touched.
        if (apkInfo.diff_files == null || apkInfo.diff_files.isEmpty()) {
            return Observable.just(NO_DIFF);
        }
        return Observable
                .just(packageName)
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String pkName) throws Exception {
                        return AppContext.getAppContext().getPackageManager()
                                .getApplicationInfo(packageName, 0).sourceDir;
                    }
                })
                .observeOn(Schedulers.computation())
                .map(new Function<String, String>() {
                    @Override
                    public String apply(String path) throws Exception {
                        return FileHasher.fileMd5(new File(path));
                    }
                })
                .map(new Function<String, DiffFile>() {
                    @Override
                    public DiffFile apply(String md5) throws Exception {
                        for (DiffFile diffFile : apkInfo.diff_files) {
                            if (diffFile.base_md5.equals(md5)) {
                                return diffFile;
                            }
                        }
                        return NO_DIFF;
                    }
                })
                .observeOn(Schedulers.io());
    }

    /**
     * The patch is read from workDir/<diffFile.md5> and the rebuilt APK written to
     * workDir/patchPath; e.g. workDir "/d", md5 "abc" and patchPath "new.apk" read "/d/abc" and
     * write "/d/new.apk".
     */
    public static Observable<DownloadStatus> downloadPatch(final String packageName, final DiffFile diffFile,
                                                  final String patchPath, final String workDir) {
        Map<String, String> params = Tracking.newParams();
        params.put("package", packageName);
        params.put("url", diffFile.url);
        // Logged when this method is called, not on subscription, so it is recorded even if the
        // returned stream is never subscribed.
        Tracking.logWithParams(TrackType.STAT, "PatchDl_start", params);
        // Verification starts only after the download completes and patching only after
        // verification passes; an error skips the later steps.
        return Observable.concat(
                Downloader.getInstance(AppContext.getAppContext())
                        .download(diffFile.url, diffFile.md5, workDir),
                verifyPatch(diffFile, workDir + "/" + diffFile.md5, packageName),
                applyPatch(packageName, workDir + "/" + diffFile.md5, workDir + "/" + patchPath)
                )
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Map<String, String> params = Tracking.newParams();
                        params.put("package", packageName);
                        params.put("url", diffFile.url);
                        params.put("error", throwable.getMessage());
                        Tracking.logWithParams(TrackType.STAT, "PatchDl_error", params);
                    }
                })
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        Map<String, String> params = Tracking.newParams();
                        params.put("package", packageName);
                        params.put("url", diffFile.url);
                        Tracking.logWithParams(TrackType.STAT, "PatchDl_complete", params);
                    }
                });

    }

    /**
     * Completes empty when the file's MD5 equals diffFile.md5; otherwise logs both hashes and the
     * file size, then throws inside flatMap, which fails the stream before applyPatch runs.
     */
    private static Observable<DownloadStatus> verifyPatch(DiffFile diffFile, String filePath, final String apkPackageName) {
        return Observable.just(filePath)
                .flatMap(new Function<String, ObservableSource<DownloadStatus>>() {
                    @Override
                    public ObservableSource<DownloadStatus> apply(String filePath) throws Exception {
                        String md5 = FileHasher.fileMd5(new File(filePath));
                        if (md5.equals(diffFile.md5)) {
                            return Observable.empty();
                        }
                        Map<String, String> params = Tracking.newParams();
                        params.put("package", apkPackageName);
                        params.put("url", diffFile.url);
                        params.put("calMd5", md5);
                        params.put("expMd5", diffFile.md5);
                        params.put("fileSize", new File(filePath).length() + "");
                        Tracking.logWithParams(TrackType.STAT, "PatchDl_patchVerifyFail", params);
                        throw new Exception("patch verify failed");
                    }
                });
    }

}
