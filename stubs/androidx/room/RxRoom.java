// Stands in for androidx.room.RxRoom of androidx.room:room-rxjava2, which no registry serves here:
// only createSingle, the member the DAO implementations call.
package androidx.room;

import io.reactivex.Single;

import java.util.concurrent.Callable;

public class RxRoom {
  /**
   * Runs the query when subscribed; an EmptyResultSetException or a null result fails the Single.
   */
  public static <T> Single<T> createSingle(final Callable<T> callable) {
    return Single.fromCallable(callable);
  }
}
