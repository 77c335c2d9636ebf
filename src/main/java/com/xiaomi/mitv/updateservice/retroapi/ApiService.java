/*
 * Retrofit declarations of the update server's GET endpoints; each returns the raw Response inside
 * an RxJava Observable, which callers unwrap with RxResultHelper.resultTransformer. The two deploy
 * endpoints share one list type, so DeployManager handles both the same way.
 */
package com.xiaomi.mitv.updateservice.retroapi;

import com.xiaomi.mitv.updateservice.retroapi.model.apk.ApkInfo;
import com.xiaomi.mitv.updateservice.retroapi.model.deploy.AppDeploy;
import com.xiaomi.mitv.updateservice.retroapi.model.device.UserStatus;

import io.reactivex.Observable;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Path;

import java.util.List;

/**
 * The update server's requests.
 */
public interface ApiService {
    @GET("api/apk/{packageName}")
    Observable<Response<ApkInfo>> getApkInfo(@Path("packageName") String packageName);

    @GET("api/device/status")
    Observable<Response<UserStatus>> getDeviceStatus();

    @GET("api/deploy/apps")
    Observable<Response<List<AppDeploy>>> getAppDeploys();

    @GET("api/deploy/home")
    Observable<Response<List<AppDeploy>>> getHomeDeploys();
}
