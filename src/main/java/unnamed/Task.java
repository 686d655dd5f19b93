/*
 * Declares a background job with typed caller, parameters, progress and result, with a synchronous
 * or Future-based start, progress reporting, result delivery and cancel.
 */
package unnamed;

import java.util.concurrent.Future;

public interface Task<Caller, Params, Progress, Result> {

    void onProgressUpdate(Progress... values);
    void updateProgress(Progress... values);

    void onResult(Result result);

    Result doInBackground(Params... params);

    void start(Params... params);

    Future<Result> startAsync(Params... params);

    void cancel();
}
