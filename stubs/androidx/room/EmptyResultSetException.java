// Stands in for androidx.room.EmptyResultSetException of androidx.room:room-rxjava2, which no
// registry serves here: what a DAO's Single query throws when it finds no row.
package androidx.room;

public class EmptyResultSetException extends RuntimeException {
  public EmptyResultSetException(String message) {
    super(message);
  }
}
