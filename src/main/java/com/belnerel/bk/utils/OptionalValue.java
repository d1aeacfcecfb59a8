/*
 * A minimal optional wrapper in which a null field means empty. All empty instances come from one
 * shared EMPTY object, while of and ofNullable build non-empty ones. Equality and hashing follow
 * the wrapped value, so two wrappers holding equal values compare equal.
 */
package com.belnerel.bk.utils;

import java.util.NoSuchElementException;

public final class OptionalValue<T> {

  /**
   * One shared empty instance serves every type parameter, because an empty wrapper holds no value
   * of any type.
   */
  private static final OptionalValue<?> EMPTY = new OptionalValue<>();

  private final T value;

  private OptionalValue() {
    this.value = null;
  }

  public static <T> OptionalValue<T> empty() {
    // The unchecked cast cannot fail at runtime, since EMPTY's only field is null.
    @SuppressWarnings("unchecked")
    OptionalValue<T> t = (OptionalValue<T>) EMPTY;
    return t;
  }

  public static <T> OptionalValue<T> of(T value) {
    return new OptionalValue<>(value);
  }

  public static <T> OptionalValue<T> ofNullable(T value) {
    return value == null ? empty() : of(value);
  }

  public T get() {
    if (value == null) {
      throw new NoSuchElementException("No value present");
    }
    return value;
  }

  public boolean isPresent() {
    return value != null;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof OptionalValue)) {
      return false;
    }

    OptionalValue<?> other = (OptionalValue<?>) obj;
    // The first test catches two empties whose values are both null; otherwise the wrapped values'
    // equals decides.
    return value == other.value
        || (value != null && value.equals(other.value));
  }

  public T orNull() {
    return value;
  }

  @Override
  public int hashCode() {
    return value != null ? value.hashCode() : 0;
  }

  @Override
  public String toString() {
    return value != null ? String.format("Optional[%s]", value) : "Optional.empty";
  }

  /**
   * Rejects null with IllegalArgumentException, so of(null) fails; ofNullable is the null-tolerant
   * entry point.
   */
  private OptionalValue(T value) {
    if (value == null) {
      throw new IllegalArgumentException();
    }
    this.value = value;
  }
}
