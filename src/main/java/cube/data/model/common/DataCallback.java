/*
 * Retrofit callback that redeclares both methods with non-null call, response and throwable
 * parameters for implementers.
 */
package cube.data.model.common;

import android.support.annotation.NonNull;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public interface DataCallback<T> extends Callback<T> {

    void onResponse(@NonNull Call<T> call, @NonNull Response<T> response);

    void onFailure(@NonNull Call<T> call, @NonNull Throwable t);
}
