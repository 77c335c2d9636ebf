/*
 * Supplies an RxJava transformer that turns a stream of Retrofit responses into their bodies and
 * fails the stream on a non-2xx reply.
 */
package com.xiaomi.mitv.updateservice.retroapi;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.functions.Function;
import retrofit2.Response;

public class RxResultHelper {
    /**
     * Unwraps the server's reply; a failed reply ends the chain with a ServerException.
     */
    public static <T> ObservableTransformer<Response<T>, T> resultTransformer() {
        return new ObservableTransformer<Response<T>, T>() {
            @Override
            public ObservableSource<T> apply(Observable<Response<T>> upstream) {
                return upstream.map(new Function<Response<T>, T>() {
                    @Override
                    public T apply(Response<T> response) throws Exception {
                        // The HTTP status becomes the error code text, e.g. 404 gives "404";
                        // throwing inside map ends the stream through onError.
                        if (!response.isSuccessful()) {
                            throw new ServerException(String.valueOf(response.code()), response.message());
                        }
                        // A successful reply with no body yields null, which RxJava 2's map turns
                        // into an error.
                        return response.body();
                    }
                });
            }
        };
    }
}
